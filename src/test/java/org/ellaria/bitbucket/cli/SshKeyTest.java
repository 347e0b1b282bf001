/*
 * Checks adding SSH keys and listing and removing them by id, by label, or all of a user's keys at
 * once. addKey writes a one-line key file whose text depends on the label, and it returns the new
 * key's id taken from the message.
 */
package org.ellaria.bitbucket.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SshKeyTest extends StubTestBase {

    private String addKey(String user, String label) throws Exception {
        // The label's hashCode is added to the key text, so different labels give different keys,
        // and the label ends the line, where the list later shows it.
        String file = ProjectTest.lineFile("ssh-rsa AAAAB3NzaC1yc2EAAAADAQABAAABAQC" + label.hashCode() + " " + label);
        assertTrue(ok("--action", "addSshKey", "--userId", user, "--file", file).startsWith("Key added for user " + user + " with id: "));
        // Everything through the last space is removed, leaving the id that ends the message.
        return out.trim().replaceAll(".* ", "");
    }

    @Test
    public void addSshKey() throws Exception {
        addKey("carol", "carol@home");
        assertTrue(ok("--action", "getSshKeyList", "--userId", "carol").contains("\"carol@home\""));
    }

    @Test
    public void removeSshKeyById() throws Exception {
        String id = addKey("carol", "carol@work");
        assertEquals("SSH key with id " + id + " removed.\n", ok("--action", "removeSshKey", "--id", id));
        // A second removal of the same id fails.
        fails("--action", "removeSshKey", "--id", id);
    }

    @Test
    public void removeSshKeyByLabel() throws Exception {
        addKey("admin", "admin@box");
        assertEquals("SSH key with label admin@box removed for admin.\n",
                ok("--action", "removeSshKey", "--userId", "admin", "--label", "admin@box"));
        // Once removed, the label is no longer found for that user.
        assertEquals("SSH key: admin@box not found for admin.\n",
                fails("--action", "removeSshKey", "--userId", "admin", "--label", "admin@box"));
    }

    @Test
    public void removeSshKeys() {
        // All of bob's keys are removed at once, which leaves an empty list.
        assertEquals("SSH keys removed for user bob.\n", ok("--action", "removeSshKeys", "--userId", "bob"));
        assertEquals("0 SSH keys in list\n", ok("--action", "getSshKeyList", "--userId", "bob"));
    }

    @Test
    public void getSshKeyListSelectsByLabel() {
        String list = ok("--action", "getSshKeyList", "--userId", "alice", "--regex", "alice@lap.*");
        assertTrue(list.startsWith("1 SSH keys in list\n") && list.contains("alice@laptop"));
    }
}
