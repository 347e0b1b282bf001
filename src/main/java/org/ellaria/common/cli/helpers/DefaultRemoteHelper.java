/*
 * Sends one REST request at a time and keeps its outcome in fields that later calls read.
 * restRequest joins the client's server option, the current service path and the request, adds
 * basic authentication and an optional JSON body, then stores the status in responseCode and the
 * body in responseData. getResponseJson and printErrorMessages read those fields, so they describe
 * only the last request. setService changes the path for the following requests until
 * resetService. On an error status, setErrorMessages, which subclasses may override, gathers the
 * messages before the exception is thrown.
 */
package org.ellaria.common.cli.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.RestRequestTypes;

/**
 * The HTTP client of the REST requests: a URL is server + service + request + query, sent with
 * basic authentication from --user and --password. A 404 throws RemoteResourceNotFoundException,
 * any other error status RemoteRestException with the server's messages.
 */
public class DefaultRemoteHelper implements RestRequestTypes {
    public static final String DEFAULT_SERVICE = "/rest/api";

    protected CliClient client;
    protected String defaultService;
    /**
     * Starts as defaultService and goes between the server and the request in every URL built.
     */
    protected String service;
    /**
     * These hold only the last request's outcome; each restRequest overwrites them, and a
     * connection failure can leave values from an earlier request.
     */
    protected int responseCode;
    protected String responseData;
    protected List<String> errorMessages = new ArrayList<String>();
    /**
     * When false, restRequest skips printing even in verbose mode; the messages are still carried
     * by the thrown exception.
     */
    protected boolean shouldPrintErrorMessages = true;

    public DefaultRemoteHelper(CliClient client) {
        this(client, DEFAULT_SERVICE);
    }

