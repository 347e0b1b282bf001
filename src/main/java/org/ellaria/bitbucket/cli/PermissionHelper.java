/*
 * Grants or revokes a global permission for a comma-separated set of users or groups, with one
 * REST call per name. A non-null permission is validated and sent with PUT, while a null
 * permission sends DELETE to the same endpoint. With a single name, a not-found error goes to the
 * caller. With several names, failures are counted and reported per name, then turned into one
 * ClientException after the loop.
 */
package org.ellaria.bitbucket.cli;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ellaria.bitbucket.cli.objects.RemotePermission;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

public class PermissionHelper extends Helper {
    
    public PermissionHelper(BitbucketClient client) {
        super(client);
    }

    public String grantOrRevokePermissions(String permission, String nameString, boolean isGroup)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // A null permission selects the revoke path everywhere below: the message wording, the
        // DELETE method and skipping validation.
        boolean isSet = permission != null;
        String updateOrRemovePermission = isSet ? permission + " permission granted for " : "Permission revoked for ";
        String updateOrRemove = isSet ? "granted" : "revoked";
        if (isSet) {
            RemotePermission.validate(permission);
        }
        
        // get list of names
        Map<String, String> parameters = new HashMap<String, String>();
        List<String> nameList = CsvUtilities.csvDataAsListWithSingleQuote(nameString);
        // justOne decides both the error policy and the output: a single name prints nothing per
        // name, while several names print one line each.
        boolean justOne = nameList.size() == 1;
        
        // add/remove permission
        int goodCount = 0;
        int badCount = 0;
        for (String name : nameList) {
            if (isSet) {
                parameters.put("permission", permission);
            }
            parameters.put("name", name);
            // Only a not-found error is caught, so any other REST failure leaves the loop and the
            // remaining names are not tried.
            try {
                client.getRemoteHelper().restRequest(
                        isSet ? DefaultRemoteHelper.RequestType.PUT : DefaultRemoteHelper.RequestType.DELETE,
                        DefaultRemoteHelper.RequestContentType.JSON,
                        client.getRemoteHelper().getStandardRequest(RemotePermission.getRequestBase(isGroup)),
                        parameters, null);
                goodCount++;
                if (!justOne) {
                    client.getOut().println(updateOrRemovePermission + (isGroup ? "group" : "user") 
                            + (justOne ? " '" : "s '") + name + "'");
                }
            }
            // don't worry about not finding if updating all names, but do throw exception
            // for not finding users/groups when using a single name
            catch (CliClient.RemoteResourceNotFoundException exception) {
                badCount++;
                if (isGroup) {
                    // justOne is passed as the second argument here, the same flag that decides
                    // the rethrow below.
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
                + (justOne ? " '" : "s '") + nameString + "'") :
                goodCount + " permissions " + updateOrRemove + " successfully.";
        // Only several names can get here, since a single missing name is rethrown inside the
        // loop. For example, three names with one missing print "2 permissions granted
        // successfully." and then throw "1 errors occurred adding permission.".
        if (badCount > 0) {
            client.getOut().println(message);
            throw new CliClient.ClientException(badCount + " errors occurred adding permission.");
        }
        return message;
    }
}
