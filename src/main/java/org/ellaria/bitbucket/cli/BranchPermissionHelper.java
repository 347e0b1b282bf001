package org.ellaria.bitbucket.cli;

import java.net.HttpURLConnection;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.ellaria.bitbucket.cli.objects.RemoteBranchPermission;
import org.ellaria.bitbucket.cli.objects.RemoteRepository;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;

/**
 * 
 * BranchPermissionHelper is used for granting, revoking, and listing branch
 * permissions.
 */
public class BranchPermissionHelper extends Helper
{

  public static final String DEFAULT_SERVICE = "/rest/branch-permissions";

  /**
   * API version handed to getStandardRequest and to every paged handler, so all branch-permission
   * requests built here use the same override.
   */
  static final String apiOverride = "1.0";

  /**
   * @param client Bitbucket client
   */
  public BranchPermissionHelper(BitbucketClient client)
  {
    super(client);
  }

  /**
   * {@inheritDoc}
   *
   *@see org.ellaria.bitbucket.cli.Helper#restRequest(org.ellaria.common.cli.
   *AbstractRestClient.RequestType,
   *AbstractRestClient.RequestContentType, java.lang.String, java.lang.String,
   *java.lang.String)
   */
  @Override
  public void restRequest(AbstractRestClient.RequestType type,
                          AbstractRestClient.RequestContentType contentType,
                          String request,
                          String parameters,
                          String postData) throws CliClient.ClientException,
                                                  AbstractRemoteClient.RemoteRestException
  {
    try {
      // Switch to the branch-permission service only for this call. The finally block restores the
      // client's default service even when the request throws, so later requests from other
      // helpers are not sent here.
      client.setService(DEFAULT_SERVICE);
      super.restRequest(type,
                        contentType,
                        request,
                        parameters,
                        postData);
    }
    finally {
      client.setService();
    }

  }

  /**
   * Grants branch permissions to an existing branch
   *
   * @param project Project
   * @param repository Repository
   * @param id Branch permission id (null to search for the branch)
   * @param branch Branch name or pattern
   * @param type Permission type (BRANCH or PATTERN)
   * @param groups Comma separated list of groups
   * @param users Comma separated list of users
   * @param shouldReplace Replace permissions (only works when id is null)
   *
   * @return Success message
   * @throws RemoteException Error processing the request
   * @throws ClientException Error on the client side
   * @throws RemoteRestException Error on the server side
   */
  public String grantPermissions(String project,
                                 String repository,
                                 String id,
                                 String branch,
                                 String type,
                                 String groups,
                                 String users,
                                 boolean shouldReplace) throws RemoteException,
                                                               CliClient.ClientException,
                                                               AbstractRemoteClient.RemoteRestException
  {
    return grantPermissions(client.getRepositoryHelper().getRemoteRepository(project,
                                                                             repository,
                                                                             true),
                            id,
                            branch,
                            type,
                            groups,
                            users,
                            shouldReplace);
  }

