package org.ellaria.bitbucket.cli.objects;

import java.util.Date;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

/**
 * A build status of a commit.
 */
public class RemoteBuildStatus {

    /**
     * The build states, named as the server wants them.
     */
    public enum STATE {
        SUCCESSFUL, INPROGRESS, FAILED
    }

    protected String state;
    protected String key;
    protected String name;
    protected String url;
    protected String description;
    /**
     * dateAdded is in milliseconds and may be null; appendCsv then writes null for the date.
     */
    protected Long dateAdded;

    /**
     * @param json build status JSON {state, key, name, url, description, dateAdded (ms)}
     */
    public RemoteBuildStatus(JSONObject json) {
        state = JsonUtils.getString(json, "state");
        key = JsonUtils.getString(json, "key");
        name = JsonUtils.getString(json, "name");
        url = JsonUtils.getString(json, "url");
        description = JsonUtils.getString(json, "description");
        dateAdded = JsonUtils.getLong(json, "dateAdded");
    }

    /**
     * @return the name, "" when there is none
     */
    public String getName() {
        return name == null ? "" : name;
    }

    /**
     * @param dateFormat not used
     */
    public static String getCsvHeader(String dateFormat) {
        // Always the same seven columns, matching appendCsv, whatever the format.
        return "\"Commit\",\"State\",\"Key\",\"Name\",\"URL\",\"Description\",\"Date added\"";
    }

    /**
     * Appends one CSV row, ending with a newline.
     */
    public void appendCsv(StringBuilder builder, String commitId, String dateFormat) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, commitId);
        CliUtils.appendDoubleQuoteStringWithComma(builder, state);
        CliUtils.appendDoubleQuoteStringWithComma(builder, key);
        CliUtils.appendDoubleQuoteStringWithComma(builder, name);
        CliUtils.appendDoubleQuoteStringWithComma(builder, url);
        CliUtils.appendDoubleQuoteStringWithComma(builder, description);
        CliUtils.appendDoubleQuoteString(builder,
                dateAdded == null ? null : CliUtils.getDateFormat(dateFormat).format(new Date(dateAdded)));
        // Unlike RemoteBranchRestriction, this row ends itself with a newline, so callers must not
        // add another.
        builder.append('\n');
    }

    public static String getRequest(String commitId) {
        // The path holds only the commit id, with no project or repository, e.g.
        // "/commits/abc123".
        return "/commits/" + commitId;
    }

    /**
     * @param state state to check, exactly a state name
     * @throws CliClient.ClientException when it is not valid
     */
    public static void validate(String state) throws CliClient.ClientException {
        CliUtils.validateName(STATE.class, state, "states");
    }
}
