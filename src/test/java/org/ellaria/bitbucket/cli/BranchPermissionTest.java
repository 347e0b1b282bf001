/*
 * Checks the grant, revoke and list branch permission actions against a StubServer that reports
 * version 3.11.0. The on helper aims every action at repository repo1 of project PRJ. Each test
 * starts from the server's first data, so permissions 11 and 12 already exist.
 */
package org.ellaria.bitbucket.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The legacy branch permission jobs, against a server before 4.0.
 */
public class BranchPermissionTest extends StubTestBase {

    /**
     * Replaces the default 5.16.0 version so these legacy jobs run; BranchRestrictionTest shows
     * the same jobs refused on the default version.
     */
    @Override
    protected String version() {
        return "3.11.0";
    }

    private String[] on(String action, String... args) {
        // Puts the six fixed options first and copies the extra ones from index 6. For example,
        // on("x", "--id", "12") gives eight strings.
        String[] all = new String[args.length + 6];
        System.arraycopy(new String[] { "--action", action, "--project", "PRJ", "--repository", "repo1" }, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        return all;
    }

    @Test
    public void grantBranchPermissions() {
        // The regex replaces the whole success line with the captured number, so only the new
        // permission id is left. If the message were different, id would keep the full text and
        // the list check would fail.
        String id = ok(on("grantBranchPermissions", "--branch", "develop", "--group", "developers,testers"))
                .replaceAll("Branch permissions granted for branch develop. Permission id: (\\d+) was created.\n", "$1");
        // A list row holds the id, then the group, then the user, so a group grant leaves the user
        // column empty. Only the second group, testers, is checked.
        assertTrue(ok(on("getBranchPermissionList")).contains("\"" + id + "\",\"testers\",\"\""));
    }

    @Test
    public void conflictWithReplaceUpdatesTheExistingPermission() {
        // Without --replace, a grant on a branch that already has a permission fails. With
        // --replace, the same request updates permission 11 in place.
        fails(on("grantBranchPermissions", "--branch", "master", "--userId", "bob"));
        assertEquals("Branch permissions granted for branch master. Permission id: 11 was updated.\n",
                ok(on("grantBranchPermissions", "--branch", "master", "--userId", "bob", "--replace")));
        assertTrue(ok(on("getBranchPermissionList")).contains("\"11\",\"\",\"bob\""));
    }

    @Test
    public void revokeBranchPermissions() {
        assertEquals("Branch permissions revoked for id 12.\n", ok(on("revokeBranchPermissions", "--id", "12")));
        ok(on("grantBranchPermissions", "--branch", "hotfix/*", "--type", "pattern", "--group", "testers"));
        assertTrue(ok(on("revokeBranchPermissions", "--branch", "hotfix/*")).startsWith("Branch permissions revoked for branch hotfix/*, id "));
    }

    @Test
    public void getBranchPermissionList() {
        // The offset 2 skips a one-digit count and its space, as in "3 branch permissions in
        // list", without fixing the count.
        assertTrue(ok(on("getBranchPermissionList")).startsWith("branch permissions in list\n", 2));
        // out still holds the list printed by the ok call above; each row starts with the project
        // key and the repository slug.
        assertTrue(out.contains("\"PRJ\",\"repo1\",\"11\",\"developers\",\"\""));
    }
}
