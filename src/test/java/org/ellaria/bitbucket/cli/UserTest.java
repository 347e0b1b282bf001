/*
 * Checks adding, updating, getting and removing users, adding and removing groups and memberships,
 * and listing users and groups with limit, regex and filter. One test adds enough groups that the
 * list spans more than one page. runFromGroupList runs a file line once for each listed group.
 */
package org.ellaria.bitbucket.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserTest extends StubTestBase {

    @Test
    public void addUser() {
        assertEquals("User: dave added.\n", ok("--action", "addUser", "--userId", "dave", "--userPassword", "pw", "--userEmail",
                "dave@example.com", "--userFullName", "Dave Doe"));
        assertTrue(ok("--action", "getUser", "--userId", "dave").contains("Dave Doe"));
    }

    @Test
    public void updateUser() {
        // Only the full name is passed, but the message also shows the unchanged email and the
        // active state.
        assertEquals("User: carol updated. Full name is: Carol C. Email is: carol@example.com. User is active.\n",
                ok("--action", "updateUser", "--userId", "carol", "--userFullName", "Carol C"));
    }

    @Test
    public void getUser() {
        // The capitalised id still finds the user, and the header repeats the id as typed.
        assertTrue(ok("--action", "getUser", "--userId", "Bob").startsWith("Data for user id: Bob\n"));
        assertTrue(out.contains("Bob Baker") && out.contains("bob@example.com"));
    }

    @Test
    public void removeUser() {
        ok("--action", "addUser", "--userId", "erin", "--userPassword", "pw");
        assertEquals("User: erin removed.\n", ok("--action", "removeUser", "--userId", "erin"));
        assertEquals("User: erin not found.\n", fails("--action", "getUser", "--userId", "erin"));
    }

    @Test
    public void addGroup() {
        assertEquals("Group: qa added.\n", ok("--action", "addGroup", "--group", "qa"));
        // --filter qa finds the group just added.
        assertTrue(ok("--action", "getGroupList", "--filter", "qa").startsWith("1 groups in list\n"));
    }

    @Test
    public void listLongerThanAPageComesBackWhole() {
        // 23 new groups plus the three in the first data make 26, so the count matches only if
        // every page of the list is fetched.
        for (int i = 1; i <= 23; i++) {
            ok("--action", "addGroup", "--group", "group-" + i);
        }
        String list = ok("--action", "getGroupList");
        assertTrue(list.startsWith("26 groups in list\n"));
        assertTrue(list.contains("\"developers\"") && list.contains("\"testers\""));
    }

    @Test
    public void removeGroup() {
        ok("--action", "addGroup", "--group", "old-group");
        assertEquals("Group: old-group removed.\n", ok("--action", "removeGroup", "--group", "old-group"));
        // Removing a group that no longer exists fails.
        fails("--action", "removeGroup", "--group", "old-group");
    }

    @Test
    public void addUserToGroup() {
        assertEquals("User: admin added to group: testers.\n",
                ok("--action", "addUserToGroup", "--userId", "admin", "--group", "testers"));
        assertTrue(ok("--action", "getUserList", "--group", "testers").contains("\"admin\""));
    }

    @Test
    public void removeUserFromGroup() {
        assertEquals("User: bob removed from group: developers.\n",
                ok("--action", "removeUserFromGroup", "--userId", "bob", "--group", "developers"));
        // The second removal finds bob no longer in the group and fails.
        assertEquals("User: bob not removed from group: developers.\n",
                fails("--action", "removeUserFromGroup", "--userId", "bob", "--group", "developers"));
    }

    @Test
    public void getUserListKeepsToLimitAndRegex() {
        // --limit 2 and the regex a.* each leave two users; the regex keeps admin and alice.
        assertTrue(ok("--action", "getUserList", "--group", "stash-users", "--limit", "2").startsWith("2 users in stash-users\n"));
        String list = ok("--action", "getUserList", "--group", "stash-users", "--regex", "a.*");
        assertTrue(list.startsWith("2 users in stash-users\n"));
        assertTrue(list.contains("\"admin\"") && list.contains("\"alice\""));
    }

    @Test
    public void getGroupList() {
        String list = ok("--action", "getGroupList", "--regex", "dev.*|test.*");
        assertTrue(list.startsWith("2 groups in list\n"));
        // developers is printed before testers.
        assertTrue(list.indexOf("developers") < list.indexOf("testers"));
    }

    @Test
    public void runFromGroupList() throws Exception {
        String file = ProjectTest.lineFile("--action getUserList --group @group@");
        // @group@ takes each matching group name, so the line runs once for stash-users and once
        // for testers.
        assertTrue(ok("--action", "runFromGroupList", "--regex", "stash-users|testers", "--file", file).contains(
                "Run completed successfully. 2 actions were successful"));
        assertTrue(out.contains("users in stash-users") && out.contains("users in testers"));
    }
}
