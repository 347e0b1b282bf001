/*
 * Grants or revokes one repository permission for a comma-separated list of users or groups,
 * sending one REST call per name: a PUT when a permission is given and a DELETE when it is null.
 * The project key is upper-cased first. A name whose call reports a missing resource is counted
 * and looked up. With several names the rest still run and an error is thrown at the end, while a
 * single name fails at once.
 */
package org.ellaria.bitbucket.cli;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ellaria.bitbucket.cli.objects.RemoteRepositoryPermission;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

public class RepositoryPermissionHelper  extends Helper {

	public RepositoryPermissionHelper(BitbucketClient client) {
		super(client);
	}

	public String grantOrRevokeRepositoryPermissions(String project, String repository,
			String permission, String nameString, boolean isGroup) throws CliClient.ClientException, CliClient.RemoteRestException {
		boolean isSet = permission != null;
		String updateOrRemovePermission = (isSet) ? permission + " permission granted for "
				: "Repository permission revoked for ";
		String updateOrRemove = (isSet) ? "granted" : "revoked";
		if (isSet)
			RemoteRepositoryPermission.validate(permission);
		
		project = project.toUpperCase();
		Map<String, String> parameters = new HashMap<>();
		// The same map is reused for every name: "name" is overwritten on each pass and
		// "permission" is only put when granting, so a revoke sends just the name.
		List<String> nameList = CsvUtilities.csvDataAsListWithSingleQuote(nameString);
		boolean justOne = nameList.size() == 1;
		int goodCount = 0;
		int badCount = 0;
		for (String name : nameList) {
			if (isSet)
				parameters.put("permission", permission);
			parameters.put("name", name);
			try {
				client.getRemoteHelper().restRequest(
						(isSet) ? DefaultRemoteHelper.RequestType.PUT : DefaultRemoteHelper.RequestType.DELETE,
						DefaultRemoteHelper.RequestContentType.JSON,
						client.getRemoteHelper().getStandardRequest(
								RemoteRepositoryPermission.getRequestBase(project, repository, isGroup)),
								parameters, null);
				++goodCount;
				if (!justOne)
					client.getOut()
							.println(updateOrRemovePermission + (isGroup ? "group" : "user")
									+ ((justOne) ? " '" : "s '") + name + "' for " + repository
									+ " in project " + project);
			} catch (CliClient.RemoteResourceNotFoundException e) {
				// Check whether the user or group exists; a single name fails right away
				++badCount;
				// These lookups throw only when justOne is true, so for a single missing user or
				// group their own not-found error surfaces. With several names a missing one
				// returns quietly and the loop moves on to the next name.
				if (isGroup) 
					client.getUserHelper().getRemoteGroup(name, justOne);	
				else 
					client.getUserHelper().getRemoteUser(name, justOne);
				if (justOne)
					throw e;
				client.getOut().println("Permission not changed for "
						+ ((isGroup) ? "group '" : "user '") + name + "'");
			}

		}
		// A single name gets a full sentence built from the raw input. Several names get a count
		// of successes only: for names a,b,c where b fails, this is "2 permissions granted
		// successfully."
		String message = (justOne) ? updateOrRemovePermission + (isGroup ? "group" : "user")
				+ ((justOne) ? " '" : "s '") + nameString + "' for " + repository + " in project "
				+ project : goodCount + " permissions " + updateOrRemove + " successfully.";

		// Report failures
		if (badCount > 0) {
			// The summary is printed before throwing, so the changes that did succeed are still
			// reported.
			client.getOut().println(message);
			throw new CliClient.ClientException(badCount + " errors occurred adding permission.");
		}
		return message;
	}
}
