/*
 * Reads one project from the server's JSON, keeps its fields, and renders them either as a CSV row
 * matching getCsvHeader or as an aligned text listing. Name and description have setters, so both
 * outputs show any values set after reading. The static getRequest builds the project path from a
 * key, and the instance form uses this project's own key.
 */
package org.ellaria.bitbucket.cli.objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

/**
 * A project, as the server answers it.
 */
public class RemoteProject {

    protected Long id;
    protected String key;
    protected String name;
    protected String description;
    protected boolean isPublic;
    protected String url;

    /**
     * @param json project JSON {id, key, name, description, public, links:{self:[{href}]}}
     */
    public RemoteProject(JSONObject json) {
        id = JsonUtils.getLong(json, "id");
        key = JsonUtils.getString(json, "key");
        name = JsonUtils.getString(json, "name");
        description = JsonUtils.getString(json, "description");
        isPublic = JsonUtils.getBoolean(json, "public");
        // links and its self array are parsed from their text. url is taken from the first self
        // entry only when that entry is a JSON object; otherwise it stays null.
        JSONObject links = JsonUtils.getJson(JsonUtils.getString(json, "links"));
        JSONArray self = JsonUtils.getJsonArray(JsonUtils.getString(links, "self"));
        if (!self.isEmpty() && self.get(0) instanceof JSONObject) {
            url = JsonUtils.getString((JSONObject) self.get(0), "href");
        }
    }

    public String getKey() {
        return key;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return href of the first "self" link, or null
     */
    public String getUrl() {
        return url;
    }

    public String getRequest() {
        return getRequest(key);
    }

    /**
     * @param project project key, any case
     * @return request path of the project
     */
    public static String getRequest(String project) {
        // The key is upper-cased, so abc gives /projects/ABC; a null key throws
        // NullPointerException.
        return getRequestBase() + "/" + project.toUpperCase();
    }

    public static String getRequestBase() {
        return "/projects";
    }

    public static String getCsvHeader() {
        // Column order matches appendCsv field by field.
        return "\"Key\",\"Id\",\"Name\",\"Description\",\"Public\",\"URL\"";
    }

    /**
     * Appends one CSV row, without an ending newline.
     */
    public void appendCsv(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, key);
        // A null id is passed on as null instead of calling toString on it.
        CliUtils.appendDoubleQuoteStringWithComma(builder, id == null ? null : id.toString());
        CliUtils.appendDoubleQuoteStringWithComma(builder, name);
        CliUtils.appendDoubleQuoteStringWithComma(builder, description);
        CliUtils.appendDoubleQuoteStringWithComma(builder, Boolean.toString(isPublic));
        // The last field goes without a trailing comma, which ends the row.
        CliUtils.appendDoubleQuoteString(builder, url);
    }

    public String getFormattedOutput() {
        // Same layout as the hook listing: a newline before every line and one at the end.
        StringBuilder builder = new StringBuilder();
        builder.append('\n').append(CliUtils.prettyOutput("Key", key));
        builder.append('\n').append(CliUtils.prettyOutput("Id", id));
        builder.append('\n').append(CliUtils.prettyOutput("Name", name));
        builder.append('\n').append(CliUtils.prettyOutput("Description", description));
        builder.append('\n').append(CliUtils.prettyOutput("Public", isPublic));
        builder.append('\n').append(CliUtils.prettyOutput("URL", url));
        builder.append('\n');
        return builder.toString();
    }
}
