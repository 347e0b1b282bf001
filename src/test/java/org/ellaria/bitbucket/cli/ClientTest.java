/*
 * Covers the CrossClientHelper that BitbucketClient returns after parseParameters. The helper
 * finds a repository by name alone, with no project given. The class also checks the error for an
 * unknown action.
 */
package org.ellaria.bitbucket.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.ellaria.common.cli.CliClient;
import org.junit.Test;

public class ClientTest extends StubTestBase {

    /**
     * Only connection options are parsed here; no action is given before the helper is requested.
     */
    private CrossClientHelper crossClientHelper() throws Exception {
        BitbucketClient client = new BitbucketClient();
        client.parseParameters(new String[] { "--server", url(), "--user", "admin", "--password", "admin" });
        return client.getCrossClientHelper();
    }

    @Test
    public void crossClientFindsRepositoryByNameAcrossProjects() throws Exception {
        CrossClientHelper helper = crossClientHelper();
        // The lookup by name searches across projects. "deploy scripts" is found in OPS with id 3
        // and slug deploy, and the helper's getters read those fields from the returned object.
        Object repository = helper.getBitbucketRepository("deploy scripts");
        assertEquals(Long.valueOf(3), helper.getBitbucketRepositoryId(repository));
        assertEquals("deploy", helper.getBitbucketRepositorySlug(repository));
        assertEquals("OPS", helper.getBitbucketRepositoryProjectKey(repository));
        assertTrue(helper.getBitbucketRepositoryCloneSshUrl(repository).endsWith("/deploy.git"));
    }

    @Test
    public void crossClientMissingRepositoryIsAnError() throws Exception {
        // A missing name is raised as CliClient.RemoteRestException rather than returned as an
        // empty result. fail() catches a silent return.
        try {
            crossClientHelper().getBitbucketRepository("nothing here");
            fail();
        } catch (CliClient.RemoteRestException exception) {
            assertEquals("Repository: nothing here not found.", exception.getMessage());
        }
    }

    @Test
    public void unknownActionIsAnError() {
        assertTrue(fails("--action", "noSuchAction").contains("Unknown action: noSuchAction"));
    }
}
