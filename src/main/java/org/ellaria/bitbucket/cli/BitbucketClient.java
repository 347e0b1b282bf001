/*
 * Runs a command-line client for a Bitbucket Server. main hands the arguments to the inherited
 * doWork. addParameters adds this tool's string options and switches on top of the base ones.
 * handleAction maps each action name to one helper call, reading the parsed options from
 * jsapResult. Every helper is built with this same client instance, and the getters hand those
 * instances to other code, as the repository lookup does with the remote helper. Small readers
 * turn raw option strings into nulls, numbers or enum types and throw ParameterClientException on
 * bad input.
 */
package org.ellaria.bitbucket.cli;

import java.rmi.RemoteException;

import org.ellaria.bitbucket.cli.helpers.BranchRemoteHelper;
import org.ellaria.bitbucket.cli.helpers.RemoteHelper;
import org.ellaria.bitbucket.cli.objects.RemoteBranchRestriction;
import org.ellaria.bitbucket.cli.objects.RemoteMatcher;
import org.ellaria.common.cli.AbstractRestClient;

import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.Switch;

/**
 * Command-line client of a Bitbucket Server: parses the options, runs the action through its
 * helper and prints the helper's message.
 */
public class BitbucketClient extends AbstractRestClient {

    /**
     * getRemoteHelper returns this instance. The repository lookup switches its error printing off
     * and back on around a probe request, so that setting is shared by everything using this
     * client.
     */
    protected RemoteHelper remoteHelper = new RemoteHelper(this);
    protected BranchRemoteHelper branchRemoteHelper = new BranchRemoteHelper(this);

    /**
     * Each action helper receives this client in its constructor. Field initialisers run before
     * any constructor body, so all helpers exist before main calls doWork.
     */
    protected ProjectHelper projectHelper = new ProjectHelper(this);
    protected RepositoryHelper repositoryHelper = new RepositoryHelper(this);
    protected UserHelper userHelper = new UserHelper(this);
    protected PermissionHelper permissionHelper = new PermissionHelper(this);
    protected ProjectPermissionHelper projectPermissionHelper = new ProjectPermissionHelper(this);
    protected RepositoryPermissionHelper repositoryPermissionHelper = new RepositoryPermissionHelper(this);
    protected SshKeyHelper sshKeyHelper = new SshKeyHelper(this);
    protected BuildStatusHelper buildStatusHelper = new BuildStatusHelper(this);
    protected CommitHelper commitHelper = new CommitHelper(this);
    protected BranchHelper branchHelper = new BranchHelper(this);
    protected HookHelper hookHelper = new HookHelper(this);
    protected BranchRestrictionHelper branchRestrictionHelper = new BranchRestrictionHelper(this);
    protected BranchPermissionHelper branchPermissionHelper = new BranchPermissionHelper(this);
    protected CrossClientHelper crossClientHelper = new CrossClientHelper(this);

    /**
     * The int that doWork returns becomes the process exit status.
     */
    public static void main(String[] args) {
        System.exit(new BitbucketClient().doWork(args));
    }

    /**
     * super.addParameters runs first, so the base options are registered before these. Each name
     * in the first array becomes a string option through addStringOption. Each name in the second
     * becomes a Switch whose id and long flag are the same name and which has no short flag, for
     * example --replace.
     */
    @Override
    protected void addParameters(JSAP jsap) throws JSAPException {
        super.addParameters(jsap);
        for (String name : new String[] { "project", "repository", "name", "description", "permission", "userId", "userPassword",
                "userEmail", "userFullName", "group", "defaultGroup", "filter", "id", "label", "commit", "state", "key", "url",
                "since", "until", "author", "after", "before", "branch", "message", "hook", "config", "restriction", "type" }) {
            addStringOption(jsap, name);
        }
        for (String name : new String[] { "public", "notify", "replace", "all" }) {
            jsap.registerParameter(new Switch(name, JSAP.NO_SHORTFLAG, name));
        }
    }

