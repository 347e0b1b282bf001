/*
 * Checks reading commits, filtering commit lists and running action files over them, plus setting
 * and listing build statuses, for repo1 in project PRJ. The three constants are commit ids from
 * the first data and show which commits a filter keeps. commits adds the fixed getCommitList
 * options, so each test passes only its filters. The runFromCommitList tests show that values from
 * each commit, and from what an earlier line creates, fill placeholders in later lines.
 */
package org.ellaria.bitbucket.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommitTest extends StubTestBase {
    static final String NEWEST = "346ce73d8312c77a74df491cc165f587e20dbb6f";
    static final String BUILD_SCRIPT = "9fabbaa43ba58f85f545551a1ea7116857bc3caf";
    static final String BY_CAROL = "f72cbc20a913c0053feb9863eafdc2f6e9fa88e1";

    private String commits(String... options) {
        String[] args = new String[options.length + 6];
        System.arraycopy(new String[] { "--action", "getCommitList", "--project", "PRJ", "--repository", "repo1" }, 0, args, 0, 6);
        System.arraycopy(options, 0, args, 6, options.length);
        return ok(args);
    }

    @Test
    public void getCommit() {
        // The repository is given by its name rather than its slug and is still found.
        assertTrue(ok("--action", "getCommit", "--project", "PRJ", "--repository", "Repo One", "--commit", NEWEST)
                .startsWith("Data for commit\n"));
        assertTrue(out.contains("Prepare release 1.0") && out.contains("alice"));
    }

    @Test
    public void getCommitList() {
        String list = commits();
        assertTrue(list.startsWith("7 commits in list for repository repo1 in project PRJ\n"));
        // Newer commits come first: the release commit is printed before the initial commit.
        assertTrue(list.indexOf("Prepare release 1.0") < list.indexOf("Initial commit"));
    }

    @Test
    public void projectIsFoundByItsName() {
        // The name "Project One" resolves to the key PRJ, which the header prints. An unknown name
        // fails with a not-found message.
        assertTrue(ok("--action", "getCommitList", "--project", "Project One", "--repository", "repo2")
                .startsWith("2 commits in list for repository repo2 in project PRJ\n"));
        assertEquals("Project: Nope not found.\n", fails("--action", "getCommitList", "--project", "Nope", "--repository", "repo2"));
    }

    @Test
    public void authorRegexAndDatesSelectCommits() {
        assertTrue(commits("--author", "bob").startsWith("2 commits in list"));
        assertTrue(commits("--regex", "Add .*").startsWith("3 commits in list"));
        // --dateFormat sets how --after and --before are parsed. The window keeps three commits,
        // BUILD_SCRIPT and BY_CAROL among them, and drops the dependency update.
        String dated = commits("--after", "2026-01-09", "--before", "2026-01-15", "--dateFormat", "yyyy-MM-dd");
        assertTrue(dated.startsWith("3 commits in list"));
        assertTrue(dated.contains(BUILD_SCRIPT) && dated.contains(BY_CAROL) && !dated.contains("Update dependencies"));
    }

    @Test
    public void limitAndSinceCapTheList() {
        assertTrue(commits("--limit", "2").startsWith("2 commits in list"));
        // --since keeps the commits after the given one but not that commit itself, leaving four
        // of the seven.
        String since = commits("--since", BUILD_SCRIPT);
        assertTrue(since.startsWith("4 commits in list"));
        assertFalse(since.contains(BUILD_SCRIPT));
    }

    @Test
    public void unknownSinceCommitFails() {
        // An unknown --since id fails, and the message names that id.
        assertTrue(fails("--action", "getCommitList", "--project", "PRJ", "--repository", "repo1", "--since", "0badc0de")
                .contains("0badc0de"));
    }

    @Test
    public void dateThatDoesNotParseFails() {
        // "yesterday" cannot be parsed as a date, so the action stops with this message.
        assertTrue(fails("--action", "getCommitList", "--project", "PRJ", "--repository", "repo1", "--after", "yesterday")
                .startsWith("Invalid after date: 'yesterday'."));
    }

    @Test
    public void runFromCommitList() throws Exception {
        // Each selected commit fills @commitId@ and @commitAuthorId@. Only one commit matches
        // --author carol, so one line runs and its status key becomes BY-carol.
        String file = ProjectTest.lineFile("--action setBuildStatus --commit @commitId@ --state SUCCESSFUL --key BY-@commitAuthorId@"
                + " --url http://ci/1 --name Check");
        assertTrue(ok("--action", "runFromCommitList", "--project", "PRJ", "--repository", "repo1", "--author", "carol", "--file",
                file).contains("Run completed successfully. 1 actions were successful"));
        assertTrue(ok("--action", "getBuildStatusList", "--commit", BY_CAROL).contains("\"BY-carol\""));
    }

    @Test
    public void createdValuesServeTheLaterLines() throws Exception {
        // The first line creates a branch at the commit. The second line's @branchId@ is filled
        // from what the first line created, so the lines run in file order and share values.
        String file = ProjectTest.lineFile("--action addBranch --project @project@ --repository @repository@ --branch by-@commitAuthorId@"
                + " --id @commitId@", "--action getBranch --project @project@ --repository @repository@ --branch @branchId@");
        assertTrue(ok("--action", "runFromCommitList", "--project", "PRJ", "--repository", "repo1", "--author", "carol", "--file",
                file).contains("Run completed successfully. 2 actions were successful"));
        assertTrue(out.contains("Data for branch refs/heads/by-carol\n") && out.contains(BY_CAROL));
    }

    @Test
    public void setBuildStatus() {
        // The message calls the commit a changeset. The new status then shows in the list as its
        // state followed by its key.
        assertEquals("Build status set for changeset " + BUILD_SCRIPT + " with key: K1\n", ok("--action", "setBuildStatus",
                "--commit", BUILD_SCRIPT, "--state", "INPROGRESS", "--key", "K1", "--url", "http://ci/1", "--name", "Build"));
        assertTrue(ok("--action", "getBuildStatusList", "--commit", BUILD_SCRIPT).contains("\"INPROGRESS\",\"K1\""));
    }

    @Test
    public void getBuildStatusListSelectsByName() {
        // NEWEST has two statuses in the first data. --regex on the status name keeps only the one
        // matching Unit.*, whose key is BUILD-2.
        assertTrue(ok("--action", "getBuildStatusList", "--commit", NEWEST).startsWith("2 build status entries in list\n"));
        String list = ok("--action", "getBuildStatusList", "--commit", NEWEST, "--regex", "Unit.*");
        assertTrue(list.startsWith("1 build status entries in list\n") && list.contains("BUILD-2"));
    }

    @Test
    public void invalidStateIsRefusedBeforeAnyRequest() {
        // DONE is rejected before the client tries to connect.
        assertTrue(failsBeforeAnyRequest("--action", "setBuildStatus", "--commit", NEWEST, "--state", "DONE", "--key", "K")
                .startsWith("DONE is not valid."));
    }
}
