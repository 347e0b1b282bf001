/*
 * Turns the --after and --before text into compare strings: initialize parses each bound strictly
 * in the user's format and reformats it in COMPARE_DATE_FORMAT, storing the results for the
 * getters. The getters return null before initialize has run, and for a bound left blank.
 */
package org.ellaria.common.cli.objects;

import java.io.PrintStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

/**
 * Selection of entries by date from --after and --before, read with --dateFormat. The bounds are
 * given as text in the compare format, whose text sorts in time order, so callers compare strings.
 */
public class DateSelectionLegacy {
    /**
     * Fields run from year down to millisecond, most significant first and in fixed width, so text
     * order matches time order.
     */
    protected static final String COMPARE_DATE_FORMAT = "yyyyMMddHHmmssSSS";

    protected String after;
    protected String before;
    protected String dateFormat;
    protected PrintStream debugOut;

    protected String startCompareDate;
    protected String endCompareDate;

    public DateSelectionLegacy(String after, String before, String dateFormat, PrintStream debugOut) {
        this.after = after;
        this.before = before;
        this.dateFormat = dateFormat;
        this.debugOut = debugOut;
    }

    public void initialize() throws CliClient.ClientException {
        // An invalid after date throws here, before the before date is read.
        startCompareDate = toCompareDate(after, "after");
        endCompareDate = toCompareDate(before, "before");
        if (debugOut != null) {
            debugOut.println("start compare date: " + startCompareDate + ", end compare date: " + endCompareDate);
        }
    }

    protected String toCompareDate(String date, String name) throws CliClient.ClientException {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        SimpleDateFormat format = CliUtils.getDateFormat(dateFormat);
        // Strict parsing refuses out-of-range fields, such as a month of 13, instead of rolling
        // them over into a later date.
        format.setLenient(false);
        try {
            Date parsed = format.parse(date.trim());
            return new SimpleDateFormat(COMPARE_DATE_FORMAT).format(parsed);
        } catch (ParseException exception) {
            // The message shows the pattern actually used, so with no --dateFormat it shows the
            // default pattern.
            throw new CliClient.ClientException("Invalid " + name + " date: '" + date + "'. It must match the date format: "
                    + format.toPattern() + ".");
        }
    }

    public String getStartCompareDate() {
        return startCompareDate;
    }

    public String getEndCompareDate() {
        return endCompareDate;
    }

    public String getCompareDateFormat() {
        return COMPARE_DATE_FORMAT;
    }
}