    /**
     * Returns the string of the one helper call chosen by the action name. limit and continue are
     * read once before the switch, for every action. A name with no case falls to the default and
     * raises ParameterClientException.
     */
    @Override
    protected String handleAction(String action) throws ClientException, RemoteRestException {
        String project = getString("project");
        String repository = getString("repository");
        String userId = getString("userId");
        String group = getString("group");
        int limit = jsapResult.getInt("limit");
        boolean doContinue = jsapResult.getBoolean("continue");
        // permission names are groups when --group is given, else users
        boolean isGroup = jsapResult.userSpecified("group");
        // For example, --group devs makes names "devs" with isGroup true, and the permission
        // actions then pass no userId.
        String names = isGroup ? group : userId;
        try {
            switch (action) {
            case "createProject":
                return projectHelper.createProject(project, getString("name"), getString("description"), jsapResult.getBoolean("public"));
            case "updateProject":
                // Absent name or description arrive as null through getStringOrNull. --public is a
                // switch that can only turn on, so it is passed as TRUE when given and null
                // otherwise, never FALSE.
                return projectHelper.updateProject(project, getStringOrNull("name"), getStringOrNull("description"),
                        jsapResult.userSpecified("public") ? Boolean.TRUE : null);
            case "deleteProject":
                return projectHelper.deleteProject(project);
            case "getProject":
                return projectHelper.getProject(project, getString("encoding"));
            case "getProjectList":
                return projectHelper.getProjectList(getString("permission"), limit, getRegexPattern());
            case "runFromProjectList":
                return projectHelper.runFromProjectList(getString("permission"), limit, getRegexPattern());
            case "addUser":
                return userHelper.addUser(userId, getString("userPassword"), getString("userEmail"), getString("userFullName"),
                        jsapResult.getBoolean("notify"));
            case "updateUser":
                return userHelper.updateUser(userId, getStringOrNull("userEmail"), getStringOrNull("userFullName"));
            case "getUser":
                return userHelper.getUser(userId, getString("encoding"));
            case "removeUser":
                return userHelper.removeUser(userId);
            case "addGroup":
                return userHelper.addGroup(group);
            case "removeGroup":
                return userHelper.removeGroup(group, getString("defaultGroup"));
            case "addUserToGroup":
                return userHelper.addUserToGroup(userId, group);
            case "removeUserFromGroup":
                return userHelper.removeUserFromGroup(userId, group);
            case "getUserList":
                return userHelper.getUserList(group, limit, getRegexPattern());
            case "getGroupList":
                return userHelper.getGroupList(getString("filter"), limit, getRegexPattern());
            case "runFromGroupList":
                return userHelper.runFromGroupList(limit, getRegexPattern());
            case "grantGlobalPermissions":
            case "revokeGlobalPermissions":
                // Grant and revoke share one call and differ only in the permission argument:
                // getPermission yields --permission for grant actions and null for revoke actions.
                return permissionHelper.grantOrRevokePermissions(getPermission(action), names, isGroup);
            case "grantProjectPermissions":
            case "revokeProjectPermissions":
                return projectPermissionHelper.grantOrRevokeProjectPermissions(project, getPermission(action), names, isGroup);
            case "grantRepositoryPermissions":
            case "revokeRepositoryPermissions":
                return repositoryPermissionHelper.grantOrRevokeRepositoryPermissions(project, repository, getPermission(action),
                        names, isGroup);
            case "addSshKey":
                return sshKeyHelper.addSshKey(userId, getString("file"));
            case "removeSshKey":
                // A given --id wins, and the key is removed by the number getLong parses from it.
                // Otherwise it is removed by user and --label.
                return jsapResult.userSpecified("id") ? sshKeyHelper.removeSshKey(getLong("id"))
                        : sshKeyHelper.removeSshKey(userId, getString("label"));
            case "removeSshKeys":
                return sshKeyHelper.removeSshKeys(userId);
            case "getSshKeyList":
                return sshKeyHelper.getSshKeyList(userId);
            case "setBuildStatus":
                return buildStatusHelper.setBuildStatus(getString("commit"), getString("state"), getString("key"), getString("url"),
                        getString("name"), getString("description"));
            case "getBuildStatusList":
                return buildStatusHelper.getBuildStatusList(getString("commit"), getString("dateFormat"));
            case "getCommit":
                return commitHelper.getCommit(project, repository, getString("commit"), getString("encoding"));
            case "getCommitList":
                return commitHelper.getCommitList(project, repository, getString("since"), getString("until"), getString("author"),
                        limit, getRegexPattern(), getString("after"), getString("before"));
            case "runFromCommitList":
                return commitHelper.runFromCommitList(project, repository, getString("since"), getString("until"),
                        getString("author"), limit, getRegexPattern(), getString("after"), getString("before"));
            case "addBranch":
                return branchHelper.addBranch(project, repository, getString("branch"), getString("id"), getString("message"));
            case "removeBranch":
                return branchHelper.removeBranch(project, repository, getString("branch"), doContinue);
            case "getBranch":
                return branchHelper.getBranch(project, repository, getString("branch"), getString("encoding"));
            case "enableHook":
            case "disableHook":
                // action.equals("enableHook") is true only for enableHook, so disableHook passes
                // false.
                return hookHelper.enableOrDisableHook(project, repository, getString("hook"), action.equals("enableHook"));
            case "updateHook":
                return hookHelper.updateHook(project, repository, getString("hook"), getString("config"));
            case "getHook":
                return hookHelper.getHook(project, repository, getString("hook"), getString("encoding"));
            case "addBranchRestriction":
                // Adding calls both readers with required true, so an empty or unknown restriction
                // or matching type is rejected here.
                return branchRestrictionHelper.addRestriction(project, repository, getRestriction(true), getMatchingType(true),
                        getString("branch"), group, userId, jsapResult.getBoolean("replace"), doContinue);
            case "getBranchRestriction":
                // The restriction type is required only when no --id is given. With an id, an
                // empty --restriction is passed as null.
                return branchRestrictionHelper.getRestriction(project, repository, getString("id"),
                        getRestriction(!jsapResult.userSpecified("id")), getMatchingType(false), getString("branch"), doContinue);
            case "removeBranchRestriction":
                // The restriction type is required only when neither --id nor --all is given.
                // Otherwise an empty --restriction is passed as null.
                return branchRestrictionHelper.removeRestriction(project, repository, getString("id"), jsapResult.getBoolean("all"),
                        getRestriction(!jsapResult.userSpecified("id") && !jsapResult.getBoolean("all")), getMatchingType(false),
                        getString("branch"), doContinue);
            case "getBranchRestrictionList":
                return branchRestrictionHelper.getBranchRestrictionList(project, repository, getMatchingType(false),
                        getString("branch"), limit, getRegexPattern());
            case "runFromBranchRestrictionList":
                return branchRestrictionHelper.runFromBranchRestrictionList(project, repository, getMatchingType(false),
                        getString("branch"), limit, getRegexPattern());
            case "grantBranchPermissions":
                return branchPermissionHelper.grantPermissions(project, repository, getString("id"), getString("branch"),
                        getString("type"), group, userId, jsapResult.getBoolean("replace"));
            case "revokeBranchPermissions":
                return branchPermissionHelper.revokePermissions(project, repository, getString("id"), getString("branch"));
            case "getBranchPermissionList":
                return branchPermissionHelper.getBranchPermissionList(project, repository);
            default:
                throw new ParameterClientException("Unknown action: " + action + ".");
            }
        } catch (RemoteException exception) {
            // A java.rmi.RemoteException from any helper call becomes a ClientException carrying
            // only its message, so callers see just the two declared exception types.
            throw new ClientException(exception.getMessage());
        }
    }

