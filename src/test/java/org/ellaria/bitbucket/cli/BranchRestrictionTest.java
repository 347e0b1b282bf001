package org.ellaria.bitbucket.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BranchRestrictionTest extends StubTestBase {

    private String[] on(String action, String... args) {
        String[] all = new String[args.length + 6];
        System.arraycopy(new String[] { "--action", action, "--project", "PRJ", "--repository", "repo1" }, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        return all;
    }

    /**
     * Puts the restriction, type and branch options ahead of any extra ones, runs
     * addBranchRestriction and asserts how the message begins.
     */
    private String add(String restriction, String type, String branch, String... more) {
        String[] args = new String[more.length + 6];
        System.arraycopy(new String[] { "--restriction", restriction, "--type", type, "--branch", branch }, 0, args, 0, 6);
        System.arraycopy(more, 0, args, 6, more.length);
        assertTrue(ok(on("addBranchRestriction", args)).startsWith("Branch restriction '" + restriction + "' added with id "));
        // trim removes the newline so that the trailing dot is last. The regex then deletes
        // everything through the last space and that dot, so "... added with id 7." becomes "7".
        return out.trim().replaceAll(".* |\\.$", "");
    }

    @Test
    public void addBranchRestriction() {
        add("no-deletes", "BRANCH", "develop", "--group", "developers", "--userId", "bob");
        String restriction = ok(on("getBranchRestriction", "--restriction", "no-deletes", "--type", "BRANCH", "--branch", "develop"));
        assertTrue(restriction.contains("refs/heads/develop") && restriction.contains("developers") && restriction.contains("bob"));
        // The add passes --continue and must still report success.
        add("no-deletes", "BRANCH", "feature/next", "--continue");
    }

    @Test
    public void existingRestrictionFailsWithoutReplace() {
        // Adding the same restriction, type and branch as an existing entry fails without
        // --replace. With --replace, entry 1 is updated to hold the new user.
        assertTrue(fails(on("addBranchRestriction", "--restriction", "read-only", "--type", "BRANCH", "--branch", "master"))
                .startsWith("Restriction already exist matching master with matching type BRANCH."));
        add("read-only", "BRANCH", "master", "--userId", "carol", "--replace");
        assertTrue(ok(on("getBranchRestriction", "--id", "1")).contains("carol"));
    }

    @Test
    public void getBranchRestriction() {
        assertTrue(ok(on("getBranchRestriction", "--id", "2")).startsWith("Branch restriction 2\n"));
        assertTrue(out.contains("no-deletes") && out.contains("release/*"));
    }

    @Test
    public void removeBranchRestrictionById() {
        String id = add("fast-forward-only", "PATTERN", "hotfix/*");
        assertEquals("Branch restriction removed for id " + id + ".\n", ok(on("removeBranchRestriction", "--id", id)));
        // A second removal of the same id fails. With --continue, the same miss is reported with
        // "Ignore." and exit code 0.
        assertEquals("Branch restriction with id " + id + " not found.\n", fails(on("removeBranchRestriction", "--id", id)));
        assertEquals("Branch restriction with id " + id + " not found. Ignore.\n",
                ok(on("removeBranchRestriction", "--id", id, "--continue")));
    }

    @Test
    public void removeAllMatchingRestrictions() {
        add("no-creates", "BRANCH", "feature/login");
        add("pull-request-only", "BRANCH", "feature/login");
        // --all removes every restriction that matches the branch and type, here the two just
        // added. The list for that branch then shows none.
        assertEquals("2 branch restrictions removed matching feature/login with matching type BRANCH.\n",
                ok(on("removeBranchRestriction", "--all", "--type", "BRANCH", "--branch", "feature/login")));
        assertTrue(ok(on("getBranchRestrictionList", "--branch", "feature/login")).startsWith("0 branch restrictions in list"));
    }

    @Test
    public void modelValueBecomesItsCategoryOrBranchMatcher() {
        // A MODEL value is sorted into one of two types. bugfix is stored as MODEL_CATEGORY with
        // value BUGFIX, and Development as MODEL_BRANCH with value development; lower-case model
        // is accepted too. trunk fits neither type, so it is refused.
        add("no-creates", "model", "bugfix");
        add("no-creates", "MODEL", "Development");
        assertTrue(ok(on("getBranchRestrictionList", "--type", "MODEL_CATEGORY")).contains("\"MODEL_CATEGORY\",\"BUGFIX\""));
        assertTrue(ok(on("getBranchRestrictionList", "--type", "MODEL")).contains("\"MODEL_BRANCH\",\"development\""));
        assertTrue(ok(on("getBranchRestriction", "--restriction", "no-creates", "--type", "MODEL", "--branch", "bugfix")).contains("BUGFIX"));
        // Without --branch the message prints an empty branch, hence the double space. Both model
        // entries of the type are removed.
        assertEquals("2 branch restrictions removed matching  with matching type MODEL.\n",
                ok(on("removeBranchRestriction", "--all", "--type", "MODEL")));
        assertTrue(fails(on("addBranchRestriction", "--restriction", "no-creates", "--type", "MODEL", "--branch", "trunk"))
                .startsWith("Invalid branch model value."));
    }

    @Test
    public void listFiltersByTypeBranchAndRegex() {
        // Type, branch and a regex on the restriction name each narrow the list. On master,
        // read-.* leaves only the read-only entry.
        String patterns = ok(on("getBranchRestrictionList", "--type", "PATTERN", "--branch", "release/*"));
        assertTrue(patterns.startsWith("1 branch restrictions in list") && patterns.contains("no-deletes"));
        String master = ok(on("getBranchRestrictionList", "--branch", "master", "--regex", "read-.*"));
        assertTrue(master.startsWith("1 branch restrictions in list") && master.contains("read-only"));
        assertFalse(master.contains("release/*"));
    }

    @Test
    public void runFromBranchRestrictionList() throws Exception {
        // @matchingId@ is filled with the full ref name of each listed restriction, as the printed
        // line with refs/heads/master shows.
        String file = ProjectTest.lineFile("--action getBranch --project @project@ --repository @repository@ --branch @matchingId@");
        assertTrue(ok(on("runFromBranchRestrictionList", "--type", "BRANCH", "--branch", "master", "--file", file))
                .contains("Run completed successfully. 1 actions were successful"));
        assertTrue(out.contains("--branch refs/heads/master\n") && out.contains("Data for branch refs/heads/master"));
    }

    @Test
    public void unknownRestrictionIsRefusedBeforeAnyRequest() {
        // failsBeforeAnyRequest points at a port where no server listens, so this passes only if
        // the restriction name is checked before any request is sent.
        assertTrue(failsBeforeAnyRequest(on("addBranchRestriction", "--restriction", "locked", "--type", "BRANCH", "--branch", "x"))
                .startsWith("Restriction 'locked' is not valid."));
    }

    @Test
    public void branchPermissionJobsFailOnServersFrom4() {
        // The grant and revoke jobs that BranchPermissionTest runs on 3.11.0 are refused on this
        // default version.
        assertEquals("Not currently supported. See SCLI-72.\n", fails(on("grantBranchPermissions", "--branch", "master", "--group", "testers")));
        assertEquals("Not currently supported. See SCLI-72.\n", fails(on("revokeBranchPermissions", "--id", "11")));
    }
}
