/*
 * Base for the command helpers. It keeps the client and sends REST requests through the client's
 * remote helper; subclasses such as BuildStatusHelper override restRequest to switch services
 * around the call.
 */
package org.ellaria.bitbucket.cli;

import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

/**
 * Helper class for Client.java containing utility functions.
 *
 */
public class Helper {
    protected BitbucketClient client;

    Helper(BitbucketClient client) {
        this.client = client;
    }

    public void restRequest(DefaultRemoteHelper.RequestType requestType, DefaultRemoteHelper.RequestContentType contentType, String request, String parameters, String outputData)
        throws CliClient.ClientException, CliClient.RemoteRestException {

        client.getRemoteHelper().restRequest(requestType, contentType, request, parameters, outputData);
    }
}
