/*
 * Handles user and group administration over REST. It checks that users and groups exist, creates,
 * updates and removes users, creates and removes groups, changes group membership, and lists users
 * and groups as CSV. User lookups page through server results filtered by name and pick an exact
 * match locally. Several write methods call the throwing lookup first, so a missing user fails
 * before any change is sent. List methods collect entries into a TreeSet, which orders them and
 * drops duplicates, apply an optional whole-name regex and a size limit, and render CSV through
 * the client. runFromGroupList reuses the group listing to run each line of the client's run list
 * once per group.
 */
package org.ellaria.bitbucket.cli;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.bitbucket.cli.objects.RemoteGroup;
import org.ellaria.bitbucket.cli.objects.RemoteUser;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.DefaultUserHelper;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.common.cli.objects.TrackingCounts;

public class UserHelper extends DefaultUserHelper {
	/**
	 * Holds the same client passed to super, typed as BitbucketClient so that its calls such as
	 * getRemoteHelper and getReplaceMap can be made here.
	 */
	protected BitbucketClient client;

	public UserHelper(BitbucketClient client) {
		super(client);
		this.client = client;
	}

	/**
	 * Uses the non-throwing lookup, so a missing user gives false instead of an exception.
	 */
	public boolean hasUser(String name) throws CliClient.ClientException, CliClient.RemoteRestException {
		return null != getRemoteUser(name, false);
	}

	public boolean hasGroup(String name)  throws CliClient.RemoteRestException, CliClient.ClientException {
		return null != getRemoteGroup(name, false);
	}

	public void addUserService(String userId, String userPassword, String userEmail,
			String userFullName, boolean notify) throws CliClient.ClientException, CliClient.RemoteRestException {
		// Create the needed REST string
		StringBuilder request = new StringBuilder();
		// Every value goes into the query string through CliUtils.encode, and no request body is
		// sent.
		request.append("/admin/users?name=").append(CliUtils.encode(userId));
		request.append("&password=").append(CliUtils.encode(userPassword));
		request.append("&displayName=").append(CliUtils.encode(userFullName));
		request.append("&emailAddress=").append(CliUtils.encode(userEmail));

		// Add to the default group
		request.append("&addToDefaultGroup=").append("true");

		// Notify user with their login credentials
		if (notify)
			request.append("&notify=").append("true");

		client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON,
				client.getRemoteHelper().getStandardRequest(request.toString()), "", null);

