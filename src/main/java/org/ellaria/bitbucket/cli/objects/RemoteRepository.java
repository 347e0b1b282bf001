package org.ellaria.bitbucket.cli.objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

/**
 * A repository of a project, as the server answers it.
 */
public class RemoteRepository {

    protected Long id;
    protected String slug;
    protected String name;
    protected String project;
    protected String cloneSshUrl;

    /**
     * @param json repository JSON {id, slug, name, project:{key}, links:{clone:[{href, name}]}}
     */
    public RemoteRepository(JSONObject json) {
        id = JsonUtils.getLong(json, "id");
        slug = JsonUtils.getString(json, "slug");
        name = JsonUtils.getString(json, "name");
        // The project key comes from the nested project object.
        project = JsonUtils.getString(JsonUtils.getJson(JsonUtils.getString(json, "project")), "key");
        JSONObject links = JsonUtils.getJson(JsonUtils.getString(json, "links"));
        JSONArray clones = JsonUtils.getJsonArray(JsonUtils.getString(links, "clone"));
        // The first clone link named "ssh" is used. Other links and entries that are not objects
        // are passed over, and with no match cloneSshUrl stays null.
        for (Object clone : clones) {
            if (clone instanceof JSONObject && "ssh".equals(JsonUtils.getString((JSONObject) clone, "name"))) {
                cloneSshUrl = JsonUtils.getString((JSONObject) clone, "href");
                break;
            }
        }
    }

    /**
     * @return the project key
     */
    public String getProject() {
        return project;
    }

    public String getSlug() {
        return slug;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return href of the clone link named "ssh", or null if there is none
     */
    public String getCloneSshUrl() {
        return cloneSshUrl;
    }

    /**
     * @return text to follow a message like "3 commits in list "
     */
    public String getMessageSegment() {
        // For example, "for repository rep in project PRJ".
        return "for repository " + slug + " in project " + project;
    }

    /**
     * @return request path of this repository
     */
    public String getRequest() {
        return getRequest(project, slug);
    }

    /**
     * @param project project key
     * @param repository repository slug
     * @return request path of the repository
     */
    public static String getRequest(String project, String repository) {
        // Both parts are used as given, with no encoding or case change. For example, ("PRJ",
        // "rep") gives /projects/PRJ/repos/rep.
        return "/projects/" + project + "/repos/" + repository;
    }
}
