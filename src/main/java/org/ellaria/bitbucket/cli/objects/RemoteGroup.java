package org.ellaria.bitbucket.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;

/**
 * A group, ordered by name.
 */
public class RemoteGroup extends RemoteNamedEntity {

    /**
     * @param json group JSON {name, deletable}; only the name is kept
     */
    public RemoteGroup(JSONObject json) {
        super(json);
    }

    public static String getRequestBase() {
        return "/admin/groups";
    }

    public static String getRequest(String group) {
        // The name is URL-encoded as a query value, so spaces or "&" stay within one parameter.
        return getRequestBase() + "?name=" + CliUtils.encode(group);
    }

    public static String getCsvHeader() {
        return "\"Group\"";
    }

    /**
     * Appends one CSV row, without an ending newline.
     */
    public void appendCsv(StringBuilder builder) {
        // One column, with no trailing comma or newline.
        CliUtils.appendDoubleQuoteString(builder, name);
    }
}
