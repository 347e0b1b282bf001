/*
 * Walks a paged REST list one page per getNext call. Each call sends start and limit query
 * parameters, then reads nextPageStart and isLastPage from the response to set up the next call.
 * Callers loop on hasNext, which is true before the first page, so at least one request is made.
 * The REST service used depends on the type of helper given.
 */
package org.ellaria.bitbucket.cli;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

public class PagedRequestHandler {
    protected BitbucketClient client;
    protected Helper helper;

    protected String request;
    protected Map<String, String> parameters;
    protected boolean hasNext = true;
    /**
     * start is replaced from each response; limit is the page size, 25 unless setLimit changes it.
     */
    protected int start = 0;
    protected int limit = 25;
    protected String apiOverride = null;

    public PagedRequestHandler (BitbucketClient client, String request, Map<String, String> parameters) {
        this.client = client;
        this.request = request;
        // The caller's map is kept, not copied, so getNext adds limit and start into it.
        this.parameters = parameters;
        if (this.parameters == null) {
            this.parameters = new HashMap<String, String>();
        }
    }

    public PagedRequestHandler(Helper helper, String request, Map<String, String> parameters) {
        this(helper.client , request, parameters);
        this.helper = helper;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    } 

    public void setApiOverride(String apiOverride) {
        this.apiOverride = apiOverride;
    } 

    public JSONObject getNext() 
        throws CliClient.ClientException, CliClient.RemoteRestException {

        // Example: the first call sends start=0 and limit=25. A response with nextPageStart 25 and
        // isLastPage false makes the next call send start=25.
        parameters.put("limit", Integer.toString(limit));
        parameters.put("start", Integer.toString(start));

        try {
            // some helpers use a REST service other than the default one
            if (helper instanceof SshKeyHelper) {
                client.getRemoteHelper().setService("/rest/ssh");
            }
            else if (helper instanceof BranchRestrictionHelper || helper instanceof BranchPermissionHelper) {
                client.getRemoteHelper().setService("/rest/branch-permissions");
            }
            else if (helper instanceof BuildStatusHelper) {
                client.getRemoteHelper().setService("/rest/build-status");
            }

            client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON, client.getRemoteHelper().getStandardRequest(request, apiOverride), parameters, null);
        }
        finally {
            // Resetting in the finally returns the shared remote helper to its default service
            // even if the GET throws.
            client.getRemoteHelper().resetService();
        }

        JSONObject json = client.getRemoteHelper().getResponseJson();
        start = JsonUtils.getInteger(json, "nextPageStart");
        hasNext = !JsonUtils.getBoolean(json, "isLastPage");

        return json;
    }

    public boolean hasNext() {
        return hasNext;
    }
}
