/*
 * Creates, updates, deletes, fetches and lists projects through the REST API, and runs a list of
 * action lines once per project. Single-project operations resolve their argument through
 * getRemoteProject, which tries a direct GET by key and falls back to a paged search by numeric id
 * or by name. Listing goes through getProjectListInternal, which filters by pattern, caps at a
 * limit and sorts by key; it feeds both the CSV output and the per-project run. Creating and
 * iterating put the project key and id into the client's replace map so later lines can substitute
 * them.
 */
package org.ellaria.bitbucket.cli;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.bitbucket.cli.objects.RemoteProject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.common.cli.objects.TrackingCounts;

public class ProjectHelper extends Helper {

    ProjectHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * The lookup does not throw, so a missing project answers false instead of raising an error.
     */
    public boolean hasProject(String project) throws CliClient.ClientException, CliClient.RemoteRestException {
        return (null != getRemoteProject(project, false));
    }

    public String createProject(String key, String name, String description, boolean allowPublic)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        JSONObject data = new JSONObject();
        // Only the key is uppercased, and an empty name falls back to the key as typed. For
        // example, key "abc" with name "" sends key "ABC" and name "abc".
        data.put("key", key.toUpperCase());
        data.put("name", name.equals("") ? key : name); // name defaults to key
        data.put("description", description);
        data.put("public", allowPublic);

