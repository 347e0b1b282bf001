/*
 * Remote helper that gives its superclass the /rest/branch-utils base path and forwards error data
 * with the names errors, message and context.
 */
package org.ellaria.bitbucket.cli.helpers;

import org.ellaria.bitbucket.cli.BitbucketClient;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

public class BranchRemoteHelper extends DefaultRemoteHelper {

	public BranchRemoteHelper(BitbucketClient client) {
		super(client, "/rest/branch-utils");
	}

	@Override
	protected void setErrorMessages(String errorData) {
		setErrorMessages(errorData, "errors", "message", "context" );
	}
	
}
