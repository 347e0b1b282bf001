package org.ellaria.common.cli.helpers;

import org.ellaria.common.cli.CliClient;

/**
 * Calls that other clients make to get repository data. A client that is no Bitbucket client has
 * no repositories: looking one up is an error, and reading one gives null.
 */
public class DefaultCrossClientHelper {
    protected CliClient client;

    public DefaultCrossClientHelper(CliClient client) {
        this.client = client;
    }

    public Object getBitbucketRepository(String repositoryName) throws CliClient.ClientException, CliClient.RemoteRestException {
        // This always throws; only an override can look a repository up.
        throw new CliClient.ClientException("Repository " + repositoryName + " can only be looked up by a Bitbucket client.");
    }

    public Long getBitbucketRepositoryId(Object repository) throws CliClient.ClientException, CliClient.RemoteRestException {
        // This gives null for any argument, so callers must allow for null ids, slugs, keys and
        // URLs.
        return null;
    }

    public String getBitbucketRepositorySlug(Object repository) throws CliClient.ClientException, CliClient.RemoteRestException {
        return null;
    }

    public String getBitbucketRepositoryProjectKey(Object repository)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        return null;
    }

    public String getBitbucketRepositoryCloneSshUrl(Object repository)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        return null;
    }
}
