package org.ellaria.bitbucket.cli.objects;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

/**
 * Permissions of a repository.
 */
public class RemoteRepositoryPermission {

    /**
     * The permissions, named as the server wants them.
     */
    public enum TYPE {
        REPO_READ, REPO_WRITE, REPO_ADMIN
    }

    /**
     * @param permission permission to check, exactly a permission name
     * @throws CliClient.ClientException when it is not valid
     */
    public static void validate(String permission) throws CliClient.ClientException {
        // The name is checked against TYPE's constants. "permissions" is the word used for them.
        CliUtils.validateName(TYPE.class, permission, "permissions");
    }

    /**
     * @param isGroup true for group permissions, false for user permissions
     * @return request path to grant or revoke the permission
     */
    public static String getRequestBase(String project, String repository, boolean isGroup) {
        // For example, ("PRJ", "rep", true) gives /projects/PRJ/repos/rep/permissions/groups.
        return RemoteRepository.getRequest(project, repository) + "/permissions/" + (isGroup ? "groups" : "users");
    }
}
