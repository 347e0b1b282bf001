/*
 * Tests branch and hook actions against one repository, each run with the project and repository
 * options appended by on. The helpers ok, fails and failsBeforeAnyRequest come from StubTestBase;
 * their returned text is checked as exact messages, by substrings or by regular expressions.
 */
package org.ellaria.bitbucket.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BranchHookTest extends StubTestBase {
    static final String[] REPO = { "--project", "PRJ", "--repository", "repo1" };

    /**
     * The given arguments come first, then REPO: on("--action", "getBranch") gives "--action
     * getBranch --project PRJ --repository repo1".
     */
    private String[] on(String... args) {
        String[] all = new String[args.length + REPO.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(REPO, 0, all, args.length, REPO.length);
        return all;
    }

    @Test
    public void addBranch() {
        // The message gives the branch with the refs/heads/ prefix added; the following getBranch
        // must show the expected id.
        assertEquals("Branch rel-1 added with id refs/heads/rel-1.\n", ok(on("--action", "addBranch", "--branch", "rel-1", "--id", "develop")));
        assertTrue(ok(on("--action", "getBranch", "--branch", "rel-1")).contains("fdf44c9c15d79c36843e5ee64a500682d8450491"));
    }

    @Test
    public void removeBranch() {
        ok(on("--action", "addBranch", "--branch", "tmp", "--id", "master"));
        assertEquals("Branch tmp removed. Branch had id refs/heads/tmp.\n", ok(on("--action", "removeBranch", "--branch", "tmp")));
        // Once the branch is gone, a second removal fails with a not-found message, while with
        // --continue the same case passes with " Ignore" added.
        assertEquals("Branch tmp not found.\n", fails(on("--action", "removeBranch", "--branch", "tmp")));
        assertEquals("Branch tmp not found. Ignore\n", ok(on("--action", "removeBranch", "--branch", "tmp", "--continue")));
    }

    @Test
    public void getBranchOrTheDefaultBranch() {
        assertTrue(ok(on("--action", "getBranch", "--branch", "develop")).startsWith("Data for branch refs/heads/develop\n"));
        // With no --branch, getBranch reports refs/heads/master.
        assertTrue(ok(on("--action", "getBranch")).startsWith("Data for branch refs/heads/master\n"));
    }

    @Test
    public void enableHookByName() {
        assertEquals("reject force push hook enabled.\n", ok(on("--action", "enableHook", "--hook", "reject force push")));
        // A hook enabled by its name is read back by its key; (?s) lets the pattern span lines,
        // and " +" allows the padding before the colon of the label.
        assertTrue(ok(on("--action", "getHook", "--hook", "com.example.hooks:reject-force-push")).matches("(?s).*Enabled +: true.*"));
    }

    @Test
    public void disableHookByKey() {
        assertEquals("com.example.hooks:verify-committer hook disabled.\n",
                ok(on("--action", "disableHook", "--hook", "com.example.hooks:verify-committer")));
        // The reverse of the case above: disabled by key, then read back by name.
        assertTrue(ok(on("--action", "getHook", "--hook", "Verify Committer")).matches("(?s).*Enabled +: false.*"));
    }

    @Test
    public void updateHook() {
        assertEquals("Notify Chat hook updated.\n", ok(on("--action", "updateHook", "--hook", "Notify Chat", "--config", "{\"room\":\"dev\"}")));
        assertTrue(ok(on("--action", "getHook", "--hook", "Notify Chat")).contains("\"room\":\"dev\""));
    }

    @Test
    public void getHook() {
        assertTrue(ok(on("--action", "getHook", "--hook", "com.example.hooks:verify-committer"))
                .startsWith("Data for hook: com.example.hooks:verify-committer\n"));
        assertTrue(out.contains("Verify Committer") && out.contains("PRE_RECEIVE"));
    }

    @Test
    public void configThatIsNoJsonIsRefusedBeforeAnyRequest() {
        // A --config that is no JSON is refused with its own message before any request goes out,
        // which failsBeforeAnyRequest requires.
        assertTrue(failsBeforeAnyRequest(on("--action", "updateHook", "--hook", "Notify Chat", "--config", "{room"))
                .startsWith("Invalid config parameter."));
    }
}
