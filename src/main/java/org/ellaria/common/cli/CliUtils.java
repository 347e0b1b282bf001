package org.ellaria.common.cli;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;

/**
 * Static helpers shared by the clients: URL encoding, CSV cells, formatted output and JSON reads.
 */
public class CliUtils {

    /**
     * Date format used when the user gives no --dateFormat.
     */
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Null is encoded as an empty string, so a parameter with a null value is sent as "key=".
     * UTF-8 is a charset every JVM must support, so the catch is not expected to run; it only
     * turns the checked exception into an unchecked one.
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static SimpleDateFormat getDateFormat(String format) {
        // A blank or null format falls back to the default. A new instance is made on each call
        // because SimpleDateFormat holds parse state and must not be shared between threads.
        return new SimpleDateFormat(StringUtils.isBlank(format) ? DEFAULT_DATE_FORMAT : format);
    }

    public static boolean isNumeric(String value) {
        // StringUtils.isNumeric is true for an empty string, so the isNotEmpty check is needed.
        // Only digits pass, so "-1" and "1.5" are not numeric.
        return StringUtils.isNotEmpty(value) && StringUtils.isNumeric(value);
    }

    public static long getLong(String value, long defaultValue) {
        try {
            // Null (a NullPointerException), non-digits and values beyond the long range all give
            // defaultValue; " 42 " gives 42.
            return Long.parseLong(value.trim());
        } catch (RuntimeException exception) {
            return defaultValue;
        }
    }

    public static Long getLong(JSONObject json, String key) {
        return JsonUtils.getLong(json, key);
    }

    public static String getString(JSONObject json, String key) {
        return JsonUtils.getString(json, key);
    }

    public static JSONObject getJson(String text) {
        return JsonUtils.getJson(text);
    }

    public static String quoteString(String value) {
        return "'" + value + "'";
    }

    public static String listToSeparatedString(Collection<String> list, String separator) {
        return StringUtils.join(list, separator);
    }

    /**
     * Appends one CSV cell in double quotes, doubling the quotes inside; null is an empty cell.
     */
    public static void appendDoubleQuoteString(StringBuilder builder, String value) {
        // Example: a"b is appended as "a""b".
        builder.append('"').append(value == null ? "" : value.replace("\"", "\"\"")).append('"');
    }

    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, String value) {
        appendDoubleQuoteString(builder, value);
        builder.append(',');
    }

    public static String prettyOutput(String label, Object value) {
        return prettyOutput(label, value, 0);
    }

    /**
     * One line of formatted output: the label padded to a column, then the value, indented four
     * spaces a level.
     */
    public static String prettyOutput(String label, Object value, int level) {
        String indent = StringUtils.repeat("    ", level);
        // The pad shrinks as the indent grows so the " : " stays at column 24. At level 1 the
        // indent is 4 spaces and the label is padded to 20. Longer labels are not cut, and they
        // push the value right.
        return indent + StringUtils.rightPad(label, Math.max(0, 24 - indent.length())) + " : " + (value == null ? "" : value);
    }

    /**
     * The value is sent to the server as given, so it must be exactly the name of a constant of
     * the type.
     *
     * @param what what the constants are, for the message, e.g. "permissions"
     * @throws CliClient.ParameterClientException when it is not valid
     */
    public static <E extends Enum<E>> void validateName(Class<E> type, String value, String what)
            throws CliClient.ParameterClientException {
        try {
            // The match is case sensitive. A null value throws NullPointerException, which is
            // caught too, so it gives "null is not valid".
            Enum.valueOf(type, value);
        } catch (RuntimeException exception) {
            throw new CliClient.ParameterClientException(value + " is not valid. Valid " + what + " are "
                    + StringUtils.join(type.getEnumConstants(), ", "));
        }
    }
}
