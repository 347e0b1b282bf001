/*
 * Adds, removes, shows and finds branches of a remote repository through REST requests made by the
 * client's remote helpers. Each public operation first resolves the repository, then posts or
 * deletes branch JSON, or finds a branch by name. A lookup goes to the repository's default-branch
 * request when the name is empty, and otherwise pages through the branch list. After each request
 * the result is read from the remote helper's last response JSON, so the request has to come
 * before that read. Adding a branch also stores its name and id in the client's replace map.
 */
package org.ellaria.bitbucket.cli;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.bitbucket.cli.objects.RemoteBranch;
import org.ellaria.bitbucket.cli.objects.RemoteRepository;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

/**
 * Helper class for branches.
 */
public class BranchHelper extends Helper {

    public BranchHelper(BitbucketClient client) {
        super(client);
    }

    public String addBranch(String project, String repository, String branch, String id, String message) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        JSONObject json = new JSONObject();

        json.put("name", branch);
        json.put("message", message);
        json.put("startPoint", id);

        // The body carries name, message and startPoint, so the new branch starts at the given id;
        // the response JSON of this POST is read back on the next line.
        client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON, client.getRemoteHelper().getStandardRequest(RemoteBranch.getRequestBase(remoteRepository)), "", json.toString());

        RemoteBranch remoteBranch = new RemoteBranch(remoteRepository, client.getRemoteHelper().getResponseJson());
        // Stored so that lines run later through the client's find-and-replace can use the branch
        // and branchId keys.
        client.getReplaceMap().put("branch", remoteBranch.getName());
        client.getReplaceMap().put("branchId", remoteBranch.getId());
        return "Branch " + branch + " added with id " + remoteBranch.getId() + ".";
    }

    public String removeBranch(String project, String repository, String branch, boolean doContinue) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        // With doContinue the lookup returns null instead of throwing, which leads to the 'not
        // found. Ignore' message and sends no DELETE request.
        RemoteBranch remoteBranch = getRemoteBranch(project, repository, branch, !doContinue);
        String request = client.getBranchRemoteHelper().getStandardRequest(RemoteBranch.getRequestBase(remoteRepository));
        String message;
        if (remoteBranch == null) {
            message = "Branch " + branch + " not found. Ignore";
        } else {
            JSONObject json = new JSONObject();
            // The body names the branch by the id returned from the lookup, which can differ from
            // the name passed in, for example when the name matched a display id.
            json.put("name", remoteBranch.getId());

            client.getBranchRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.DELETE, DefaultRemoteHelper.RequestContentType.JSON, request, "", json.toString());
            message = "Branch " + remoteBranch.getName() + " removed. Branch had id " + remoteBranch.getId() + ".";
        }
        return message;

    }

    public String getBranch(String project, String repository, String branch, String encoding) throws CliClient.ClientException, CliClient.RemoteRestException {
        // Passing true makes a missing branch throw, so remoteBranch is never null on the next
        // line.
        RemoteBranch remoteBranch = getRemoteBranch(project, repository, branch, true);
        String message = "Data for branch " + remoteBranch.getId();
        return client.standardFinishNew(message, remoteBranch.getFormattedOutput(true));
    }

    /**
     * Gets the specified branch, or the default branch when the branch is empty. If the branch is not found, this will either return null or throw an exception.
     */
    public RemoteBranch getRemoteBranch(String project, String repository, String branch, boolean throwException) throws CliClient.RemoteRestException, CliClient.ClientException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        return getRemoteBranch(remoteRepository, branch, throwException);
    }

    public RemoteBranch getRemoteBranch(RemoteRepository remoteRepository, String branch, boolean throwException) throws CliClient.RemoteRestException, CliClient.ClientException {
        RemoteBranch remoteBranch = null;
        // An empty name selects the repository's default branch through a separate request; any
        // other name is searched in the paged branch list. A null name fails on equals.
        if (branch.equals("")) {
            client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON,
                            client.getRemoteHelper().getStandardRequest(RemoteBranch.getRequestDefault(remoteRepository)), "", null);
            remoteBranch = new RemoteBranch(remoteRepository, client.getRemoteHelper().getResponseJson());
        } else {
            remoteBranch = getRemoteBranchLookup(remoteRepository, branch, throwException);
        }

        if (throwException && (remoteBranch == null)) {
            throw new CliClient.RemoteRestException("Branch " + branch + " not found.");
        }
        return remoteBranch;
    }

    /**
     * Find a list of branches and return the branch with the matching id or display id if it exists.
     */
    public RemoteBranch getRemoteBranchLookup(RemoteRepository remoteRepository, String branch, boolean throwException) throws CliClient.RemoteRestException, CliClient.ClientException {
        RemoteBranch remoteBranch = null;
        PagedRequestHandler handler = new PagedRequestHandler(client, RemoteBranch.getRequestBase(remoteRepository), null);
        boolean done = false;
        // Pages are fetched only until the first match: break leaves the inner loop and done stops
        // the outer one, so later pages are not requested.
        while (handler.hasNext() && !done) {
            JSONObject jsonResponse = handler.getNext();
            JSONArray jsonArray = (JSONArray) jsonResponse.get("values");
            for (JSONObject json : (List<JSONObject>)jsonArray) {
                // Matching ignores case and accepts either the full id or the display id, so
                // 'Main' matches a branch whose display id is main; the first match in page order
                // wins.
                if (JsonUtils.getString(json, "id").equalsIgnoreCase(branch) || JsonUtils.getString(json, "displayId").equalsIgnoreCase(branch)) {
                    remoteBranch = new RemoteBranch(remoteRepository.getProject(), remoteRepository.getSlug(), json);
                    done = true;
                    break;
                }
            }
        }

        if (throwException && (remoteBranch == null)) {
            throw new CliClient.RemoteRestException("Branch " + branch + " not found.");
        }
        return remoteBranch;
    }
}
