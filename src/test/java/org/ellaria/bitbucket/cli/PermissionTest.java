/*
 * Checks granting and revoking global, project and repository permissions. The effect is read back
 * through the projects that user carol sees with a given permission. Grants to several names
 * report each name and a count. An unknown name among them is counted as an error while the others
 * are still granted.
 */
package org.ellaria.bitbucket.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PermissionTest extends StubTestBase {

    /**
     * The projects that carol's getProjectList shows for the permission.
     */
    private String carolsProjects(String permission) {
        // runOn logs in with carol as both user and password, and the assertion message carries
        // err so that a failure shows the cause.
        assertEquals("error: " + err, 0, runOn(url(), "carol", "--action", "getProjectList", "--permission", permission));
        return out;
    }

    @Test
    public void grantAndRevokeGlobalPermissions() {
        // The global ADMIN grant is checked through project visibility: carol holds PROJECT_ADMIN
        // on no project before it and on three after it.
        assertTrue(carolsProjects("PROJECT_ADMIN").startsWith("0 projects in list"));
        assertEquals("ADMIN permission granted for user 'carol'\n",
                ok("--action", "grantGlobalPermissions", "--userId", "carol", "--permission", "ADMIN"));
        assertTrue(carolsProjects("PROJECT_ADMIN").startsWith("3 projects in list\n"));
        assertEquals("Permission revoked for user 'carol'\n", ok("--action", "revokeGlobalPermissions", "--userId", "carol"));
        assertTrue(carolsProjects("PROJECT_ADMIN").startsWith("0 projects in list"));
    }

    @Test
    public void grantAndRevokeProjectPermissions() {
        // The lower-case key prj is accepted, and the message shows PRJ.
        assertEquals("PROJECT_WRITE permission granted for group 'testers' in project PRJ\n",
                ok("--action", "grantProjectPermissions", "--project", "prj", "--group", "testers", "--permission", "PROJECT_WRITE"));
        // The group grant reaches carol: PRJ now appears in her PROJECT_WRITE list.
        assertTrue(carolsProjects("PROJECT_WRITE").startsWith("1 projects in list\n"));
        assertTrue(out.contains("\"PRJ\""));
        assertEquals("Project permission revoked for group 'testers' in project PRJ\n",
                ok("--action", "revokeProjectPermissions", "--project", "PRJ", "--group", "testers"));
        assertTrue(carolsProjects("PROJECT_WRITE").startsWith("0 projects in list"));
    }

    @Test
    public void grantAndRevokeRepositoryPermissions() {
        // A comma-separated list grants to each user, prints one line per user and ends with the
        // count.
        assertTrue(ok("--action", "grantRepositoryPermissions", "--project", "PRJ", "--repository", "repo1", "--userId", "bob,carol",
                "--permission", "REPO_WRITE").endsWith("2 permissions granted successfully.\n"));
        assertTrue(out.contains("REPO_WRITE permission granted for users 'carol' for repo1 in project PRJ"));
        assertEquals("Repository permission revoked for user 'bob' for repo1 in project PRJ\n",
                ok("--action", "revokeRepositoryPermissions", "--project", "PRJ", "--repository", "repo1", "--userId", "bob"));
    }

    @Test
    public void invalidPermissionIsRefusedBeforeAnyRequest() {
        // REPO_READ is not a valid permission for a project grant, so the action fails before
        // connecting.
        assertTrue(failsBeforeAnyRequest("--action", "grantProjectPermissions", "--project", "PRJ", "--userId", "bob",
                "--permission", "REPO_READ").startsWith("REPO_READ is not valid. Valid permissions are "));
    }

    @Test
    public void singleUnknownUserIsNotFound() {
        // With a single name, an unknown user or group makes the whole action fail with a
        // not-found message.
        assertEquals("User: nobody not found.\n",
                fails("--action", "grantGlobalPermissions", "--userId", "nobody", "--permission", "ADMIN"));
        assertEquals("Group 'nogroup' not found.\n",
                fails("--action", "revokeGlobalPermissions", "--group", "nogroup"));
    }

    @Test
    public void unknownNameAmongSeveralIsCountedAndTheOthersGranted() {
        // The unknown name is skipped and counted, the other two users are still granted, and the
        // exit code is still non-zero.
        assertEquals("1 errors occurred adding permission.\n", fails("--action", "grantGlobalPermissions", "--userId",
                "alice,nobody,bob", "--permission", "PROJECT_CREATE"));
        assertTrue(out.contains("Permission not changed for user 'nobody'"));
        assertTrue(out.endsWith("2 permissions granted successfully.\n"));
    }
}