  /**
   * Grants branch permissions to an existing branch
   *
   * @param remoteRepository Remote repository
   * @param id Branch permission id (null to search for the branch)
   * @param branch Branch name or pattern
   * @param type Permission type (BRANCH or PATTERN)
   * @param groups Comma separated list of groups
   * @param users Comma separated list of users
   * @param shouldReplace Replace permissions (only works when id is null)
   *
   * @return Success message
   * @throws RemoteException Error processing the request
   * @throws ClientException Error on the client side
   * @throws RemoteRestException Error on the server side
   */
  public String grantPermissions(RemoteRepository remoteRepository,
                                 String id,
                                 String branch,
                                 String type,
                                 String groups,
                                 String users,
                                 boolean shouldReplace) throws RemoteException,
                                                               CliClient.ClientException,
                                                               AbstractRemoteClient.RemoteRestException
  {
    // Check the server version. Branch permissions are only supported before
    // 4.0.
    boolean legacy = !client.validateRelease("4.0",
                                             false,
                                             null);
    // Only servers older than 4.0 are handled. Newer servers fail here before the repository is
    // touched by any branch-permission request.
    if (!legacy) {
      throw new CliClient.ClientException("Not currently supported. See SCLI-72.");
    }

    // An empty id is treated like null. Both mean create by POST to the collection, not update by
    // PUT to a single id.
    boolean byId = id != null && !id.equals("");

    // Set default permission as BRANCH
    if (type.equals("")) {
      type = RemoteBranchPermission.TYPE.BRANCH.toString();
    }
    else {
      // Validate that the permissions are valid
      RemoteBranchPermission.validate(type.toUpperCase());
    }

    boolean isPattern = type.equalsIgnoreCase(RemoteBranchPermission.TYPE.PATTERN.toString());

    JSONObject json = new JSONObject();
    if (byId) {
      // Add in the id if there is one
      json.put("id",
               id);
    }

    // Legacy servers take the permission kind under "type"; the other body uses "matcherType".
    // Users and groups are sent as lists parsed from the comma separated input.
    if (legacy) {
      json.put("type",
               type.toUpperCase());
      json.put("value",
               branch);
      json.put("users",
               CsvUtilities.csvDataAsList(users,
                                          ",",
                                          '\'',
                                          '\n'));
      json.put("groups",
               CsvUtilities.csvDataAsList(groups,
                                          ",",
                                          '\'',
                                          '\n'));
    }
    else {
      json.put("matcherType",
               type.toUpperCase());
      json.put("value",
               branch);
      json.put("users",
               CsvUtilities.csvDataAsList(users,
                                          ",",
                                          '\'',
                                          '\n'));
      json.put("groups",
               CsvUtilities.csvDataAsList(groups,
                                          ",",
                                          '\'',
                                          '\n'));
    }

    // With an id the request addresses that one permission (base path plus "/" plus id). Without
    // one it addresses the collection, where POST creates a new entry.
    String request = byId ? RemoteBranchPermission.getRequest(remoteRepository,
                                                              legacy,
                                                              id)
                         : RemoteBranchPermission.getRequestBase(remoteRepository,
                                                                 legacy);
    try {
      // Automatic error printing is off during the request so that a 409 handled by the replace
      // path prints nothing. The finally block turns it back on on every exit, including after the
      // nested retry.
      client.setShouldPrintErrorMessages(false);
      restRequest(byId ? AbstractRestClient.RequestType.PUT : AbstractRestClient.RequestType.POST,
                  AbstractRestClient.RequestContentType.JSON,
                  client.getStandardRequest(request,
                                            apiOverride),
                  "",
                  json.toString());
      // If this was an add, then get the id so it can be printed out
      if (!byId) {
        // Only a create needs the new id read back from the response; an update already has it.
        id = CliUtils.getString(client.getResponseJson(),
                                "id");
      }
    }
    catch (AbstractRemoteClient.RemoteRestException exception) {
      // Check if the response code specifies shouldReplace and if this wasn't
      // already a modify by id - 409 Conflict - branch already exists. Use
      // getBranchPermissionLookup to retrieve the id for the branch and then
      // do the modify call. Note that we want to turn off printing the error
      // messages before we go into this branch and then turn them back on in
      // finally so we avoid printing the error when in this sub-branch.
      if (!byId && shouldReplace && client.getResponseCode() == HttpURLConnection.HTTP_CONFLICT) {
        // A 409 on create means a permission already exists for this value. When replacing is
        // requested, look it up by value without throwing, then update it.
        RemoteBranchPermission remoteBranchPermission = getBranchPermissionLookup(remoteRepository,
                                                                                  branch,
                                                                                  false);
        // No matching permission was found, so the original conflict is rethrown unchanged.
        if (remoteBranchPermission == null) {
          throw exception;
        }

        // Retry as an update of the existing id with shouldReplace false, so the retry is a PUT
        // and cannot fall back into this 409 replace path a second time.
        return grantPermissions(remoteRepository,
                                Long.toString(remoteBranchPermission.getId()),
                                branch,
                                type,
                                groups,
                                users,
                                false);
      }
      // Errors not absorbed by the replace path are printed here before rethrowing, because
      // automatic printing is still off at this point.
      client.printErrorMessages(true);
      throw exception;
    }
    finally {
      client.setShouldPrintErrorMessages(true);
    }

    // Print out the relevant success message
    return "Branch permissions granted for branch " + (isPattern ? "pattern "
        : "") + branch + ". Permission id: " + CliUtils.getLong(client.getResponseJson(),
                                                                "id") + (byId ? " was updated."
                                                                    : " was created.");
  }