		client.getRemoteHelper().getResponseJson(); // Just to validate json
	}

	@SuppressWarnings("unchecked")
	public String updateUser(String userId, String userEmail, String displayName)
			throws CliClient.ClientException, CliClient.RemoteRestException {
		// Step 1: get the current user to initialize fields
		RemoteUser user = getRemoteUser(userId, true);

		// Step 2: assign values (if specified) to user
		if (userEmail != null)
			user.setEmail(userEmail);
		if (displayName != null)
			user.setDisplayName(displayName);

		// Step 3: build the JSON child data
		JSONObject data = new JSONObject();
		// All three fields are always sent, with unspecified ones taken from the fetched user. A
		// null argument therefore keeps the current value instead of clearing it.
		data.put("name", userId);
		data.put("displayName", user.getDisplayName());
		data.put("email", user.getEmail());

		// Step 4: and perform update
		client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.PUT, DefaultRemoteHelper.RequestContentType.JSON,
				client.getRemoteHelper().getStandardRequest(RemoteUser.getRequestBase()), "", 
				data.toString());

		client.getRemoteHelper().getResponseJson(); // just to validate json

		// The active flag comes from the user as fetched before the PUT, not from the update
		// response.
		return "User: " + userId + " updated. Full name is: " + user.getDisplayName() + ". Email is: "
				+ user.getEmail() + ". User is " + (user.isActive() ? "active" : "not active") + ".";
	}

	public String getUser(String userId, String encoding) throws CliClient.ClientException, CliClient.RemoteRestException {
		// Throws when the user is not found, so output is only built for an existing user.
		RemoteUser remoteUser = getRemoteUser(userId, true);

		StringBuilder builder = new StringBuilder();
		remoteUser.appendFormattedOutput(builder, null, 0, true);
		String message = "Data for user id: " + userId;

		return client.standardFinishNew(message, builder);
	}

	@SuppressWarnings("unchecked")
	public RemoteUser getRemoteUser(String name, boolean throwException) 
			throws CliClient.RemoteRestException, CliClient.ClientException {
		RemoteUser remoteUser = null;

		Map<String, String> parameters = new HashMap<>();
		parameters.put("filter", name); // this will act as a "contains..."
		PagedRequestHandler handler = new PagedRequestHandler(client, RemoteUser.getRequestBase(), parameters);
		boolean done = false;
		while (handler.hasNext() && !done) {
			JSONObject jsonResponse = handler.getNext();
			JSONArray list = (JSONArray) jsonResponse.get("values");

			for (JSONObject json : (List<JSONObject>) list) {
				// The filter can return several partial matches, so only a case-insensitive equal
				// name is accepted. For example, filter "bob" returning bobby and Bob picks Bob.
				// Paging stops at the first hit.
				if (JsonUtils.getString(json, "name").equalsIgnoreCase(name)) {
					remoteUser = new RemoteUser(json);
					done = true;
					break;
				}
			}
		}

		if (throwException && remoteUser == null)
			throw new CliClient.RemoteRestException("User: " + name + " not found.");

		return remoteUser;
	}

	public RemoteGroup getRemoteGroup(String name, boolean throwException) 
			throws CliClient.RemoteRestException, CliClient.ClientException {
		// The name itself is the server filter, with no limit, and RemoteGroup.find picks the match
		// from the results.
		RemoteGroup remoteGroup = (RemoteGroup) RemoteGroup.find(name, getGroupListInternal(name, Integer.MAX_VALUE, null));
		// A missing group yields null unless throwException is set, in which case the name is
		// quoted in the error.
		if (throwException && remoteGroup == null)
			throw new CliClient.RemoteRestException("Group " + CliUtils.quoteString(name) + " not found.");
		return remoteGroup;
	}

	/************************************
	 *  Used by other classes
	 ************************************/

	public void removeUserService(String userId) throws CliClient.ClientException, CliClient.RemoteRestException {
		// The user is looked up first, so an unknown id fails with "not found" and the DELETE goes
		// to the path built from the fetched user.
		RemoteUser remoteUser = getRemoteUser(userId, true);
		client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.DELETE, DefaultRemoteHelper.RequestContentType.JSON,
				client.getRemoteHelper().getStandardRequest(remoteUser.getRequest()), "", null);
		client.getRemoteHelper().getResponseJson(); // just to validate json
	}

	public void addGroupService(String group) throws CliClient.ClientException, CliClient.RemoteRestException {
		// The group name forms the request path, and no body is sent.
		client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON,
				client.getRemoteHelper().getStandardRequest(RemoteGroup.getRequest(group)), "", null);
	}

	public void removeGroupService(String group, String defaultGroup) throws CliClient.ClientException, CliClient.RemoteRestException {
		client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.DELETE, DefaultRemoteHelper.RequestContentType.JSON,
				client.getRemoteHelper().getStandardRequest(RemoteGroup.getRequest(group)), "", null);
	}

	@SuppressWarnings("unchecked")
	public void addUserToGroupService(String userId, String group) throws CliClient.ClientException, CliClient.RemoteRestException { 
		// An unknown user throws here before the POST. The group itself is not checked: the body
		// just names it as itemName, with the user id as context.
		RemoteUser remoteUser = getRemoteUser(userId, true);
		JSONObject data = new JSONObject();
		data.put("context", userId);
		data.put("itemName", group);

		client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON,
				client.getRemoteHelper().getStandardRequest(remoteUser.getRequestWithQualifier("add-group")), "", 
				data.toString());
	}

	@SuppressWarnings("unchecked")
	public boolean removeUserFromGroupService(String userId, String group) throws CliClient.ClientException, CliClient.RemoteRestException {
		RemoteUser remoteUser = getRemoteUser(userId, true);
		JSONObject data = new JSONObject();
		data.put("context", userId);
		data.put("itemName", group);
		// Any REST error from this POST is turned into false, while a missing user still throws
		// from the lookup above.
		try {
			client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON,
					client.getRemoteHelper().getStandardRequest(remoteUser.getRequestWithQualifier("remove-group")),
					"", data.toString());
			return true;
		} catch (CliClient.RemoteRestException e) {
			return false;
		}
	}

	/********************************
	 *  LIST METHODS
	 ********************************/

	public String getUserList(String group, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
		// Ensures that group exists and gets actual "group name" 
		RemoteGroup remoteGroup = getRemoteGroup(group, true);

		// Get the user list from group, either the full group or filtered
		Set<RemoteUser> set = getUserListInternal(remoteGroup.getName(), limit, pattern);

		// Header is skipped when appending to an existing file
		StringBuilder builder = new StringBuilder();
		if (!client.isExistingFileWithAppend())
			builder.append(RemoteUser.getCsvHeader()).append('\n');

		// Read details for each user into string builder
		for (RemoteUser remoteUser : set) {
			// Rows carry the group argument as given, while the summary uses the name returned by
			// the server.
			remoteUser.appendCsv(builder, group);
			builder.append('\n');
		}

		String message = set.size() + " users in " + remoteGroup.getName();

		// set.size() > 0 tells the client whether any rows were produced.
		return client.standardFinishNew(message, set.size() > 0, builder);
	}

	@SuppressWarnings("unchecked")
	public Set<RemoteUser> getUserListInternal(String group, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
		// Members come from the group service's more-members path, with the group passed as the
		// "context" parameter.
		String request = RemoteGroup.getRequestBase() +  "/more-members";
		TreeSet<RemoteUser> orderedSet = new TreeSet<>();
		Map<String, String> parameters = new HashMap<>();
		parameters.put("context", group);
		PagedRequestHandler handler = new PagedRequestHandler(client, request, parameters);
		while (handler.hasNext()) {
			JSONObject jsonResponse = handler.getNext();
			List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
			for (JSONObject json : list) {
				RemoteUser entry = new RemoteUser(json);
				// The regex must match the whole name. The TreeSet drops entries equal under
				// RemoteUser's ordering, so its size can stay below the number of rows read.
				if (pattern == null || pattern.matcher(entry.getName()).matches()) {
					orderedSet.add(entry);
					// Reaching the limit ends the scan of the current page.
					if (orderedSet.size() >= limit)
						break;
				}
				if (orderedSet.size() >= limit)
					break;
			}
		}

		return orderedSet;
	}

	public String getGroupList(String filter, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
		List<RemoteGroup> list = getGroupListInternal(filter, limit, pattern);

		// Header is skipped when appending to an existing file
		StringBuilder builder = new StringBuilder();
		if (!client.isExistingFileWithAppend())
			builder.append(RemoteGroup.getCsvHeader()).append('\n');

		// Read details for each group into string builder
		for (RemoteGroup group : list) {
			group.appendCsv(builder);
			builder.append('\n');
		}

		String message = list.size() + " groups in list";

		return client.standardFinishNew(message, list.size() > 0, builder);
	}

	@SuppressWarnings("unchecked")
	public List<RemoteGroup> getGroupListInternal(String filter, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
		String request = RemoteGroup.getRequestBase();
		TreeSet<RemoteGroup> orderedSet = new TreeSet<>();

		Map<String, String> parameters = null;
		// A blank or null filter sends no parameters, so the server's unfiltered group list is
		// paged. getRemoteGroup passes Integer.MAX_VALUE, so the limit checks never end its scan.
		if (!StringUtils.isBlank(filter)) { 
			parameters = new HashMap<>();
			parameters.put("filter", filter);
		}
		PagedRequestHandler handler = new PagedRequestHandler(client, request, parameters);

		while (handler.hasNext()) {
			JSONObject jsonResponse = handler.getNext();
			List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
			for (JSONObject json : list) {
				RemoteGroup entry = new RemoteGroup(json);
				// Same whole-name match and TreeSet de-duplication as for users, keyed on the
				// group name.
				if (pattern == null || pattern.matcher(entry.getName()).matches()) {
					orderedSet.add(entry);
					if (orderedSet.size() >= limit)
						break;
				}
				if (orderedSet.size() >= limit)
					break;
			}
		}

		// The list keeps the TreeSet's order, so callers receive groups sorted.
		return new ArrayList<>(orderedSet);
	}

	/*****************
	 *  RUN METHODS
	 */

	public String runFromGroupList(int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
		// Counts each run line as good or bad for the final completion message.
		TrackingCounts tracking = new TrackingCounts();

		// Prepare the list of command line data to be executed
		List<String> lineList = client.getRunFromLineList();

		// Determine values of some global flags
		boolean quiet = client.getJsapResult().userSpecified("quiet");
		boolean simulate = client.getJsapResult().userSpecified("simulate");
		boolean continueOnError = client.getJsapResult().userSpecified("continue");

		// Execute each line against each group in group list, handling replacements
		List<RemoteGroup> list = getGroupListInternal(null, limit, pattern);
		for (RemoteGroup entry : list) {
			// After any failed line, the remaining groups are skipped unless "continue" was given;
			// the loop still visits them but does nothing.
			if (!tracking.noBad() && !continueOnError) 
				continue;

			// Add replacements to the replacement map
			client.getReplaceMap().put("group", entry.getName());

			for (String line : lineList) {
				// Lines that isActionLine rejects are neither run nor counted.
				line = client.findReplace(line); // bootstrap CSV, if available

				// Process line data
				if (client.isActionLine(line, quiet)) {
					line = client.updateLineWithCommon(line);
					// Replacement runs a second time here, so placeholders in text added by
					// updateLineWithCommon are also resolved.
					if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) 
						tracking.addGood();
					else 
						tracking.addBad();
				} 
			}
		}

		// Generate final statistics message
		return client.getRunActionCompletionMessage(tracking, quiet);
	}
}
