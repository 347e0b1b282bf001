package org.ellaria.bitbucket.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

/**
 * A branch of a repository.
 */
public class RemoteBranch {

    protected String project;
    protected String repository;
    protected String id;
    protected String name;
    protected String latestCommit;
    protected boolean isDefault;

    /**
     * Project and slug come from the repository object, not from the branch JSON.
     */
    public RemoteBranch(RemoteRepository repository, JSONObject json) {
        this(repository.getProject(), repository.getSlug(), json);
    }

    /**
     * @param project project key
     * @param slug repository slug
     * @param json branch JSON {id: "refs/heads/x", displayId: "x", latestCommit, isDefault}
     */
    public RemoteBranch(String project, String slug, JSONObject json) {
        this.project = project;
        this.repository = slug;
        id = JsonUtils.getString(json, "id");
        name = JsonUtils.getString(json, "displayId");
        latestCommit = JsonUtils.getString(json, "latestCommit");
        isDefault = JsonUtils.getBoolean(json, "isDefault");
    }

    /**
     * @return the full id, refs/heads/NAME
     */
    public String getId() {
        return id;
    }

    /**
     * @return the display id
     */
    public String getName() {
        return name;
    }

    /**
     * @param full true to add whether it is the default branch
     */
    public String getFormattedOutput(boolean full) {
        // Each line starts with a newline and one more ends the block, so blocks printed back to
        // back stay apart.
        StringBuilder builder = new StringBuilder();
        builder.append('\n').append(CliUtils.prettyOutput("Project", project));
        builder.append('\n').append(CliUtils.prettyOutput("Repository", repository));
        builder.append('\n').append(CliUtils.prettyOutput("Id", id));
        builder.append('\n').append(CliUtils.prettyOutput("Name", name));
        builder.append('\n').append(CliUtils.prettyOutput("Latest commit", latestCommit));
        if (full) {
            builder.append('\n').append(CliUtils.prettyOutput("Default", isDefault));
        }
        builder.append('\n');
        return builder.toString();
    }

    /**
     * Example: for a repository request R, this gives R/branches, and getRequestDefault gives
     * R/branches/default.
     */
    public static String getRequestBase(RemoteRepository repository) {
        return repository.getRequest() + "/branches";
    }

    public static String getRequestDefault(RemoteRepository repository) {
        return getRequestBase(repository) + "/default";
    }
}