  /**
   * Revokes branch permissions to an existing branch
   *
   * @param project Project
   * @param repository Repository
   * @param id Branch permission id (null to search for the branch)
   * @param branch Branch name or pattern
   *
   * @return Success message
   *
   * @throws RemoteException Error processing the request
   * @throws ClientException Error on the client side
   * @throws RemoteRestException Error on the server side
   */
  public String revokePermissions(String project,
                                  String repository,
                                  String id,
                                  String branch) throws RemoteException,
                                                        CliClient.ClientException,
                                                        AbstractRemoteClient.RemoteRestException
  {
    // Check the server version. Branch permissions are only supported before
    // 4.0.
    boolean legacy = !client.validateRelease("4.0",
                                             false,
                                             null);
    // Same pre-4.0 gate as granting, checked before the repository is resolved.
    if (!legacy) {
      throw new CliClient.ClientException("Not currently supported. See SCLI-72.");
    }

    RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project,
                                                                                         repository,
                                                                                         true);
    // An empty id, like null, means the permission is found by branch value instead.
    boolean byId = id != null && !id.equals("");
    if (!byId) {
      // With throwException true the lookup never returns null, so id is always set before the
      // DELETE below.
      RemoteBranchPermission remoteBranchPermission = getBranchPermissionLookup(remoteRepository,
                                                                               branch,
                                                                               true);
      // Since this wasn't a modify by id, save off the id so that we can
      // report to the user what branch permission was passed to the server
      id = Long.toString(remoteBranchPermission.getId());
    }

    // DELETE carries no body; the id in the path selects what is removed.
    restRequest(AbstractRestClient.RequestType.DELETE,
                AbstractRestClient.RequestContentType.JSON,
                client.getStandardRequest(RemoteBranchPermission.getRequest(remoteRepository,
                                                                            legacy,
                                                                            id),
                                          apiOverride),
                "",
                null);

