package org.ellaria.bitbucket.cli.objects;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * What a branch restriction applies to: a branch, a pattern or a branching model value.
 */
public class RemoteMatcher {

    /**
     * Matcher types. MODEL is only the client's "either kind of model" and is narrowed to
     * MODEL_CATEGORY or MODEL_BRANCH before it goes to the server.
     */
    public enum TYPE {
        BRANCH("Branch"),
        PATTERN("Pattern"),
        MODEL_CATEGORY("Branching model category"),
        MODEL_BRANCH("Branching model branch"),
        MODEL("Branching model");

        /** The server's display name of the type. */
        protected final String label;

        TYPE(String label) {
            this.label = label;
        }

        public static String getListOfValues() {
            // Joins the constant names, not the labels, e.g. "BRANCH, PATTERN, MODEL_CATEGORY,
            // MODEL_BRANCH, MODEL".
            return StringUtils.join(values(), ", ");
        }

        /**
         * @return the type for a name in any case, null when unknown or null
         */
        public static TYPE toType(String string) {
            try {
                // A null string throws NullPointerException and an unknown name throws
                // IllegalArgumentException. Both are RuntimeExceptions, so both give null.
                return valueOf(string.toUpperCase());
            } catch (RuntimeException exception) {
                return null;
            }
        }
    }

    /**
     * Branching model categories.
     */
    public enum MODEL_CATEGORY_VALUE {
        FEATURE, BUGFIX, HOTFIX, RELEASE;

        public static String getListOfValues() {
            return StringUtils.join(values(), ", ");
        }

        /**
         * @return the value for a name in any case, null when unknown or null
         */
        public static MODEL_CATEGORY_VALUE toType(String string) {
            try {
                return valueOf(string.toUpperCase());
            } catch (RuntimeException exception) {
                return null;
            }
        }
    }

    /**
     * Branching model branches; the lower-case names are the server's ids.
     */
    public enum MODEL_BRANCH_VALUE {
        production, development;

        public static String getListOfValues() {
            return StringUtils.join(values(), ", ");
        }

        /**
         * @return the value for a name in any case, null when unknown or null
         */
        public static MODEL_BRANCH_VALUE toType(String string) {
            try {
                // Lower case because the constants are lower-case, so "PRODUCTION" gives
                // production.
                return valueOf(string.toLowerCase());
            } catch (RuntimeException exception) {
                return null;
            }
        }
    }

    protected static final String BRANCH_PREFIX = "refs/heads/";

    protected TYPE type;
    protected String id;
    protected String displayId;

    /**
     * @param type matcher type
     * @param id for BRANCH the branch as given (set the full id later with setId)
     */
    public RemoteMatcher(TYPE type, String id) {
        this.type = type;
        this.id = id;
    }

    /**
     * @param json matcher JSON of a restriction {id, displayId, type:{id, name}, active}
     */
    public RemoteMatcher(JSONObject json) {
        id = JsonUtils.getString(json, "id");
        displayId = JsonUtils.getString(json, "displayId");
        // The type comes from type.id. An id that matches no constant leaves type null, and
        // getJson then sends a null id and name.
        type = TYPE.toType(JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(json, "type")), "id"));
    }

    public TYPE getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    /**
     * Sets the id; the display id is then worked out from it.
     */
    public void setId(String id) {
        this.id = id;
        // The server's display id is dropped so that getDisplayId works it out from the new id
        // rather than answering the old value.
        this.displayId = null;
    }

    /**
     * @return the display id read from the server, else for BRANCH the id without a leading
     *         refs/heads/, else the id
     */
    public String getDisplayId() {
        if (displayId != null) {
            return displayId;
        }
        // For example, "refs/heads/master" gives "master". A BRANCH id without the prefix is
        // answered as it is.
        if (type == TYPE.BRANCH && id != null && id.startsWith(BRANCH_PREFIX)) {
            return id.substring(BRANCH_PREFIX.length());
        }
        return id;
    }

    /**
     * @return the matcher JSON for the server
     */
    @SuppressWarnings("unchecked")
    public JSONObject getJson() {
        JSONObject typeJson = new JSONObject();
        typeJson.put("id", type == null ? null : type.name());
        // The label goes to the server as the type's name.
        typeJson.put("name", type == null ? null : type.label);
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("displayId", getDisplayId());
        json.put("type", typeJson);
        // Every matcher sent is marked active.
        json.put("active", Boolean.TRUE);
        return json;
    }
}
