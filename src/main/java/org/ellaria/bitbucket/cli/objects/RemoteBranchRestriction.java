/*
 * Models one branch restriction read from server JSON: its type, the matcher that picks branches,
 * and the users and groups it lists. It renders that restriction as aligned text or as a CSV row.
 * The nested TYPE enum maps between server values such as "read-only" and constants; it is used
 * when reading JSON, and through toType and getListOfValues when the client checks --restriction.
 * Static builders give the restriction paths under a repository's request.
 */
package org.ellaria.bitbucket.cli.objects;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

/**
 * A branch restriction of a repository (servers 4.0 and later).
 */
public class RemoteBranchRestriction {

    /**
     * Restriction types; toString() is the server's value.
     */
    public enum TYPE {
        /**
         * Each constant holds the exact string the server sends and expects. toString returns that
         * string, so joined lists and CSV rows show read-only rather than READ_ONLY.
         */
        READ_ONLY("read-only"),
        NO_DELETES("no-deletes"),
        FAST_FORWARD_ONLY("fast-forward-only"),
        PULL_REQUEST_ONLY("pull-request-only"),
        NO_CREATES("no-creates");

        protected final String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * @return the server values, comma separated
         */
        public static String getListOfValues() {
            // StringUtils.join calls toString on each constant, giving read-only, no-deletes,
            // fast-forward-only, pull-request-only, no-creates in declaration order.
            return StringUtils.join(values(), ", ");
        }

        /**
         * @param string server value or constant name, any case
         * @return the type, or null when unknown or null
         */
        public static TYPE toType(String string) {
            // Either spelling matches, ignoring case: "Read-Only" and "read_only" both give
            // READ_ONLY. "readonly" matches neither and falls through to null, and a null argument
            // never matches because equalsIgnoreCase(null) is false.
            for (TYPE type : values()) {
                if (type.value.equalsIgnoreCase(string) || type.name().equalsIgnoreCase(string)) {
                    return type;
                }
            }
            return null;
        }
    }

    protected String project;
    protected String repository;
    protected Long id;
    protected TYPE type;
    protected RemoteMatcher matcher;
    protected List<String> users = new ArrayList<String>();
    protected List<String> groups = new ArrayList<String>();

    /**
     * @param repository repository of the restriction
     * @param json restriction JSON {id, type, matcher:{...}, users:[user], groups:[name]}
     */
    public RemoteBranchRestriction(RemoteRepository repository, JSONObject json) {
        project = repository.getProject();
        this.repository = repository.getSlug();
        id = JsonUtils.getLong(json, "id");
        // An unknown or missing server type leaves type null, which appendCsv writes as null.
        type = TYPE.toType(JsonUtils.getString(json, "type"));
        matcher = new RemoteMatcher(JsonUtils.getJson(JsonUtils.getString(json, "matcher")));
        // Both lists start empty at their declarations and are filled here. With no users or
        // groups, the joined output is empty text.
        readNames(json, "users", users);
        readNames(json, "groups", groups);
    }

    /**
     * Adds the names of a list whose entries are names or objects with a "name".
     */
    protected static void readNames(JSONObject json, String key, List<String> names) {
        // Object entries add their "name" value, other non-null entries add their toString, and
        // null entries are skipped. So both ["devs"] and [{"name":"devs"}] add devs.
        for (Object entry : JsonUtils.getJsonArray(JsonUtils.getString(json, key))) {
            if (entry instanceof JSONObject) {
                names.add(JsonUtils.getString((JSONObject) entry, "name"));
            } else if (entry != null) {
                names.add(entry.toString());
            }
        }
    }

    public Long getId() {
        return id;
    }

    /**
     * Gives null, not the text "null", when the JSON had no id.
     */
    public String getIdString() {
        return id == null ? null : id.toString();
    }

    public TYPE getType() {
        return type;
    }

    public RemoteMatcher getMatcher() {
        return matcher;
    }

    public String getFormattedOutput() {
        StringBuilder builder = new StringBuilder();
        builder.append('\n').append(CliUtils.prettyOutput("Project", project));
        builder.append('\n').append(CliUtils.prettyOutput("Repository", repository));
        builder.append('\n').append(CliUtils.prettyOutput("Id", id));
        builder.append('\n').append(CliUtils.prettyOutput("Restriction", type));
        builder.append('\n').append(CliUtils.prettyOutput("Matching type", matcher.getType()));
        builder.append('\n').append(CliUtils.prettyOutput("Matching", matcher.getDisplayId()));
        // Matching id appears only in this text form, not in the CSV row.
        builder.append('\n').append(CliUtils.prettyOutput("Matching id", matcher.getId()));
        builder.append('\n').append(CliUtils.prettyOutput("Users", StringUtils.join(users, ",")));
        builder.append('\n').append(CliUtils.prettyOutput("Groups", StringUtils.join(groups, ",")));
        builder.append('\n');
        return builder.toString();
    }

    public static String getCsvHeader() {
        return "\"Project\",\"Repository\",\"Id\",\"Restriction\",\"Matching type\",\"Matching\",\"Users\",\"Groups\"";
    }

    /**
     * Appends one CSV row, without an ending newline.
     */
    public void appendCsv(StringBuilder builder) {
        // Writes eight columns in the order of getCsvHeader. The last one uses
        // appendDoubleQuoteString instead of the WithComma variant, and any newline is left to the
        // caller.
        CliUtils.appendDoubleQuoteStringWithComma(builder, project);
        CliUtils.appendDoubleQuoteStringWithComma(builder, repository);
        CliUtils.appendDoubleQuoteStringWithComma(builder, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, type == null ? null : type.toString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, matcher.getType() == null ? null : matcher.getType().toString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, matcher.getDisplayId());
        CliUtils.appendDoubleQuoteStringWithComma(builder, StringUtils.join(users, ","));
        CliUtils.appendDoubleQuoteString(builder, StringUtils.join(groups, ","));
    }

    public static String getRequestBase(RemoteRepository repository) {
        return repository.getRequest() + "/restrictions";
    }

    /**
     * id is the restriction id as text, such as getIdString returns, appended under
     * getRequestBase.
     */
    public static String getRequest(RemoteRepository repository, String id) {
        return getRequestBase(repository) + "/" + id;
    }
}
