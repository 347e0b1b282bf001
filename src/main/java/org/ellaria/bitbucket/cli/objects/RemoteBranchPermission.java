package org.ellaria.bitbucket.cli.objects;

import java.util.List;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

/**
 *
 * RemoteBranchPermission - a branch permission of a repository.
 */
public class RemoteBranchPermission
{

  /**
   *
   * Types of permissions
   */
  public enum TYPE
  {
    BRANCH,
    PATTERN;

    /**
     *
     * @return List of branch permission type values
     */
    public static String getListOfValues()
    {
      // Used in the validation error text, so it must list every constant of this enum.
      return "BRANCH, PATTERN";
    }

    /**
     *
     * @param string string data to convert to a branch permission type
     *
     * @return Branch permission type
     */
    public static TYPE toType(String string)
    {
      try {
        // Input in any case is accepted, e.g. "pattern" becomes PATTERN.
        return valueOf(string.toUpperCase());
      }
      catch (Exception exception) {
        // Unknown names give null rather than an exception. Null input also gives null, because
        // the NullPointerException from toUpperCase is caught here too.
        return null;
      }
    }

  }

  protected String project;

  protected String repository;

  protected Long id;

  protected String branch;

  protected TYPE type;

  protected TreeSet<RemoteGroup> groups;

  protected TreeSet<RemoteUser> users;

  /**
   * All fields stay null here. groups, users, type and id must be set before getFormattedOutput,
   * appendCsv or getRequest(boolean) is used.
   */
  public RemoteBranchPermission()
  {
    // do nothing
  }

  /**
   *
   * @param project Project
   * @param repository Repository
   * @param json Data to construct a branch permission from
   *
   * @throws RemoteRestException Error creating the branch permission
   */
  public RemoteBranchPermission(String project,
                                String repository,
                                JSONObject json) throws AbstractRemoteClient.RemoteRestException
  {
    // The project key is stored upper-cased, and project must not be null. The repository is kept
    // exactly as given.
    this.project = project.toUpperCase();
    this.repository = repository;
    setId(CliUtils.getLong(json,
                           "id"));
    setBranch(CliUtils.getString(json,
                                 "value"));
    // An unrecognised "type" value leaves type null instead of failing construction.
    setType(CliUtils.getString(json,
                               "type"));

    // Note that group info is in groups in the json object
    groups = new TreeSet<RemoteGroup>();
    // A missing "groups" or "users" array leaves an empty set. Objects built from JSON therefore
    // never hold null sets, which getFormattedOutput depends on.
    List<JSONObject> groupList = (JSONArray) json.get("groups");
    if (groupList != null) {
      for (JSONObject entry : groupList) {
        groups.add(new RemoteGroup(entry));
      }
    }
    users = new TreeSet<RemoteUser>();
    List<JSONObject> userList = (JSONArray) json.get("users");
    if (userList != null) {
      for (JSONObject entry : userList) {
        users.add(new RemoteUser(entry));
      }
    }
  }

  /**
   * @return the project
   */
  public String getProject()
  {
    return project;
  }

  /**
   * @param project the project to set
   */
  public void setProject(String project)
  {
    this.project = project;
  }

  /**
   * @return the repository
   */
  public String getRepository()
  {
    return repository;
  }

  /**
   * @param repository the repository to set
   */
  public void setRepository(String repository)
  {
    this.repository = repository;
  }

  /**
   * @return the branch
   */
  public String getBranch()
  {
    return branch;
  }

  /**
   * @return id or null if it is unknown (shouldn't happen)
   */
  public Long getId()
  {
    return id;
  }

  /**
   * @param id the id to set
   */
  public void setId(Long id)
  {
    this.id = id;
  }

  /**
   * @param branch the branch to set
   */
  public void setBranch(String branch)
  {
    this.branch = branch;
  }

  /**
   * @return the type
   */
  public TYPE getType()
  {
    return type;
  }

  /**
   * @param type the type to set
   */
  public void setType(TYPE type)
  {
    this.type = type;
  }

  /**
   * @param string Value to set (could be any case)
   */
  public void setType(String string)
  {
    type = TYPE.toType(string);
  }

  /**
   * @return the groups
   */
  public TreeSet<RemoteGroup> getGroups()
  {
    return groups;
  }

  /**
   * @param groups the groups to set
   */
  public void setGroups(TreeSet<RemoteGroup> groups)
  {
    this.groups = groups;
  }

  /**
   * @return the users
   */
  public TreeSet<RemoteUser> getUsers()
  {
    return users;
  }

  /**
   * @param users the users to set
   */
  public void setUsers(TreeSet<RemoteUser> users)
  {
    this.users = users;
  }

  /**
   *
   * @return formatted data string
   */
  public String getFormattedOutput()
  {
    StringBuilder builder = new StringBuilder();
    builder.append('\n').append(CliUtils.prettyOutput("Project",
                                                      project));
    builder.append('\n').append(CliUtils.prettyOutput("Repository",
                                                      repository));
    builder.append('\n').append(CliUtils.prettyOutput("Branch",
                                                      branch));
    builder.append('\n').append(CliUtils.prettyOutput("Type",
                                                      type));
    if (users.size() > 0) {
      appendFormattedOutputUser(builder,
                                users,
                                "Users",
                                "User",
                                0,
                                false);
    }
    if (groups.size() > 0) {
      appendFormattedOutputGroup(builder,
                                 groups,
                                 "Groups",
                                 "Group",
                                 0,
                                 false);
    }
    builder.append('\n');
    return builder.toString();
  }

