/*
 * Sends build-status requests for a commit to the separate build-status REST service and renders
 * listed statuses as CSV. Single requests go through the overridden restRequest, which switches
 * the remote helper's service in and back out around the call. Listing pages through
 * PagedRequestHandler, which picks the same service because it is given this helper.
 */
package org.ellaria.bitbucket.cli;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.ellaria.bitbucket.cli.objects.RemoteBuildStatus;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

/**
 * Helper class for Client.java for build-status commands.
 *
 */
public class BuildStatusHelper extends Helper {
    /**
     * Service path that restRequest switches to. PagedRequestHandler sets the same literal path
     * for instances of this class.
     */
    public static final String DEFAULT_SERVICE = "/rest/build-status";

    BuildStatusHelper(BitbucketClient client) {
        super(client);
    }

    @Override
    public void restRequest(DefaultRemoteHelper.RequestType requestType, DefaultRemoteHelper.RequestContentType contentType, String request, String parameters, String outputData)
        throws CliClient.ClientException, CliClient.RemoteRestException {

        // The finally restores the default service even when the request throws, so later requests
        // on the shared remote helper go back to the default service.
        try {
            client.getRemoteHelper().setService(DEFAULT_SERVICE);
            super.restRequest(requestType, contentType, request, parameters, outputData);
        }
        finally {
            client.getRemoteHelper().resetService();
        }
    }

    public String setBuildStatus(String fullCommitId, String state, String key, String url, String name, String description) 
        throws CliClient.ClientException, CliClient.RemoteRestException {

        // The state is checked by RemoteBuildStatus before any request body is built.
        RemoteBuildStatus.validate(state);

        JSONObject data = new JSONObject();
        data.put("state", state);
        data.put("key", key);
        data.put("url", url);
        data.put("name", name);
        data.put("description", description);

        // Posts the JSON body through this class's restRequest, so it reaches the build-status
        // service.
        restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON,
                client.getRemoteHelper().getStandardRequest(RemoteBuildStatus.getRequest(fullCommitId)), "", data.toString());

        return "Build status set for changeset " + fullCommitId + " with key: " + key;
    }

    public String getBuildStatusList(String fullCommitId, String csvDateFormat) 
        throws CliClient.ClientException, CliClient.RemoteRestException {

        Map<String, String> parameters = null;
        int count = 0;
        StringBuilder csv = new StringBuilder();
        Pattern regexPattern = client.getRegexPattern();

        // Passing this helper, not the client, makes the handler use the build-status service. The
        // null parameters become an empty map inside the handler.
        PagedRequestHandler handler = new PagedRequestHandler(this, RemoteBuildStatus.getRequest(fullCommitId), parameters);
        csv.append(RemoteBuildStatus.getCsvHeader(csvDateFormat)).append('\n');
        while (handler.hasNext()) {
            JSONObject json = handler.getNext();

            @SuppressWarnings("unchecked")
            List<JSONObject> jsonStatuses = (List<JSONObject>) json.get("values");
            for (JSONObject jsonStatus : jsonStatuses) {
                RemoteBuildStatus remoteBuildStatus = new RemoteBuildStatus(jsonStatus);
                // matches() needs the whole status name to fit the pattern. With no pattern, every
                // status is kept.
                if (regexPattern == null || regexPattern.matcher(remoteBuildStatus.getName()).matches()) {
                    remoteBuildStatus.appendCsv(csv, fullCommitId, csvDateFormat);
                    count++;
                }
            }
        }

        String message = count + " build status entries in list";

        // The CSV always starts with the header row, even when no entry is listed; count > 0 goes
        // along with it to standardFinishNew.
        return client.standardFinishNew(message, count > 0, csv);
    }
}
