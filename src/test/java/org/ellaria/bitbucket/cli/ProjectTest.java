/*
 * Checks creating, updating, deleting, getting and listing projects, writing lists to a file, and
 * runFromProjectList. runFromProjectList runs a file of action lines once per listed project, with
 * @project@ filled in. lineFile writes such files and is reused by the other test classes. Failing
 * runs are checked both for their message and for whether later projects are skipped without
 * --continue.
 */
package org.ellaria.bitbucket.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ProjectTest extends StubTestBase {

    /**
     * Joins the lines with newlines, writes them to a temporary UTF-8 file that is removed when
     * the JVM exits, and returns the path for --file.
     */
    static String lineFile(String... lines) throws Exception {
        File file = File.createTempFile("lines", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), String.join("\n", lines).getBytes("UTF-8"));
        return file.getPath();
    }

    @Test
    public void createProject() {
        // The lower-case key is stored in upper case, and the message gives the name and the new
        // id.
        assertTrue(ok("--action", "createProject", "--project", "new1", "--name", "New One").startsWith(
                "Project NEW1 created with name: 'New One', id: "));
        assertTrue(ok("--action", "getProject", "--project", "NEW1").contains("New One"));
    }

    @Test
    public void updateProject() {
        // Only the description is passed, yet the message repeats the project's current name.
        assertEquals("Project: OPS updated with name: 'Operations'.\n",
                ok("--action", "updateProject", "--project", "ops", "--description", "Ops team"));
        assertTrue(ok("--action", "getProject", "--project", "OPS").contains("Ops team"));
    }

    @Test
    public void deleteProject() {
        ok("--action", "createProject", "--project", "GONE");
        // The delete matches the key regardless of case, and a get afterwards reports the project
        // as not found.
        assertEquals("Project GONE deleted.\n", ok("--action", "deleteProject", "--project", "gone"));
        assertEquals("Project: GONE not found.\n", fails("--action", "getProject", "--project", "GONE"));
    }

    @Test
    public void getProjectByKeyOrName() {
        assertTrue(ok("--action", "getProject", "--project", "PRJ").startsWith("Data for project: PRJ\n"));
        assertTrue(out.contains("The first project"));
        // The name "Project One" finds the same project as the key PRJ.
        assertTrue(ok("--action", "getProject", "--project", "Project One").startsWith("Data for project: PRJ\n"));
    }

    @Test
    public void getProjectList() {
        String list = ok("--action", "getProjectList", "--regex", "PRJ|OPS");
        assertTrue(list.startsWith("2 projects in list\n"));
        // OPS is printed before PRJ, and --limit 1 cuts the two matches down to one.
        assertTrue(list.indexOf("\"OPS\"") < list.indexOf("\"PRJ\""));
        assertTrue(ok("--action", "getProjectList", "--regex", "PRJ|OPS", "--limit", "1").startsWith("1 projects in list\n"));
    }

    @Test
    public void listToFileWithAppendKeepsOneHeader() throws Exception {
        File file = File.createTempFile("projects", ".csv");
        // The file is deleted at once so that the first run creates it and writes the header.
        file.delete();
        file.deleteOnExit();
        assertTrue(ok("--action", "getProjectList", "--regex", "DOC", "--file", file.getPath()).startsWith(
                "1 projects in list written to file: "));
        ok("--action", "getProjectList", "--regex", "OPS", "--file", file.getPath(), "--append");
        String csv = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // The file has three lines: one header and one row from each run, because --append adds
        // rows without a second header.
        assertEquals(3, csv.split("\n").length);
        assertTrue(csv.startsWith("\"Key\"") && csv.contains("\"DOC\"") && csv.contains("\"OPS\""));
    }

    @Test
    public void runFromProjectList() throws Exception {
        // Comment and blank lines are skipped, so two projects give two actions rather than six.
        String file = lineFile("# a comment", "", "--action getProject --project @project@");
        assertTrue(ok("--action", "runFromProjectList", "--regex", "PRJ|OPS", "--file", file).contains(
                "Run completed successfully. 2 actions were successful"));
        assertTrue(out.contains("Data for project: OPS") && out.contains("Data for project: PRJ"));
    }

    @Test
    public void commonOptionsAreAddedToEachLine() throws Exception {
        String file = ProjectTest.lineFile("--action getProject");
        // The --common text is added to each line, and its @project@ is filled like a placeholder
        // written in the line itself.
        assertTrue(ok("--action", "runFromProjectList", "--regex", "PRJ|OPS", "--file", file, "--common", "--project @project@")
                .contains("Run completed successfully. 2 actions were successful"));
    }

    @Test
    public void keyInUseEndsInTheServersMessage() {
        // PRJ already exists in the first data, so creating it fails with the server's message
        // containing "already".
        assertTrue(fails("--action", "createProject", "--project", "PRJ").contains("PRJ"));
        assertTrue(err.contains("already"));
    }

    @Test
    public void failingLineSkipsTheNextProjectsUnlessContinue() throws Exception {
        // NOPE@projectId@ names no project, so the line fails for every project. Without
        // --continue the run stops after the first failure; with it both projects are tried,
        // giving two errors.
        String file = lineFile("--action getProject --project NOPE@projectId@");
        assertTrue(fails("--action", "runFromProjectList", "--regex", "PRJ|OPS", "--file", file).contains(
                "Run completed with 1 errors. 0 actions were successful"));
        assertTrue(fails("--action", "runFromProjectList", "--regex", "PRJ|OPS", "--file", file, "--continue").contains(
                "Run completed with 2 errors."));
    }

    @Test
    public void simulateRunsNoLine() throws Exception {
        String file = lineFile("--action deleteProject --project @project@");
        // --simulate prints each filled line without running it, so DOC can still be read
        // afterwards.
        assertTrue(ok("--action", "runFromProjectList", "--regex", "DOC", "--file", file, "--simulate").contains(
                "Simulate: --action deleteProject --project DOC"));
        ok("--action", "getProject", "--project", "DOC");
    }
}
