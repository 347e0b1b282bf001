/*
 * Grants or revokes a permission on one project for a comma-separated set of users or groups. It
 * sends PUT with a validated permission, or DELETE when the permission is null. The project key is
 * uppercased once and used in both the request path and every message. A single name has its
 * not-found error raised; several names are tried one by one, failures are reported and counted,
 * and a ClientException follows the loop if any failed.
 */
package org.ellaria.bitbucket.cli;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ellaria.bitbucket.cli.objects.RemoteProjectPermission;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

public class ProjectPermissionHelper extends Helper {
    
    public ProjectPermissionHelper(BitbucketClient client) {
        super(client);
    }

    public String grantOrRevokeProjectPermissions(String project, String permission, String nameString, boolean isGroup)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        boolean isSet = permission != null;
        String updateOrRemovePermission = isSet ? permission + " permission granted for " : "Project permission revoked for ";
        String updateOrRemove = isSet ? "granted" : "revoked";
        if (isSet) {
            RemoteProjectPermission.validate(permission);
        }
        // Uppercasing before the loop means "abc" and "ABC" produce the same request path and
        // print the same key.
        project = project.toUpperCase();
        
        // get list of names
        Map<String, String> parameters = new HashMap<String, String>();
        List<String> nameList = CsvUtilities.csvDataAsListWithSingleQuote(nameString);
        // With one name, no per-name line is printed and the returned message quotes the whole
        // input string.
        boolean justOne = nameList.size() == 1;
        
        // add/remove permission
        int goodCount = 0;
        int badCount = 0;
        for (String name : nameList) {
            if (isSet) {
                parameters.put("permission", permission);
            }
            parameters.put("name", name);
            try {
                client.getRemoteHelper().restRequest(
                        isSet ? DefaultRemoteHelper.RequestType.PUT : DefaultRemoteHelper.RequestType.DELETE,
                        DefaultRemoteHelper.RequestContentType.JSON,
                        client.getRemoteHelper().getStandardRequest(RemoteProjectPermission.getRequestBase(project, isGroup)),
                        parameters, null);
                goodCount++;
                if (!justOne) {
                    // This print runs only when justOne is false, so the plural "users"/"groups"
                    // wording always applies here.
                    client.getOut().println(updateOrRemovePermission + (isGroup ? "group" : "user") 
                            + (justOne ? " '" : "s '") + name + "' in project " + project);
                }
            }
            catch (CliClient.RemoteResourceNotFoundException exception) {
            // don't worry about not finding if updating all names, but do throw exception
            // for not finding users/groups when using a single name
                badCount++;
                if (isGroup) {
                    // justOne is passed as the second argument, the same flag that then decides
                    // whether the caught exception is rethrown.
                    client.getUserHelper().getRemoteGroup(name, justOne);
                } else {
                    client.getUserHelper().getRemoteUser(name, justOne);
                }
                if (justOne) {
                    throw exception;
                }
                client.getOut().println("Permission not changed for " + (isGroup ? "group '" : "user '") + name + "'");
            }
        }

        String message = justOne ? (updateOrRemovePermission + (isGroup ? "group" : "user")
                + (justOne ? " '" : "s '") + nameString + "' in project " + project) :
                goodCount + " permissions " + updateOrRemove + " successfully.";
        // Only several names can reach here with failures, since a single missing name was
        // rethrown above. The summary prints before the exception, so the success count is still
        // shown.
        if (badCount > 0) {
            client.getOut().println(message);
            throw new CliClient.ClientException(badCount + " errors occurred adding permission.");
        }
        return message;
    }
}
