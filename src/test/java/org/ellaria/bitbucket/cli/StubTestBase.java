package org.ellaria.bitbucket.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ellaria.bitbucket.stub.StubServer;
import org.junit.After;
import org.junit.Before;

/**
 * Runs actions through BitbucketClient, as a user runs them, against the stand-in started
 * in-process with its first data for each test.
 */
public abstract class StubTestBase {
    /**
     * A new server on a free port (port 0), loaded with its first data, is started for each test,
     * so changes made in one test never reach another.
     */
    protected StubServer server;
    /**
     * out and err are overwritten by every run; read them right after the run they belong to.
     */
    protected String out;
    protected String err;

    /**
     * The server version that the stand-in reports.
     */
    protected String version() {
        // Subclasses override this to test jobs that depend on the server version.
        return "5.16.0";
    }

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0, version());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String url() {
        return "http://localhost:" + server.getPort();
    }

    /**
     * Runs the action as admin and keeps what it printed; answers the exit code.
     */
    protected int run(String... args) {
        return runOn(url(), "admin", args);
    }

    /**
     * Runs the action as the user, whose password is its name.
     */
    protected int runOn(String serverUrl, String user, String... args) {
        // The password is the user name, so any user in the first data can log in this way.
        List<String> all = new ArrayList<String>(Arrays.asList("--server", serverUrl, "--user", user, "--password", user));
        all.addAll(Arrays.asList(args));
        // The client prints to System.out and System.err, so both are redirected while it runs.
        // The finally block restores them and keeps the captured text even when doWork throws.
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        // Autoflush makes sure every printed line is in the buffers when they are read.
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            return new BitbucketClient().doWork(all.toArray(new String[all.size()]));
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            out = outBytes.toString();
            err = errBytes.toString();
        }
    }

    /**
     * Runs an action that must succeed; answers what it printed.
     */
    protected String ok(String... args) {
        // The message carries err, so a failed assertion shows what the client reported.
        assertEquals("error: " + err, 0, run(args));
        return out;
    }

    /**
     * Runs an action that must fail; answers its error output.
     */
    protected String fails(String... args) {
        assertNotEquals("output: " + out, 0, run(args));
        return err;
    }

    /**
     * Runs an action against a port where no server listens: it must fail before any request.
     */
    protected String failsBeforeAnyRequest(String... args) {
        // Port 1 has no listener. The lack of "Unable to connect" shows the failure came before
        // any connection was tried.
        assertNotEquals("output: " + out, 0, runOn("http://localhost:1", "admin", args));
        assertFalse(err, err.contains("Unable to connect"));
        return err;
    }
}