        client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.POST,
                DefaultRemoteHelper.RequestContentType.JSON,
                client.getRemoteHelper().getStandardRequest(RemoteProject.getRequestBase()), "", data.toString());
        // The created project is read back from the response, so the message and the replace map
        // use the server's key and id, not the input.
        RemoteProject remoteProject = new RemoteProject(client.getRemoteHelper().getResponseJson());
        client.getReplaceMap().put("project", remoteProject.getKey());
        client.getReplaceMap().put("projectId", Long.toString(remoteProject.getId()));

        return "Project " + remoteProject.getKey() + " created with name: '" + remoteProject.getName()
                + "', id: " + remoteProject.getId() + ", URL: " + remoteProject.getUrl();
    }

    public String updateProject(String project, String name, String description, Boolean allowPublic)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // This throws if the project cannot be resolved, and the fetched key is the one sent, so a
        // project given by name or id is updated under its real key.
        RemoteProject remoteProject = getRemoteProject(project, true);
        if (name != null) {
            remoteProject.setName(name);
        }
        if (description != null) {
            remoteProject.setDescription(description);
        }
        JSONObject data = new JSONObject();
        data.put("key", remoteProject.getKey());
        data.put("name", remoteProject.getName());
        data.put("description", remoteProject.getDescription());
        // public is only sent when explicitly set
        if (allowPublic != null) {
            data.put("public", allowPublic);
        }
        client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.PUT,
                DefaultRemoteHelper.RequestContentType.JSON,
                client.getRemoteHelper().getStandardRequest(remoteProject.getRequest()), "", data.toString());
        client.getRemoteHelper().getResponseJson();
        return "Project: " + remoteProject.getKey() + " updated with name: '" + remoteProject.getName() + "'.";
    }

    public String deleteProject(String project) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Resolving first turns a missing project into a not-found error before any DELETE, and it
        // gives the request path when the argument is a name or id.
        RemoteProject remoteProject = getRemoteProject(project, true);
        client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.DELETE,
                DefaultRemoteHelper.RequestContentType.JSON,
                client.getRemoteHelper().getStandardRequest(remoteProject.getRequest()), "", null);
        return "Project " + remoteProject.getKey() + " deleted.";
    }

    public String getProject(String project, String encoding) throws CliClient.ClientException,
            CliClient.RemoteRestException {
        RemoteProject remoteProject = getRemoteProject(project, true);
        String message = "Data for project: " + remoteProject.getKey();
        return client.standardFinishNew(message, remoteProject.getFormattedOutput());
    }

    // may return null
    public RemoteProject getRemoteProject(String project, boolean throwException)
            throws CliClient.RemoteRestException, CliClient.ClientException {
        // quick lookup of non-spaced key; if not found, fall back to the slower lookup
        RemoteProject remoteProject = null;
        // Only a value without spaces is tried as a key; a spaced value goes straight to the paged
        // search.
        if (!project.contains(" ")) {
            try {
                // Error printing is off for this probe because a miss is handled by the fallback;
                // the finally block turns it back on however the request ends.
                client.getRemoteHelper().setShouldPrintErrorMessages(false);
                client.remoteHelper.restRequest(DefaultRemoteHelper.RequestType.GET,
                        DefaultRemoteHelper.RequestContentType.JSON,
                        client.getRemoteHelper().getStandardRequest(RemoteProject.getRequest(project)), "", null);
                remoteProject = new RemoteProject(client.getRemoteHelper().getResponseJson());
            } catch (CliClient.RemoteResourceNotFoundException e) {
                // do nothing, leave remoteProject null
            } catch (CliClient.RemoteRestException exception) {
                // If this call returns, remoteProject stays null and the paged search below still
                // runs.
                client.getRemoteHelper().printErrorMessages(throwException);
            } finally {
                client.getRemoteHelper().setShouldPrintErrorMessages(true);
            }
        }
        if (remoteProject == null) {
            // This runs for a spaced value, a key that was not found, or a failed direct request.
            // throwException is passed through, so with true a miss is raised by the lookup with
            // its own message.
            remoteProject = getRemoteProjectLookup(project, throwException);
        }
        if (throwException && remoteProject == null) {
            throw new CliClient.RemoteRestException("Project: " + project.toUpperCase() + " not found.");
        }
        return remoteProject;
    }

    // slower lookup through the paged project list, may return null
    public RemoteProject getRemoteProjectLookup(String project, boolean throwException)
            throws CliClient.RemoteRestException, CliClient.ClientException {
        RemoteProject remoteProject = null;
        // A numeric argument is matched only against ids, and anything else only against names,
        // never keys. For example, "42" matches id 42 and "my project" matches name "My Project".
        boolean isId = CliUtils.isNumeric(project);
        PagedRequestHandler handler = new PagedRequestHandler(client, RemoteProject.getRequestBase(), null);
        // Paging stops once a page yields a match, so later pages are never fetched.
        while (handler.hasNext() && remoteProject == null) {
            JSONObject jsonResponse = handler.getNext();
            JSONArray list = (JSONArray) jsonResponse.get("values");
            for (Object value : list) {
                JSONObject json = (JSONObject) value;
                // compare exactly for id, and case-insensitive for name
                if ((isId && JsonUtils.getString(json, "id").equals(project))
                        || (!isId && JsonUtils.getString(json, "name").equalsIgnoreCase(project))) {
                    remoteProject = new RemoteProject(json);
                    break;
                }
            }
        }
        if (throwException && remoteProject == null) {
            throw new CliClient.RemoteRestException("Project: " + project + " not found.");
        }
        return remoteProject;
    }

    public String getProjectList(String permission, int limit, Pattern pattern) 
            throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteProject> list = getProjectListInternal(permission, limit, pattern);

        StringBuilder builder = new StringBuilder();
        // The header is left out when appending to an existing file, so the rows join what that
        // file already holds.
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteProject.getCsvHeader());
            builder.append('\n');
        }
        for (RemoteProject remoteProject : list) {
            remoteProject.appendCsv(builder);
            builder.append('\n');
        }
        String message = list.size() + " projects in list";
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    public List<RemoteProject> getProjectListInternal(String permission, int limit, Pattern pattern)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        List<RemoteProject> projectList = new ArrayList<>();
        Map<String, String> parameters = new HashMap<String, String>();
        if (StringUtils.isNotBlank(permission)) {
            parameters.put("permission", permission);
        }
        PagedRequestHandler handler = new PagedRequestHandler(this, RemoteProject.getRequestBase(), parameters);
        int count = 0;
        while (handler.hasNext()) {
            JSONObject jsonResponse = handler.getNext();
            List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
            for (JSONObject json : list) {
                RemoteProject remoteProject = new RemoteProject(json);
                // matches() needs the whole key or name to fit the pattern, not just a substring.
                // A null pattern accepts every project.
                if (pattern == null || pattern.matcher(remoteProject.getKey()).matches()
                        || pattern.matcher(remoteProject.getName()).matches()) {
                    projectList.add(remoteProject);
                    // Only matching projects count toward the limit; the inner break ends the page
                    // and the check below ends paging. A limit of 2 stops after the second match.
                    // A limit of zero or less still admits the first match, because count is
                    // incremented before the comparison.
                    if (++count >= limit) {
                        break;
                    }
                }
            }
            if (count >= limit) {
                break;
            }
        }
        // Sorting happens after the limit is applied, so the result is the first matches in page
        // order, then ordered by key with case-sensitive compareTo.
        Collections.sort(projectList, new Comparator<RemoteProject>() {
            @Override
            public int compare(RemoteProject p1, RemoteProject p2) {
                return p1.getKey().compareTo(p2.getKey());
            }
        });

        return projectList;
    }

    public String runFromProjectList(String permission, int limit, Pattern pattern) 
            throws CliClient.ClientException, CliClient.RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();
        List<String> lineList = client.getRunFromLineList();
        // quiet and simulate are passed to each line, while continue decides whether later
        // projects run after a failure.
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        List<RemoteProject> list = getProjectListInternal(permission, limit, pattern);
        for (RemoteProject entry : list) {
            // This is checked per project, not per line: after a line fails, the rest of the
            // current project's lines still run, but later projects are skipped unless continue
            // was given.
            if (tracking.noBad() || continueOnError) {
                // Setting project and projectId before the lines are processed lets findReplace
                // put this project's values into each line.
                client.getReplaceMap().put("project", entry.getKey());
                client.getReplaceMap().put("projectId", Long.toString(entry.getId()));
                for (String line : lineList) {
                    // Substitution runs here and again on the line updateLineWithCommon returns,
                    // so any placeholder left or added by that update is replaced before the run.
                    line = client.findReplace(line);
                    if (client.isActionLine(line, quiet)) {
                        line = client.updateLineWithCommon(line);
                        // Each action line counts once as good or bad; lines that are not action
                        // lines are not counted.
                        if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
                            tracking.addGood();
                        } else {
                            tracking.addBad();
                        }
                    }
                }
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }
}
