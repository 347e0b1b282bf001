package org.ellaria.bitbucket.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

/**
 * A user (or a commit author), ordered by name.
 */
public class RemoteUser extends RemoteNamedEntity {

    protected String displayName;
    protected String email;
    protected boolean active;

    /**
     * @param json user JSON {id, name, slug, emailAddress, displayName, active}; a missing
     *            "active" reads as false
     */
    public RemoteUser(JSONObject json) {
        super(json);
        displayName = JsonUtils.getString(json, "displayName");
        email = JsonUtils.getString(json, "emailAddress");
        active = JsonUtils.getBoolean(json, "active");
    }

    /**
     * @return the login name (same as the name)
     */
    public String getUserId() {
        // The name field doubles as the login id.
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isActive() {
        return active;
    }

    public String getRequest() {
        // The name is a query value, so it is encoded.
        return getRequestBase() + "?name=" + CliUtils.encode(name);
    }

    /**
     * @param qualifier e.g. "add-group"
     */
    public String getRequestWithQualifier(String qualifier) {
        // The qualifier is appended without encoding, and this user's name is not part of the
        // path. For example, "add-group" gives /admin/users/add-group.
        return getRequestBase() + "/" + qualifier;
    }

    public static String getRequestBase() {
        return "/admin/users";
    }

    public static String getCsvHeader() {
        return "\"User\",\"Full name\",\"Email\",\"Active\",\"Group\"";
    }

    /**
     * Appends one CSV row, without an ending newline.
     */
    public void appendCsv(StringBuilder builder, String group) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, name);
        CliUtils.appendDoubleQuoteStringWithComma(builder, displayName);
        CliUtils.appendDoubleQuoteStringWithComma(builder, email);
        CliUtils.appendDoubleQuoteStringWithComma(builder, Boolean.toString(active));
        // The last column has no comma after it. The caller ends the row.
        CliUtils.appendDoubleQuoteString(builder, group);
    }

    /**
     * Appends lines, each preceded by '\n' (no ending newline). With a label, the label comes
     * first at level and the fields one level deeper.
     *
     * @param full true to add email and active
     */
    public void appendFormattedOutput(StringBuilder builder, String label, int level, boolean full) {
        if (label != null) {
            // The label line has an empty value. The level is raised so the fields nest under it:
            // with label "Author" at level 1, the fields go at level 2.
            builder.append('\n').append(CliUtils.prettyOutput(label, "", level));
            level++;
        }
        builder.append('\n').append(CliUtils.prettyOutput("User", name, level));
        builder.append('\n').append(CliUtils.prettyOutput("Full name", displayName, level));
        // Without full, only User and Full name are written.
        if (full) {
            builder.append('\n').append(CliUtils.prettyOutput("Email", email, level));
            builder.append('\n').append(CliUtils.prettyOutput("Active", active, level));
        }
    }
}