    public DefaultRemoteHelper(CliClient client, String defaultService) {
        this.client = client;
        this.defaultService = defaultService;
        this.service = defaultService;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void resetService() {
        this.service = defaultService;
    }

    public String getStandardRequest(String request) {
        return getStandardRequest(request, null);
    }

    /**
     * The request with its API version: "/" + (apiOverride, else "latest") + request.
     */
    public String getStandardRequest(String request, String apiOverride) {
        // With request "/projects" and no override this gives "/latest/projects"; with override
        // "1.0" it gives "/1.0/projects".
        return "/" + (StringUtils.isBlank(apiOverride) ? "latest" : apiOverride) + request;
    }

    public void restRequest(RequestType type, RequestContentType contentType, String request, Map<String, String> parameters,
            String data) throws CliClient.ClientException, CliClient.RemoteRestException {
        StringBuilder query = new StringBuilder();
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                // Keys and values are URL encoded, and a null value becomes empty because encode
                // maps null to ""; a map {limit=25, start=0} gives "limit=25&start=0" in the map's
                // iteration order.
                query.append(query.length() > 0 ? "&" : "").append(CliUtils.encode(entry.getKey())).append('=')
                        .append(CliUtils.encode(entry.getValue()));
            }
        }
        restRequest(type, contentType, request, query.toString(), data);
    }

    public void restRequest(RequestType type, RequestContentType contentType, String request, String parameters, String data)
            throws CliClient.ClientException, CliClient.RemoteRestException {
        // A trailing slash is removed because service starts with "/", so joining them gives no
        // double slash; a server of "/" alone becomes empty and is refused below.
        String server = StringUtils.removeEnd(client.getString("server"), "/");
        if (server.equals("")) {
            throw new CliClient.ParameterClientException("A server is required: use --server.");
        }
        String credentials = client.getString("user") + ":" + client.getString("password");
        String url = server + service + request;
        if (StringUtils.isNotBlank(parameters)) {
            // A request that already holds a query gets the parameters after "&": server s,
            // service "/rest/api", request "/latest/x?a=1" and parameters "b=2" give
            // "s/rest/api/latest/x?a=1&b=2".
            url += (request.contains("?") ? "&" : "?") + parameters;
        }
        if (client.getDebug()) {
            client.getOut().println(type + " " + url + (data == null ? "" : " " + data));
        }
        // Cleared before sending so that messages of an earlier error never mix with this one.
        errorMessages.clear();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(type.name());
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            connection.setRequestProperty("Accept", "application/json");
            if (data != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = connection.getOutputStream();
                out.write(data.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            responseCode = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, since getInputStream
            // throws for them; read gives "" when there is no error stream.
            responseData = read(responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream());
        } catch (IOException exception) {
            // Any I/O failure becomes a ClientException, not a RemoteRestException, which keeps a
            // failed connection apart from an error the server answered.
            throw new CliClient.ClientException("Unable to connect to " + url + ": " + exception.toString());
        }
        if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            setErrorMessages(responseData);
            if (errorMessages.isEmpty()) {
                // Reached when setErrorMessages found nothing, for example with an empty body, so
                // the thrown exception always carries at least one line.
                errorMessages.add("Server answered " + responseCode + " for " + type + " " + url);
            }
            if (shouldPrintErrorMessages && client.getVerbose()) {
                printErrorMessages(true);
            }
            String message = StringUtils.join(errorMessages, "\n");
            // A 404 gets its own exception type so callers can treat a missing resource apart from
            // other errors.
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new CliClient.RemoteResourceNotFoundException(message);
            }
            throw new CliClient.RemoteRestException(message);
        }
    }

    protected String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Bytes are gathered first and decoded once as UTF-8, so a multi-byte character split
        // across two buffers still decodes whole.
        for (int count; (count = in.read(buffer)) > 0;) {
            out.write(buffer, 0, count);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The JSON object of the last response; an empty response gives an empty object.
     */
    public JSONObject getResponseJson() throws CliClient.ClientException {
        if (StringUtils.isBlank(responseData)) {
            return new JSONObject();
        }
        try {
            Object json = new JSONParser().parse(responseData);
            if (json instanceof JSONObject) {
                return (JSONObject) json;
            }
        } catch (ParseException exception) {
            // reported below
        }
        // Both a parse failure and valid JSON that is no object, such as an array, end here with
        // the raw data in the message.
        throw new CliClient.ClientException("Response is not a JSON object: " + responseData);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setShouldPrintErrorMessages(boolean shouldPrintErrorMessages) {
        this.shouldPrintErrorMessages = shouldPrintErrorMessages;
    }

    /**
     * Prints the messages of the last error, to standard error when isError, else to the output.
     */
    public void printErrorMessages(boolean isError) {
        PrintStream out = isError ? System.err : client.getOut();
        for (String message : errorMessages) {
            out.println(message);
        }
    }

    /**
     * Takes the messages of an error response; subclasses read the server's error JSON.
     */
    protected void setErrorMessages(String errorData) {
        // A blank body adds nothing, which lets restRequest fall back to its generic status line.
        if (StringUtils.isNotBlank(errorData)) {
            errorMessages.add(errorData);
        }
    }

    /**
     * Takes one message from each entry of the array under arrayKey, with its context before it
     * when it has one; data that is no such JSON is taken as it is.
     */
    protected void setErrorMessages(String errorData, String arrayKey, String messageKey, String contextKey) {
        JSONObject json = null;
        try {
            json = JsonUtils.getJson(errorData);
        } catch (IllegalArgumentException exception) {
            // not JSON
        }
        // The raw body is kept when it is not a JSON object or arrayKey holds no array; text that
        // fails to parse is caught above and falls back the same way.
        if (json == null || !(json.get(arrayKey) instanceof JSONArray)) {
            setErrorMessages(errorData);
            return;
        }
        for (Object entry : (JSONArray) json.get(arrayKey)) {
            if (entry instanceof JSONObject) {
                String context = JsonUtils.getString((JSONObject) entry, contextKey);
                // Entries that are no objects are skipped; with context "name" and message "is
                // required" the line is "name: is required", and a missing message key puts "null"
                // into the text.
                errorMessages.add((context == null ? "" : context + ": ") + JsonUtils.getString((JSONObject) entry, messageKey));
            }
        }
    }
}
