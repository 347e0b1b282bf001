package org.ellaria.bitbucket.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PermissionTest extends StubTestBase {

    @Test
    public void grantAndRevokeGlobalPermissions() {
        assertEquals("PROJECT_CREATE permission granted for user 'alice'\n",
                ok("--action", "grantGlobalPermissions", "--userId", "alice", "--permission", "PROJECT_CREATE"));
        assertEquals("Permission revoked for user 'alice'\n", ok("--action", "revokeGlobalPermissions", "--userId", "alice"));
    }

    @Test
    public void grantAndRevokeProjectPermissions() {
        assertEquals("PROJECT_READ permission granted for group 'testers' in project PRJ\n",
                ok("--action", "grantProjectPermissions", "--project", "prj", "--group", "testers", "--permission", "PROJECT_READ"));
        assertEquals("Project permission revoked for group 'testers' in project PRJ\n",
                ok("--action", "revokeProjectPermissions", "--project", "PRJ", "--group", "testers"));
    }

    @Test
    public void grantAndRevokeRepositoryPermissions() {
        assertTrue(ok("--action", "grantRepositoryPermissions", "--project", "PRJ", "--repository", "repo1", "--userId", "bob,carol",
                "--permission", "REPO_WRITE").endsWith("2 permissions granted successfully.\n"));
        assertTrue(out.contains("REPO_WRITE permission granted for users 'carol' for repo1 in project PRJ"));
        assertEquals("Repository permission revoked for user 'bob' for repo1 in project PRJ\n",
                ok("--action", "revokeRepositoryPermissions", "--project", "PRJ", "--repository", "repo1", "--userId", "bob"));
    }

    @Test
    public void invalidPermissionIsRefusedBeforeAnyRequest() {
        assertTrue(failsBeforeAnyRequest("--action", "grantProjectPermissions", "--project", "PRJ", "--userId", "bob",
                "--permission", "REPO_READ").startsWith("REPO_READ is not valid. Valid permissions are "));
    }

    @Test
    public void singleUnknownUserIsNotFound() {
        assertEquals("User: nobody not found.\n",
                fails("--action", "grantGlobalPermissions", "--userId", "nobody", "--permission", "ADMIN"));
        assertEquals("Group 'nogroup' not found.\n",
                fails("--action", "revokeGlobalPermissions", "--group", "nogroup"));
    }

    @Test
    public void unknownNameAmongSeveralIsCountedAndTheOthersGranted() {
        assertEquals("1 errors occurred adding permission.\n", fails("--action", "grantGlobalPermissions", "--userId",
                "alice,nobody,bob", "--permission", "PROJECT_CREATE"));
        assertTrue(out.contains("Permission not changed for user 'nobody'"));
        assertTrue(out.endsWith("2 permissions granted successfully.\n"));
    }
}