    // With branch main and id 7 found by lookup, this reads "Branch permissions revoked for branch
    // main, id 7."; given id 7 directly, it reads "Branch permissions revoked for id 7."
    return "Branch permissions revoked for " + (byId ? "" : "branch " + branch
        + ", ") + "id " + id + ".";
  }

  /**
   * Returns a list of branch permissions and returns them in a string table in
   * CSV form.
   *
   * @param project Project
   * @param repository Repository
   *
   * @return CSV data containing branch permissions, or a completion message
   *
   * @throws RemoteException Error processing the request
   * @throws ClientException Error on the client side
   * @throws RemoteRestException Error on the server side
   */
  public String getBranchPermissionList(String project,
                                        String repository) throws RemoteException,
                                                                  CliClient.ClientException,
                                                                  AbstractRemoteClient.RemoteRestException
  {
    // Get the repository
    RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project,
                                                                                         repository,
                                                                                         true);

    // Lookup the branch permissions
    Map<String, String> parameters = null;

    // Lookup the list
    int count = 0;
    StringBuilder builder = new StringBuilder();
    // Five header columns; every row below appends exactly five fields in the same order, the last
    // without a trailing comma.
    builder.append("\"Project\",\"Repository\",\"Id\",\"Group\",\"User\"");
    builder.append('\n');
    // Listing reads the permitted endpoint rather than the restricted collection used for create
    // and lookup. A null parameter map adds no extra query parameters.
    PagedRequestHandler handler = new PagedRequestHandler(this,
                                                          RemoteBranchPermission.getRequestPermitted(remoteRepository),
                                                          parameters);
    handler.setApiOverride(apiOverride);
    while (handler.hasNext()) {

      // Retrieve the data and setup to loop through the branch permissions
      JSONObject jsonResponse = handler.getNext();
      List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
      for (JSONObject json : list) {
        CliUtils.appendDoubleQuoteStringWithComma(builder,
                                                  remoteRepository.getProject());
        CliUtils.appendDoubleQuoteStringWithComma(builder,
                                                  remoteRepository.getSlug());
        // The Id column holds restrictedId from each entry, not an "id" field.
        CliUtils.appendDoubleQuoteStringWithComma(builder,
                                                  CliUtils.getString(json,
                                                                     "restrictedId"));
        CliUtils.appendDoubleQuoteStringWithComma(builder,
                                                  CliUtils.getString(json,
                                                                     "group"));
        // The user entry is held as JSON text
        CliUtils.appendDoubleQuoteString(builder,
                                         CliUtils.getString(CliUtils.getJson(CliUtils.getString(json,
                                                                                                "user")),
                                                            "name"));
        builder.append('\n');
        // count holds data rows only, so the header line is never counted.
        count++;
      }
    }

    // Finish with the standard output handling
    String message = count + " branch permissions in list";
    // Encoding and append mode come from the command line options. The count > 0 flag tells
    // standardFinish whether any rows follow the header.
    return client.standardFinish(message,
                                 count > 0,
                                 builder.toString(),
                                 client.getString("encoding"),
                                 client.getJsapResult().userSpecified("append"));
  }

  /**
   * Retrieves a single remote branch permission given the display name.
   *
   * @param remoteRepository Remote repository for the search
   * @param branch Branch to search for
   * @param throwException Throw exception if no branch permission is found
   *
   * @return RemoteBranchPermission data or null if it wasn't found and
   *         throwException is false
   *
   * @throws RemoteException Error processing the request
   * @throws ClientException Error on the client side
   * @throws RemoteRestException Error on the server side
   */
  public RemoteBranchPermission getBranchPermissionLookup(RemoteRepository remoteRepository,
                                                          String branch,
                                                          boolean throwException) throws RemoteException,
                                                                                         CliClient.ClientException,
                                                                                         AbstractRemoteClient.RemoteRestException
  {
    // Check the server version. The lookup is only supported before 4.0.
    boolean legacy = !client.validateRelease("4.0",
                                             false,
                                             null);
    // Same pre-4.0 gate, so the replace path in grantPermissions cannot reach newer servers
    // through this method.
    if (!legacy) {
      throw new CliClient.ClientException("Not currently supported. See SCLI-72.");
    }

    // Lookup the list
    RemoteBranchPermission remoteBranchPermission = null;
    PagedRequestHandler handler = new PagedRequestHandler(this,
                                                          RemoteBranchPermission.getRequestBase(remoteRepository,
                                                                                                legacy),
                                                          null);
    handler.setApiOverride(apiOverride);
    // Paging stops as soon as a match is found, so later pages are never fetched.
    while (handler.hasNext() && remoteBranchPermission == null) {

      // Retrieve the data and setup to loop through the branch permissions
      JSONObject jsonResponse = handler.getNext();
      List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
      // Verbose mode prints each whole page as it is searched.
      if (client.getVerbose()) {
        client.getOut().println("Lookup branch permission for: " + branch
            + " in list: " + list);
      }
      // The first entry whose value or branch displayId equals branch wins, and the scan of this
      // page ends. branch must not be null.
      for (JSONObject json : list) {
        // Look for a match on the value or on the branch display id
        if (branch.equals(CliUtils.getString(json,
                                             "value")) || branch.equals(CliUtils.getString(CliUtils.getJson(CliUtils.getString(json,
                                                                                                                              "branch")),
                                                                                           "displayId"))) {
          remoteBranchPermission = new RemoteBranchPermission(remoteRepository.getProject(),
                                                              remoteRepository.getRequest(),
                                                              json);
          break;
        }
      }
    }

    // With throwException false, a miss returns null so the caller can decide. The replace path in
    // grantPermissions relies on this.
    if (throwException && remoteBranchPermission == null) {
      throw new AbstractRemoteClient.RemoteRestException("Branch permission for " + branch
          + " not found.");
    }

    return remoteBranchPermission;
  }

}