  /**
   *
   * @param builder Where to append the data
   * @param list List to append
   * @param listLabel label for the list (or null)
   * @param entityLabel label for the entities
   * @param level Level for output
   * @param full True for full output
   */
  public static void appendFormattedOutputGroup(StringBuilder builder,
                                                TreeSet<RemoteGroup> list,
                                                String listLabel,
                                                String entityLabel,
                                                int level,
                                                boolean full)
  {
    // A label is printed on its own line and its entries go one level deeper: with level 0 the
    // label is at 0 and each entry at 1.
    if (listLabel != null) {
      builder.append('\n');
      builder.append(CliUtils.prettyOutput(listLabel,
                                           "",
                                           level));
      level++;
    }
    for (RemoteGroup entity : list) {
      builder.append('\n');
      builder.append(CliUtils.prettyOutput(entityLabel,
                                           entity.getName(),
                                           level));
    }
  }

  /**
   *
   * @param builder Where to append the data
   * @param list List to append
   * @param listLabel label for the list (or null)
   * @param entityLabel label for the entities
   * @param level Level for output
   * @param full True for full output
   */
  public static void appendFormattedOutputUser(StringBuilder builder,
                                               TreeSet<RemoteUser> list,
                                               String listLabel,
                                               String entityLabel,
                                               int level,
                                               boolean full)
  {
    if (listLabel != null) {
      builder.append('\n');
      builder.append(CliUtils.prettyOutput(listLabel,
                                           "",
                                           level));
      level++;
    }
    for (RemoteUser entity : list) {
      builder.append('\n');
      builder.append(CliUtils.prettyOutput(entityLabel,
                                           entity.getUserId(),
                                           level));
    }
  }

  /**
   * @return Header for CSV file
   */
  public static String getCsvHeader()
  {
    return "\"Project\",\"Repository\",\"Branch\",\"Type\",\"Group\",\"User\"";
  }

  /**
   *
   * @param builder The data where the string will be stored
   */
  public void appendCsv(StringBuilder builder)
  {
    CliUtils.appendDoubleQuoteStringWithComma(builder,
                                              project);
    CliUtils.appendDoubleQuoteStringWithComma(builder,
                                              repository);
    CliUtils.appendDoubleQuoteStringWithComma(builder,
                                              branch);
    // type must be non-null.
    CliUtils.appendDoubleQuoteStringWithComma(builder,
                                              type.toString());
    CliUtils.appendDoubleQuoteStringWithComma(builder,
                                              RemoteNamedEntity.getSeparatedString(groups));
    CliUtils.appendDoubleQuoteString(builder,
                                     RemoteNamedEntity.getSeparatedString(users));
    builder.append('\n');
  }

  /**
   *
   * @param string Permission to validate
   * @throws ClientException Invalid permission specified
   */
  public static void validate(String string) throws CliClient.ClientException
  {
    // Validation goes through toType, so any letter case passes and null or unknown names are
    // rejected.
    if (TYPE.toType(string) == null) {
      throw new CliClient.ParameterClientException(string
          + " is not valid. Valid permissions are "
          + TYPE.getListOfValues());
    }
  }

  /**
   *
   * @param legacy True if this request should use the <4.0 version
   *
   * @return Fully formed request
   */
  public String getRequest(boolean legacy)
  {
    // id must be set, since unboxing a null Long here throws a NullPointerException.
    return getRequest(getProject(),
                      getRepository(),
                      legacy,
                      Long.toString(id));
  }

  /**
   *
   * @param remoteRepository Remote repository
   *
   * @return Partially filled request for listing permitted branches
   */
  public static String getRequestPermitted(RemoteRepository remoteRepository)
  {
    return remoteRepository.getRequest() + "/permitted";
  }

  /**
   *
   * @param remoteRepository Remote repository
   * @param legacy True if this request should use the <4.0 version
   *
   * @return Partially filled request
   */
  public static String getRequestBase(RemoteRepository remoteRepository,
                                      boolean legacy)
  {
    // Pre-4.0 servers use "/restricted", others "/restrictions". getRequest(String, String,
    // boolean, String) repeats these suffixes and must stay in step.
    return remoteRepository.getRequest() + (legacy ? "/restricted"
        : "/restrictions");
  }

  /**
   *
   * @param remoteRepository Remote repository
   * @param legacy True if this request should use the <4.0 version
   * @param id Entity id
   *
   * @return Fully formed request
   */
  public static String getRequest(RemoteRepository remoteRepository,
                                  boolean legacy,
                                  String id)
  {
    // For id "12" this yields the base path followed by "/12".
    return getRequestBase(remoteRepository,
                          legacy) + '/' + id;
  }

  /**
   *
   * @param project Project
   * @param repository Repository
   * @param legacy True if this request should use the <4.0 version
   * @param id Entity id
   *
   * @return Fully formed request
   */
  public static String getRequest(String project,
                                  String repository,
                                  boolean legacy,
                                  String id)
  {
    return RemoteRepository.getRequest(project,
                                       repository) + (legacy ? "/restricted"
                                                             : "/restrictions")
        + '/' + id;
  }

}
