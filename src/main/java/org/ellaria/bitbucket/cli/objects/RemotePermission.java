package org.ellaria.bitbucket.cli.objects;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.CliClient;

/**
 * Global permissions.
 */
public class RemotePermission {

    /**
     * The permissions, named as the server wants them.
     */
    public enum TYPE {
        LICENSED_USER, PROJECT_CREATE, ADMIN, SYS_ADMIN;

        /**
         * @return the permission names, comma separated
         */
        public static String getListOfValues() {
            return StringUtils.join(values(), ", ");
        }
    }

    /**
     * The value is sent to the server as given, so it must be exactly a permission name.
     *
     * @param permission permission to check
     * @throws CliClient.ClientException when it is not valid
     */
    public static void validate(String permission) throws CliClient.ClientException {
        try {
            TYPE.valueOf(permission);
        } catch (RuntimeException exception) {
            throw new CliClient.ParameterClientException(permission + " is not valid. Valid permissions are "
                    + TYPE.getListOfValues());
        }
    }

    /**
     * @param isGroup true for group permissions, false for user permissions
     * @return request path to grant or revoke the permission
     */
    public static String getRequestBase(boolean isGroup) {
        return "/admin/permissions/" + (isGroup ? "groups" : "users");
    }
}
