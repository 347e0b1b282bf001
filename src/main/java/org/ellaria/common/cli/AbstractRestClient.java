/*
 * Passes client-level service, request and response calls through to the helper a subclass returns
 * from getRemoteHelper, and checks the server's version against a minimum. On the first
 * validateRelease call the version is fetched from /application-properties and kept in
 * serverVersion. Once it is set, later calls skip the request.
 */
package org.ellaria.common.cli;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

/**
 * A client of a REST server. Its client-level calls pass through to its remote helper.
 */
public abstract class AbstractRestClient extends AbstractRemoteClient implements RestRequestTypes {

    /**
     * The server's version, read once from /application-properties.
     */
    protected String serverVersion;

    /**
     * Every delegating method calls this anew, so the service choice and the last response live in
     * whichever helper it returns.
     */
    public abstract DefaultRemoteHelper getRemoteHelper();

    public void setService(String service) {
        getRemoteHelper().setService(service);
    }

    /**
     * Back to the default service.
     */
    public void setService() {
        getRemoteHelper().resetService();
    }

    public String getStandardRequest(String request, String apiOverride) {
        return getRemoteHelper().getStandardRequest(request, apiOverride);
    }

    public JSONObject getResponseJson() throws ClientException {
        return getRemoteHelper().getResponseJson();
    }

    public int getResponseCode() {
        return getRemoteHelper().getResponseCode();
    }

    public void setShouldPrintErrorMessages(boolean shouldPrintErrorMessages) {
        getRemoteHelper().setShouldPrintErrorMessages(shouldPrintErrorMessages);
    }

    public void printErrorMessages(boolean isError) {
        getRemoteHelper().printErrorMessages(isError);
    }

    /**
     * True when the server's version is the minimum or later. Otherwise false, or with
     * throwException a ClientException with the message.
     */
    public boolean validateRelease(String minimum, boolean throwException, String message)
            throws ClientException, RemoteRestException {
        if (serverVersion == null) {
            getRemoteHelper().restRequest(RequestType.GET, RequestContentType.JSON,
                    getRemoteHelper().getStandardRequest("/application-properties"), "", null);
            serverVersion = JsonUtils.getString(getRemoteHelper().getResponseJson(), "version");
        }
        String[] version = serverVersion.split("\\.");
        String[] required = minimum.split("\\.");
        int compare = 0;
        // Parts are compared numerically from the left until one differs, with a missing part
        // counting as 0. Server 7.21.3 against minimum 7.6 stops at 21 versus 6 and passes, and
        // 1.0 against 1 ends equal and passes.
        for (int i = 0; compare == 0 && i < Math.max(version.length, required.length); i++) {
            compare = Long.compare(i < version.length ? CliUtils.getLong(version[i], 0) : 0,
                    i < required.length ? CliUtils.getLong(required[i], 0) : 0);
        }
        // An exception is raised only for an older server when throwException is set; a given
        // message is used in place of the built one.
        if (compare < 0 && throwException) {
            throw new ClientException(message != null ? message
                    : "Server version " + serverVersion + " is before the required version " + minimum + ".");
        }
        return compare >= 0;
    }
}
