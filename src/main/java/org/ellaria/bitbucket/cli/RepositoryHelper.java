package org.ellaria.bitbucket.cli;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.bitbucket.cli.objects.RemoteProject;
import org.ellaria.bitbucket.cli.objects.RemoteRepository;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

/**
 * Helper class for repository lookups.
 */
public class RepositoryHelper extends Helper {

    RepositoryHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * Finds a repository by slug or name, ignoring case: a direct request first, then the paged
     * list of the project, found by its key or name. The project "@all" looks the name up across all projects. May return
     * null unless required.
     */
    public RemoteRepository getRemoteRepository(String project, String repository, boolean required)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteRepository remoteRepository = null;
        // "@all" is matched exactly, including case.
        boolean allProjects = project.equals("@all");
        // A project or repository with a space skips the direct request and goes straight to the
        // paged search.
        if (!allProjects && !project.contains(" ") && !repository.contains(" ")) {
            try {
                // Error printing is off because a not-found here is expected for names. The
                // finally block turns it back on on every path, including other exceptions.
                client.getRemoteHelper().setShouldPrintErrorMessages(false);
                restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON,
                        client.getRemoteHelper().getStandardRequest(RemoteRepository.getRequest(project.toUpperCase(), repository)),
                        "", null);
                remoteRepository = new RemoteRepository(client.getRemoteHelper().getResponseJson());
            } catch (CliClient.RemoteResourceNotFoundException exception) {
                // not a slug: look it up by name below
            } finally {
                client.getRemoteHelper().setShouldPrintErrorMessages(true);
            }
        }
        if (remoteRepository == null) {
            Map<String, String> parameters = new HashMap<String, String>();
            if (allProjects) {
                // Across all projects the name is sent as a parameter, but each page is still
                // checked here against name and slug.
                parameters.put("name", repository);
            } else {
                // a project name is resolved to its key, which the request path needs
                project = client.projectHelper.getRemoteProject(project, true).getKey();
            }
            PagedRequestHandler handler = new PagedRequestHandler(client,
                    allProjects ? "/repos" : RemoteProject.getRequest(project) + "/repos", parameters);
            // Paging stops at the first match, so later pages are never read; within a page, the
            // first match wins.
            while (handler.hasNext() && remoteRepository == null) {
                for (Object value : (JSONArray) handler.getNext().get("values")) {
                    JSONObject json = (JSONObject) value;
                    if (repository.equalsIgnoreCase(JsonUtils.getString(json, "name"))
                            || repository.equalsIgnoreCase(JsonUtils.getString(json, "slug"))) {
                        remoteRepository = new RemoteRepository(json);
                        break;
                    }
                }
            }
        }
        if (required && remoteRepository == null) {
            throw new CliClient.RemoteRestException("Repository: " + repository + " not found"
                    + (allProjects ? "." : " in project " + project.toUpperCase() + "."));
        }
        return remoteRepository;
    }
}
