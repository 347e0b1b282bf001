/*
 * Turns user and group actions into messages for the client to print: each public action calls the
 * matching abstract service method, which a subclass implements, and builds its message only if
 * that call returns without throwing. Exceptions from the service pass through unchanged, so a
 * failed call yields no message. Removal from a group is the one action that also checks a result,
 * turning a false into a ClientException.
 */
package org.ellaria.common.cli;

/**
 * The user and group actions of a client. Each runs the client's service call and returns the
 * message that the client prints.
 */
public abstract class DefaultUserHelper {
    /**
     * Set once by the constructor and not used here; it is kept for subclasses to make their
     * service calls with.
     */
    protected CliClient client;

    public DefaultUserHelper(CliClient client) {
        this.client = client;
    }

    public abstract void addUserService(String userId, String userPassword, String userEmail, String userFullName,
            boolean notify) throws CliClient.ClientException, CliClient.RemoteRestException;

    public abstract void removeUserService(String userId) throws CliClient.ClientException, CliClient.RemoteRestException;

    public abstract void addGroupService(String group) throws CliClient.ClientException, CliClient.RemoteRestException;

    public abstract void removeGroupService(String group, String defaultGroup)
            throws CliClient.ClientException, CliClient.RemoteRestException;

    public abstract void addUserToGroupService(String userId, String group)
            throws CliClient.ClientException, CliClient.RemoteRestException;

    /**
     * False when the server refuses.
     */
    public abstract boolean removeUserFromGroupService(String userId, String group)
            throws CliClient.ClientException, CliClient.RemoteRestException;

    public String addUser(String userId, String userPassword, String userEmail, String userFullName, boolean notify)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        addUserService(userId, userPassword, userEmail, userFullName, notify);
        // The text is built after the service call returns, so it is never produced for a call
        // that threw; with userId "jo" it reads "User: jo added."
        return "User: " + userId + " added.";
    }

    public String removeUser(String userId) throws CliClient.ClientException, CliClient.RemoteRestException {
        removeUserService(userId);
        return "User: " + userId + " removed.";
    }

    public String addGroup(String group) throws CliClient.ClientException, CliClient.RemoteRestException {
        addGroupService(group);
        return "Group: " + group + " added.";
    }

    public String removeGroup(String group, String defaultGroup) throws CliClient.ClientException, CliClient.RemoteRestException {
        removeGroupService(group, defaultGroup);
        return "Group: " + group + " removed.";
    }

    public String addUserToGroup(String userId, String group) throws CliClient.ClientException, CliClient.RemoteRestException {
        addUserToGroupService(userId, group);
        return "User: " + userId + " added to group: " + group + ".";
    }

    public String removeUserFromGroup(String userId, String group)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // This service signals refusal by returning false rather than throwing, so the false
        // becomes a ClientException worded like the success message with "not"; the next return is
        // reached only when the server accepted.
        if (!removeUserFromGroupService(userId, group)) {
            throw new CliClient.ClientException("User: " + userId + " not removed from group: " + group + ".");
        }
        return "User: " + userId + " removed from group: " + group + ".";
    }
}
