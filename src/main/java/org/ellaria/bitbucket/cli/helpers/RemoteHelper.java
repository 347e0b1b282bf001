/*
 * Remote helper built on the one-argument superclass constructor, forwarding error data with the
 * names errors, message and context.
 */
package org.ellaria.bitbucket.cli.helpers;

import org.ellaria.bitbucket.cli.BitbucketClient;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

public class RemoteHelper extends DefaultRemoteHelper {

	public RemoteHelper(BitbucketClient client) {
		super(client);
	}

	@Override
	protected void setErrorMessages(String errorData) {
		setErrorMessages(errorData, "errors", "message", "context" );
	}
}