    /**
     * The value of an option, or null when it is not given.
     */
    protected String getStringOrNull(String name) {
        // userSpecified separates an option left out from one given, so the update actions receive
        // null instead of whatever getString yields for a missing option.
        return jsapResult.userSpecified(name) ? getString(name) : null;
    }

    /**
     * --permission for a grant action, null for a revoke action.
     */
    protected String getPermission(String action) {
        // Only the prefix is checked: grantProjectPermissions gets the --permission value,
        // revokeProjectPermissions gets null.
        return action.startsWith("grant") ? getString("permission") : null;
    }

    /**
     * Surrounding spaces are trimmed before parsing, so " 42 " gives 42. Text such as "4x" raises
     * ParameterClientException naming the option and repeating the value, as in --id must be a
     * number: '4x'.
     */
    protected Long getLong(String name) throws ParameterClientException {
        try {
            return Long.valueOf(getString(name).trim());
        } catch (NumberFormatException exception) {
            throw new ParameterClientException("--" + name + " must be a number: '" + getString(name) + "'.");
        }
    }

    /**
     * TYPE.toType matches --restriction against either the server value or the constant name, in
     * any case. A null result is an error when required or when the value is not empty. So with
     * required false, an empty value gives null, while "bogus" still fails and lists the valid
     * values.
     */
    protected RemoteBranchRestriction.TYPE getRestriction(boolean required) throws ParameterClientException {
        String value = getString("restriction");
        RemoteBranchRestriction.TYPE type = RemoteBranchRestriction.TYPE.toType(value);
        if (type == null && (required || !value.equals(""))) {
            throw new ParameterClientException("Restriction '" + value + "' is not valid. Valid values are: "
                    + RemoteBranchRestriction.TYPE.getListOfValues() + ".");
        }
        return type;
    }

    /**
     * Applies the same rule as getRestriction to --type with RemoteMatcher.TYPE: empty is allowed
     * only when not required, and unknown non-empty text is always rejected.
     */
    protected RemoteMatcher.TYPE getMatchingType(boolean required) throws ParameterClientException {
        String value = getString("type");
        RemoteMatcher.TYPE type = RemoteMatcher.TYPE.toType(value);
        if (type == null && (required || !value.equals(""))) {
            throw new ParameterClientException("Type '" + value + "' is not valid. Valid values are: "
                    + RemoteMatcher.TYPE.getListOfValues() + ".");
        }
        return type;
    }

    /**
     * Overrides the base getter to return this client's own RemoteHelper. The getters below expose
     * the other shared helper instances in the same way.
     */
    @Override
    public RemoteHelper getRemoteHelper() {
        return remoteHelper;
    }

    public BranchRemoteHelper getBranchRemoteHelper() {
        return branchRemoteHelper;
    }

    public RepositoryHelper getRepositoryHelper() {
        return repositoryHelper;
    }

    public UserHelper getUserHelper() {
        return userHelper;
    }

    public BranchHelper getBranchHelper() {
        return branchHelper;
    }

    /**
     * Handed out to other clients for their repository questions.
     */
    public CrossClientHelper getCrossClientHelper() {
        return crossClientHelper;
    }
}
