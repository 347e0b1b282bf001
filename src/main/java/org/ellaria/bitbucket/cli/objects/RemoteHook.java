/*
 * Holds one repository hook read from the server's hook JSON, and builds its aligned text listing
 * and its request paths. The project key and slug come from the caller. The hook fields come from
 * the JSON's nested details object, plus its top-level enabled and configured flags. The
 * configuration is not in that JSON, so a caller sets it with setConfiguration before
 * getFormattedOutput if it is to be listed. The static path builders nest: the hooks base sits
 * under the repository path, then a key, then that key's enabled or settings path.
 */
package org.ellaria.bitbucket.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

/**
 * A hook of a repository, with its configuration when it has been set.
 */
public class RemoteHook {

    protected String project;
    protected String repository;
    protected String key;
    protected String name;
    protected String type;
    protected String description;
    protected String version;
    protected boolean enabled;
    protected boolean configured;
    /**
     * Null until setConfiguration is called; only then does getFormattedOutput add a Configuration
     * line.
     */
    protected JSONObject configuration;

    /**
     * @param project project key
     * @param slug repository slug
     * @param json hook JSON {details:{key, name, type, description, version}, enabled, configured}
     */
    public RemoteHook(String project, String slug, JSONObject json) {
        this.project = project;
        this.repository = slug;
        // The nested details object is read as text and parsed back into JSON. The five
        // descriptive fields come from it, while enabled and configured come from the outer
        // object.
        JSONObject details = JsonUtils.getJson(JsonUtils.getString(json, "details"));
        key = JsonUtils.getString(details, "key");
        name = JsonUtils.getString(details, "name");
        type = JsonUtils.getString(details, "type");
        description = JsonUtils.getString(details, "description");
        version = JsonUtils.getString(details, "version");
        enabled = JsonUtils.getBoolean(json, "enabled");
        configured = JsonUtils.getBoolean(json, "configured");
    }

    public String getKey() {
        return key;
    }

    public void setConfiguration(JSONObject configuration) {
        this.configuration = configuration;
    }

    public String getFormattedOutput() {
        // Each line is preceded by a newline and one more closes the text, so the listing starts
        // with an empty line and ends with a line break.
        StringBuilder builder = new StringBuilder();
        builder.append('\n').append(CliUtils.prettyOutput("Project", project));
        builder.append('\n').append(CliUtils.prettyOutput("Repository", repository));
        builder.append('\n').append(CliUtils.prettyOutput("Key", key));
        builder.append('\n').append(CliUtils.prettyOutput("Name", name));
        builder.append('\n').append(CliUtils.prettyOutput("Type", type));
        builder.append('\n').append(CliUtils.prettyOutput("Description", description));
        builder.append('\n').append(CliUtils.prettyOutput("Version", version));
        builder.append('\n').append(CliUtils.prettyOutput("Enabled", enabled));
        builder.append('\n').append(CliUtils.prettyOutput("Configured", configured));
        if (configuration != null) {
            builder.append('\n').append(CliUtils.prettyOutput("Configuration", configuration.toString()));
        }
        builder.append('\n');
        return builder.toString();
    }

    public static String getRequestBase(RemoteRepository repository) {
        // For a repository with project ABC and slug web this gives
        // /projects/ABC/repos/web/settings/hooks, and getRequestEnable with key k then gives
        // /projects/ABC/repos/web/settings/hooks/k/enabled.
        return repository.getRequest() + "/settings/hooks";
    }

    /**
     * @param key hook key, used as given (the caller encodes it when needed)
     */
    public static String getRequest(RemoteRepository repository, String key) {
        return getRequestBase(repository) + "/" + key;
    }

    public static String getRequestEnable(RemoteRepository repository, String key) {
        return getRequest(repository, key) + "/enabled";
    }

    public static String getRequestConfig(RemoteRepository repository, String key) {
        return getRequest(repository, key) + "/settings";
    }
}
