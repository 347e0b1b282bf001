package org.ellaria.common.cli;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;

/**
 * Splits comma separated values, as users give lists of names.
 */
public class CsvUtilities {

    /**
     * Splits data on the separator; a value may be put in quote characters to hold the separator
     * or a newline, and a doubled quote stands for one. Values are trimmed and empty ones dropped.
     */
    public static List<String> csvDataAsList(String data, String separator, char quote, char newline) {
        List<String> list = new ArrayList<String>();
        if (data == null) {
            return list;
        }
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c == quote) {
                // Only inside quotes does a doubled quote give one quote, skipping the second.
                // Example: 'it''s' gives it's.
                if (quoted && i + 1 < data.length() && data.charAt(i + 1) == quote) {
                    value.append(quote);
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (!quoted && (c == newline || data.startsWith(separator, i))) {
                addValue(list, value);
                // Skips the rest of the separator; the loop's i++ then moves past its last
                // character.
                i += c == newline ? 0 : separator.length() - 1;
            } else {
                value.append(c);
            }
        }
        // The last value has no separator after it. An unclosed quote keeps the rest of the data
        // in this one value.
        addValue(list, value);
        return list;
    }

    protected static void addValue(List<String> list, StringBuilder value) {
        // Trimming also removes spaces at the ends of a quoted value. So "a,,b" gives [a, b], and
        // '' gives nothing.
        String entry = value.toString().trim();
        if (!entry.equals("")) {
            list.add(entry);
        }
        value.setLength(0);
    }

    public static List<String> csvDataAsListWithSingleQuote(String data) {
        return csvDataAsList(data, ",", '\'', '\n');
    }

    @SuppressWarnings("unchecked")
    public static JSONArray csvDataAsJsonArray(String data) {
        JSONArray array = new JSONArray();
        array.addAll(csvDataAsListWithSingleQuote(data));
        return array;
    }
}
