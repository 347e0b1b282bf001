package org.ellaria.bitbucket.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

/**
 * An SSH key of a user.
 */
public class RemoteSshKey {

    protected Long id;
    protected String text;
    protected String label;

    /**
     * @param json key JSON {id, text, label}
     */
    public RemoteSshKey(JSONObject json) {
        id = JsonUtils.getLong(json, "id");
        text = JsonUtils.getString(json, "text");
        label = JsonUtils.getString(json, "label");
    }

    public Long getId() {
        return id;
    }

    /**
     * @return the label, "" when there is none
     */
    public String getLabel() {
        return label == null ? "" : label;
    }

    public static String getCsvHeader() {
        return "\"User\",\"Id\",\"Label\",\"Key\"";
    }

    /**
     * Appends one CSV row, ending with a newline.
     */
    public void appendCsv(StringBuilder builder, String userId) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, userId);
        CliUtils.appendDoubleQuoteStringWithComma(builder, id == null ? null : id.toString());
        // The stored label goes in as it is, not getLabel's "" replacement.
        CliUtils.appendDoubleQuoteStringWithComma(builder, label);
        CliUtils.appendDoubleQuoteString(builder, text);
        // Unlike the other appendCsv methods here, this row ends with its own newline.
        builder.append('\n');
    }

    /**
     * @return request path of the keys of a user
     */
    public static String getRequest(String userId) {
        // The user id is a query value, so it is encoded. Key ids in getRequest(Long) go into the
        // path as numbers.
        return "/keys?user=" + CliUtils.encode(userId);
    }

    /**
     * @return request path of one key
     */
    public static String getRequest(Long id) {
        return "/keys/" + id;
    }
}
