/*
 * Manages a user's SSH keys over REST: adding a key read from a file, deleting one key by id or by
 * label, deleting a user's keys in one call, listing them as CSV and finding one by label.
 * Requests made through this helper's restRequest are sent to the /rest/ssh service, which is
 * switched on for each call and restored afterwards. Removal by label first pages through the
 * user's keys to find the matching id, then deletes by that id.
 */
package org.ellaria.bitbucket.cli;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.bitbucket.cli.objects.RemoteSshKey;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

public class SshKeyHelper extends Helper {
	public static final String DEFAULT_SERVICE = "/rest/ssh";

	SshKeyHelper(BitbucketClient client) {
		super(client);
	}

	@Override
	public void restRequest(DefaultRemoteHelper.RequestType requestType, DefaultRemoteHelper.RequestContentType contentType,
			String request, String parameters, String postData) throws CliClient.ClientException, CliClient.RemoteRestException {
		// The reset sits in finally so that a failing request does not leave later requests,
		// including those from other helpers, pointed at the SSH service.
		try {
			client.getRemoteHelper().setService(DEFAULT_SERVICE);
			super.restRequest(requestType, contentType, request, parameters, postData);
		} finally {
			client.getRemoteHelper().resetService();
		}
	}

	@SuppressWarnings("unchecked")
	public String addSshKey(String userId, String file) throws CliClient.ClientException, CliClient.RemoteRestException {
		JSONObject data = new JSONObject();
		// The key text is read with the client's "encoding" option and sent as the "text" field of
		// the JSON body.
		data.put("text", client.getFileAsString(file, client.getString("encoding")));

		// Verify that user exists; generates exception
		client.getUserHelper().getRemoteUser(userId, true);

		// Add the key.
		restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON,
				client.getRemoteHelper().getStandardRequest(RemoteSshKey.getRequest(userId)),
				"", data.toString());

		// Make the id of the new key available for replacement
		RemoteSshKey remoteSshKey = new RemoteSshKey(client.getRemoteHelper().getResponseJson());
		// The POST response describes the created key, so its id is read from there and stored
		// under "sshKeyId".
		client.getReplaceMap().put("sshKeyId", Long.toString(remoteSshKey.getId()));

		return "Key added for user " + userId + " with id: " + remoteSshKey.getId();
	}

	public String removeSshKey(Long id) throws CliClient.ClientException, CliClient.RemoteRestException {
		// Remove the key.
		// A successful remove has a response with no data.
		restRequest(DefaultRemoteHelper.RequestType.DELETE, DefaultRemoteHelper.RequestContentType.JSON, 
				client.getRemoteHelper().getStandardRequest(RemoteSshKey.getRequest(id)),
				"", null);

		return "SSH key with id " + id + " removed.";
	}

	/**
	 * The lookup throws when no key has the label, so nothing is deleted in that case.
	 */
	public String removeSshKey(String userId, String label) throws CliClient.ClientException, CliClient.RemoteRestException {
		// Get the key to remove.
		RemoteSshKey remoteSshKey = getRemoteSshKeyLookup(userId, label, true);

		// Post the id to remove
		removeSshKey(remoteSshKey.getId());

		return "SSH key with label " + label + " removed for " + userId + ".";
	}

	/**
	 * A single DELETE is sent on the user's key path rather than on a per-key id path.
	 */
	public String removeSshKeys(String userId) throws CliClient.ClientException, CliClient.RemoteRestException {
		// Remove the keys.
		// A successful remove has a response with no data.
		restRequest(DefaultRemoteHelper.RequestType.DELETE, DefaultRemoteHelper.RequestContentType.JSON, 
				client.getRemoteHelper().getStandardRequest(RemoteSshKey.getRequest(userId)),
				"", null);

		return "SSH keys removed for user " + userId + ".";
	}

	public String getSshKeyList(String userId) throws CliClient.ClientException, CliClient.RemoteRestException {
		// No query parameters are sent; narrowing by label happens locally with the client's
		// regex.
		Map<String, String> parameters = null;

		int count = 0;

		StringBuilder builder = new StringBuilder();
		
		Pattern pattern = client.getRegexPattern();

		// Read SSH keys into string builder
		PagedRequestHandler handler = new PagedRequestHandler(this, RemoteSshKey.getRequest(userId), parameters);
		while (handler.hasNext()) {
			JSONObject jsonResponse = handler.getNext();
			List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");

			// Write header, if it does not yet exist (building up the string builder)
			if (builder.length() == 0)
				builder.append(RemoteSshKey.getCsvHeader()).append('\n');

			// Read details for each key
			for (JSONObject json : list) {
				RemoteSshKey remoteSshKey = new RemoteSshKey(json);
				// The pattern must match the whole label. Keys that fail are skipped and not
				// counted, so count covers only rows written to the builder.
				if (pattern != null && !pattern.matcher(remoteSshKey.getLabel()).matches())
					continue;
				remoteSshKey.appendCsv(builder, userId);
				++count;
			}
		}

		String message = count + " SSH keys in list";

		// count > 0 tells the client whether any rows were produced.
		return client.standardFinishNew(message, count > 0, builder);
	}

	/********************************
	 *  HELPER METHODS
	 ********************************/

	public RemoteSshKey getRemoteSshKeyLookup(String userId, String label, boolean throwException)
			throws CliClient.RemoteRestException, CliClient.ClientException {
		RemoteSshKey remoteSshKey = null;

		PagedRequestHandler handler = new PagedRequestHandler(this, RemoteSshKey.getRequest(userId), null);
		boolean done = false;
		// Paging stops after the page holding the first key whose label equals the argument
		// exactly, case-sensitively; later pages are not fetched.
		while (handler.hasNext() && !done) {
			JSONObject jsonResponse = handler.getNext();
			JSONArray list = (JSONArray) jsonResponse.get("values");

			for (JSONObject json : (List<JSONObject>) list) {
				if (JsonUtils.getString(json, "label").equals(label)) {
					remoteSshKey = new RemoteSshKey(json);
					done = true;
					break;
				}
			}
		}

		// With throwException false a missing label yields null, which callers must check.
		if (throwException && remoteSshKey == null)
			throw new CliClient.RemoteRestException("SSH key: " + label + " not found for " + userId + ".");

		return remoteSshKey;
	}
}
