/*
 * Enables, disables, reads and reconfigures repository hooks. Each command resolves the
 * repository, then finds the hook with getRemoteHook. That method tries a direct GET when the
 * given text looks like a hook key, and otherwise, or when that GET yields nothing, scans the
 * paged hook list for a name or key match. The found hook's key then builds the enable or settings
 * request.
 */
package org.ellaria.bitbucket.cli;

import java.net.HttpURLConnection;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.ellaria.bitbucket.cli.objects.RemoteHook;
import org.ellaria.bitbucket.cli.objects.RemoteRepository;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;

/**
 * Helper class for Client.java for repository hook commands.
 *
 */
public class HookHelper extends Helper {

    public HookHelper(BitbucketClient client) {
        super(client);
    }

    public String enableOrDisableHook(String project, String repo, String hook, boolean enable)
        throws CliClient.ClientException, CliClient.RemoteRestException {

        RemoteRepository remoteRepo = client.getRepositoryHelper().getRemoteRepository(project, repo, true);
        RemoteHook remoteHook = getRemoteHook(remoteRepo, hook, true);

        // Enabling sends PUT and disabling sends DELETE to the same enable endpoint, both with no
        // body.
        DefaultRemoteHelper.RequestType requestType = enable ? DefaultRemoteHelper.RequestType.PUT : DefaultRemoteHelper.RequestType.DELETE;
        client.getRemoteHelper().restRequest(requestType, DefaultRemoteHelper.RequestContentType.JSON, client.getRemoteHelper().getStandardRequest(
                RemoteHook.getRequestEnable(remoteRepo, remoteHook.getKey())), "", null);

        return hook + " hook " + (enable ? "enabled." : "disabled.");
    }

    public String updateHook(String project, String repo, String hook, String rawConfig)
        throws CliClient.ClientException, CliClient.RemoteRestException {

        try {
            // Parsing only checks the text: a malformed config fails with a parameter error before
            // any remote call. The raw string, not the parsed form, is what gets sent later.
            new JSONParser().parse(rawConfig);
        } catch (ParseException exception) { 
            throw new CliClient.ParameterClientException("Invalid config parameter. It must be a valid JSON representation of the configuration. Exception: " + exception.toString());
        }

        RemoteRepository remoteRepo = client.getRepositoryHelper().getRemoteRepository(project, repo, true);
        RemoteHook remoteHook = getRemoteHook(remoteRepo, hook, true);

        try {
            client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.PUT, DefaultRemoteHelper.RequestContentType.JSON, client.getRemoteHelper().getStandardRequest(
                    RemoteHook.getRequestConfig(remoteRepo, remoteHook.getKey())), "", rawConfig);
        }
        catch (CliClient.RemoteResourceNotFoundException exception)  {
            // When the PUT reports not found, the hook is looked up by listing, which throws if no
            // hook matches, and the PUT is sent again with the listed hook's key.
            remoteHook = getRemoteHookLookup(remoteRepo, hook, true);
            client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.PUT, DefaultRemoteHelper.RequestContentType.JSON, client.getRemoteHelper().getStandardRequest(
                    RemoteHook.getRequestConfig(remoteRepo, remoteHook.getKey())), "", rawConfig);
        }

        return hook + " hook updated.";
    }

    public JSONObject getHookConfig(RemoteRepository remoteRepo, RemoteHook remoteHook)
        throws CliClient.ClientException, CliClient.RemoteRestException {

        // The hook's settings come from its config endpoint, and the result is the response JSON
        // left on the shared remote helper.
        client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON, client.getRemoteHelper().getStandardRequest(
                RemoteHook.getRequestConfig(remoteRepo, remoteHook.getKey())), "", null);

        return client.getRemoteHelper().getResponseJson();
    }

    public String getHook (String project, String repo, String hook, String outputFileEncoding)
        throws CliClient.ClientException, CliClient.RemoteRestException {

        RemoteRepository remoteRepo = client.getRepositoryHelper().getRemoteRepository(project, repo, true);
        RemoteHook remoteHook = getRemoteHook(remoteRepo, hook, true);
        // The configuration comes from a separate request and is attached before the output is
        // formatted.
        remoteHook.setConfiguration(getHookConfig(remoteRepo, remoteHook));
        String message = "Data for hook: " + hook;

        return client.standardFinishNew(message, remoteHook.getFormattedOutput());
    }

    public RemoteHook getRemoteHook(RemoteRepository repo, String hook, boolean required)
        throws CliClient.RemoteRestException, CliClient.ClientException {

        RemoteHook remoteHook = null;
        // a hook key (no spaces, contains ':' and '.') can be requested directly
        if (!hook.contains(" ") && hook.contains(":") && hook.contains(".")) {
            // Example: a key such as "a.b:c" gets a direct GET, while a name containing spaces
            // goes straight to the listing lookup.
            try {
                // Error printing is off during the probe so a miss prints nothing; the finally
                // turns it back on whatever happens.
                client.getRemoteHelper().setShouldPrintErrorMessages(false);
                client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON,
                        client.getRemoteHelper().getStandardRequest(
                        RemoteHook.getRequest(repo, CliUtils.encode(hook))), "", null);
                remoteHook = new RemoteHook(repo.getProject(), repo.getSlug(), client.getRemoteHelper().getResponseJson());
            }
            catch (CliClient.RemoteResourceNotFoundException exception) {
            }
            catch (CliClient.RemoteRestException exception) {
                // A not-found result is dropped silently. Other REST failures print their messages
                // unless the status was 500. After either caught failure, the listing lookup is
                // tried next.
                if (client.getRemoteHelper().getResponseCode() != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    client.getRemoteHelper().printErrorMessages(required);
                }
            }
            finally {
                client.getRemoteHelper().setShouldPrintErrorMessages(true);
            }
        }

        if (remoteHook == null) {
            // The listing lookup gets the required flag, so it throws itself when a required hook
            // is not found.
            remoteHook = getRemoteHookLookup(repo, hook, required);
        }

        if (required && remoteHook == null) {
            throw new CliClient.RemoteRestException(hook + " hook not found.");
        }

        return remoteHook;
    }

    public RemoteHook getRemoteHookLookup(RemoteRepository repo, String hook, boolean required)
        throws CliClient.RemoteRestException, CliClient.ClientException {

        RemoteHook foundHook = null;
        // The handler gets the client rather than a helper, so the hook list comes from the
        // default REST service.
        PagedRequestHandler handler = new PagedRequestHandler(client, RemoteHook.getRequestBase(repo), null);
        boolean loop = true;
        // loop stops paging once a match is found, because the inner break leaves only the for
        // loop.
        while (handler.hasNext() && loop) {
            JSONObject json = handler.getNext();

            JSONArray jsonHooks = (JSONArray) json.get("values");
            for (Object value : jsonHooks) {
                JSONObject jsonObject = (JSONObject) value;

                JSONObject details = JsonUtils.getJson(JsonUtils.getString(jsonObject, "details"));
                // Name or key must equal the given text ignoring case, and the first match in list
                // order wins.
                if (JsonUtils.getString(details, "name").equalsIgnoreCase(hook) || JsonUtils.getString(details, "key").equalsIgnoreCase(hook)) {
                    foundHook = new RemoteHook(repo.getProject(), repo.getSlug(), jsonObject);
                    loop = false;
                    break;
                }
            }
        }

        if (required && foundHook == null) {
            throw new CliClient.RemoteRestException(hook + " hook not found.");
        }

        return foundHook;
    }
}
