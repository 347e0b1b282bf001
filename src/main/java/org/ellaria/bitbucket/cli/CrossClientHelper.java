/*
 * Answers cross-client repository questions for this CLI. When the running client is a
 * BitbucketClient, a repository is looked up by name through the repository helper, and its id,
 * slug, project key and SSH clone URL are read straight from the RemoteRepository. In every other
 * case, including an object that is not a RemoteRepository, each method returns what the
 * superclass gives.
 */
package org.ellaria.bitbucket.cli;

import org.ellaria.bitbucket.cli.objects.RemoteRepository;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.helpers.DefaultCrossClientHelper;

public class CrossClientHelper extends DefaultCrossClientHelper {

    public CrossClientHelper(BitbucketClient client) {
        super(client);
    }

    @Override
    public Object getBitbucketRepository(String repositoryName) 
        throws CliClient.ClientException, CliClient.RemoteRestException {

        Object result = null;
        if (client instanceof BitbucketClient) {
            // "@all" is passed as the project argument in place of a specific project key, and the
            // lookup is required.
            result = ((BitbucketClient) client).getRepositoryHelper().getRemoteRepository("@all", repositoryName, true);
        }
        else {
            result = super.getBitbucketRepository(repositoryName);
        }

        return result;
    }

    @Override
    public Long getBitbucketRepositoryId(Object repository) 
        throws CliClient.ClientException, CliClient.RemoteRestException {

        Long result = null;
        // Both checks guard the cast below: it is made only for a RemoteRepository while this
        // CLI's client is running. The same pair is used by each accessor that follows.
        if (client instanceof BitbucketClient && repository instanceof RemoteRepository) {
            result = ((RemoteRepository) repository).getId();
        }
        else {
            result = super.getBitbucketRepositoryId(null);
        }

        return result;
    }

    @Override
    public String getBitbucketRepositorySlug(Object repository) 
        throws CliClient.ClientException, CliClient.RemoteRestException {

        String result = null;
        if (client instanceof BitbucketClient && repository instanceof RemoteRepository) {
            result = ((RemoteRepository) repository).getSlug();
        }
        else {
            result = super.getBitbucketRepositorySlug(null);
        }

        return result;
    }

    @Override
    public String getBitbucketRepositoryProjectKey(Object repository) 
        throws CliClient.ClientException, CliClient.RemoteRestException {

        String result = null;
        if (client instanceof BitbucketClient && repository instanceof RemoteRepository) {
            result = ((RemoteRepository) repository).getProject();
        }
        else {
            result = super.getBitbucketRepositoryProjectKey(null);
        }

        return result;
    }

    @Override
    public String getBitbucketRepositoryCloneSshUrl(Object repository) 
        throws CliClient.ClientException, CliClient.RemoteRestException {

        String result = null;
        if (client instanceof BitbucketClient && repository instanceof RemoteRepository) {
            result = ((RemoteRepository) repository).getCloneSshUrl();
        }
        else {
            result = super.getBitbucketRepositoryCloneSshUrl(null);
        }

        return result;
    }

}
