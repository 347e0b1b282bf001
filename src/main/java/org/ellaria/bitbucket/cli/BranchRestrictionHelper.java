/*
 * Manages branch restrictions (branch permissions) of a repository: adding, showing and removing
 * them, listing them as CSV, and running action lines once per restriction. The POST and DELETE
 * requests go through the overridden restRequest, which switches the remote helper to the
 * branch-permissions service for one call and then switches it back. Lookups fetch every
 * restriction page by page, filter on the client side by type pattern, matcher type and branch,
 * and then sort. The find methods build on that list to pick one restriction or collect its ids. A
 * MODEL matcher value is narrowed to MODEL_CATEGORY or MODEL_BRANCH both when adding and when
 * searching, so stored and searched matchers agree.
 */
package org.ellaria.bitbucket.cli;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.bitbucket.cli.objects.RemoteBranch;
import org.ellaria.bitbucket.cli.objects.RemoteBranchRestriction;
import org.ellaria.bitbucket.cli.objects.RemoteMatcher;
import org.ellaria.bitbucket.cli.objects.RemoteRepository;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.common.cli.objects.TrackingCounts;

/**
 * Helper class for branch restrictions.
 */
public class BranchRestrictionHelper extends Helper {
    /**
     * Service path set on the remote helper for the duration of each restRequest call in this
     * class.
     */
    public static final String DEFAULT_SERVICE = "/rest/branch-permissions";

    public BranchRestrictionHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * Temporarily sets the branch permissions service for this request, then resets it.
     */
    @Override
    public void restRequest(DefaultRemoteHelper.RequestType requestType, DefaultRemoteHelper.RequestContentType contentType, String request, String parameters, String postData) throws CliClient.ClientException, CliClient.RemoteRestException {
        // The finally block resets the service even when the request throws, so later requests
        // from other helpers are not sent to the branch-permissions service.
        try {
            client.getRemoteHelper().setService(DEFAULT_SERVICE);
            super.restRequest(requestType, contentType, request, parameters, postData);
        } finally {
            client.getRemoteHelper().resetService();
        }
    }

    public String addRestriction(String project, String repository, RemoteBranchRestriction.TYPE restriction, RemoteMatcher.TYPE matchingType, String branch, String groups, String users, boolean replace, boolean doContinue)
                                                                                                                                                                                  throws CliClient.ClientException,
                                                                                                                                                                                      CliClient.RemoteRestException {
        return addRestriction(client.getRepositoryHelper().getRemoteRepository(project, repository, true), restriction, matchingType, branch, groups, users, replace, doContinue);
    }

    public String addRestriction(RemoteRepository remoteRepository, RemoteBranchRestriction.TYPE restriction, RemoteMatcher.TYPE matchingType, String branch, String groups, String users, boolean replace, boolean doContinue)
                                                                                                                                                                                          throws CliClient.ClientException,
                                                                                                                                                                                              CliClient.RemoteRestException {
        // Without replace, an existing restriction with the same type, matcher and branch is an
        // error. The lookup passes false, so finding none gives null instead of an exception. With
        // replace no check is made and the POST is sent directly.
        if (!replace) {
            RemoteBranchRestriction remoteBranchRestriction = findBranchRestriction(remoteRepository, restriction, matchingType, branch, false);
            if (remoteBranchRestriction != null) {
                throw new CliClient.ClientException("Restriction already exist" + getMessageFragment(matchingType, branch) + ". Use the replace parameter to replace the existing restriction.");
            }
        }

        // May turn MODEL into MODEL_CATEGORY or MODEL_BRANCH, or reject an unknown model value,
        // before any request is sent.
        RemoteMatcher remoteMatcher = getRemoteMatcher(matchingType, branch);

        // Branch matching requires the branch id, so look up the branch
        if (remoteMatcher.getType() == RemoteMatcher.TYPE.BRANCH) {
            // With doContinue a missing branch returns null, and the branch is kept as given.
            RemoteBranch remoteBranch = client.getBranchHelper().getRemoteBranch(remoteRepository, remoteMatcher.getId(), !doContinue);
            if (remoteBranch != null) {
                // The matcher then carries the id returned by the branch lookup in place of the
                // name given, so a name matched by display id is sent as the full id.
                remoteMatcher.setId(remoteBranch.getId());
            }
        }

        JSONObject json = new JSONObject();
        json.put("type", restriction.toString());
        json.put("matcher", remoteMatcher.getJson());
        // Users and groups arrive as comma-separated text and are sent as JSON arrays.
        json.put("users", CsvUtilities.csvDataAsJsonArray(users));
        json.put("groups", CsvUtilities.csvDataAsJsonArray(groups));

        String request = RemoteBranchRestriction.getRequestBase(remoteRepository);
        // Turns off the remote helper's printing of error messages before the POST.
        client.getRemoteHelper().setShouldPrintErrorMessages(false);
        restRequest(DefaultRemoteHelper.RequestType.POST, DefaultRemoteHelper.RequestContentType.JSON, client.getRemoteHelper().getStandardRequest(request), "", json.toString());

        // The id of the new restriction is read from the response JSON of the POST just made.
        String id = JsonUtils.getString(client.getRemoteHelper().getResponseJson(), "id");
        return "Branch restriction '" + restriction + "' added with id " + id + ".";
    }

    /**
     * Types other than MODEL pass through unchanged. For MODEL the value is tried first as a
     * category value and then as a branch model value, so a value valid as both becomes
     * MODEL_CATEGORY. The matcher then holds the string form of that enum value.
     */
    protected RemoteMatcher getRemoteMatcher(RemoteMatcher.TYPE matchingType, String branch) throws CliClient.ClientException {

        // If the type is model, we expect either of the branch model type or a category type
        if (matchingType == RemoteMatcher.TYPE.MODEL) {
            RemoteMatcher.MODEL_CATEGORY_VALUE categoryValue = RemoteMatcher.MODEL_CATEGORY_VALUE.toType(branch);
            if (categoryValue != null) {
                branch = categoryValue.toString();
                matchingType = RemoteMatcher.TYPE.MODEL_CATEGORY;
            } else {
                RemoteMatcher.MODEL_BRANCH_VALUE branchValue = RemoteMatcher.MODEL_BRANCH_VALUE.toType(branch);
                if (branchValue != null) {
                    branch = branchValue.toString();
                    matchingType = RemoteMatcher.TYPE.MODEL_BRANCH;
                } else {
                    // An unknown model value is an error.
                    throw new CliClient.ClientException("Invalid branch model value. Valid values are: " + RemoteMatcher.MODEL_CATEGORY_VALUE.getListOfValues() + ", " + RemoteMatcher.MODEL_BRANCH_VALUE.getListOfValues() + ".");
                }
            }
        }
        return new RemoteMatcher(matchingType, branch);
    }

    public String getRestriction(String project, String repository, String id, RemoteBranchRestriction.TYPE restriction, RemoteMatcher.TYPE matchingType, String branch, boolean doContinue) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        RemoteBranchRestriction remoteBranchRestriction = getRestriction(remoteRepository, id, restriction, matchingType, branch);
        return client.standardFinishNew("Branch restriction " + remoteBranchRestriction.getId(), remoteBranchRestriction.getFormattedOutput());
    }

    /**
     * A non-blank id takes priority over the type, matcher and branch arguments, which are then
     * used only in the error message. A non-numeric id is rejected.
     */
    public RemoteBranchRestriction getRestriction(RemoteRepository remoteRepository, String idString, RemoteBranchRestriction.TYPE restriction, RemoteMatcher.TYPE matchingType, String branch) throws CliClient.ClientException, CliClient.RemoteRestException {
        boolean byId = StringUtils.isNotBlank(idString);
        RemoteBranchRestriction remoteBranchRestriction = null;
        if (byId) {
            // A value that does not parse gives the -1 default, and any negative result is
            // rejected before a request is made.
            long id = CliUtils.getLong(idString, -1L);
            if (id < 0) {
                throw new CliClient.ClientException("'" + idString + "' is invalid.");
            }
            // All restrictions are listed with no type or branch filter and with throwException
            // true, so a repository with none fails here with 'No branch restrictions found.'
            // before the id is compared.
            for (RemoteBranchRestriction entry : findBranchRestrictionList(remoteRepository, null, null, true)) {
                if (entry.getId().longValue() == id) {
                    remoteBranchRestriction = entry;
                    break;
                }
            }
            if (remoteBranchRestriction == null) {
                throw new CliClient.ClientException("Branch restriction '" + restriction + "' not found" + getMessageFragment(matchingType, branch) + ".");
            }
            return remoteBranchRestriction;
        } else {
            // Without an id, this returns the first restriction of the given type among those
            // matching the matcher and branch, or throws.
            remoteBranchRestriction = findBranchRestriction(remoteRepository, restriction, matchingType, branch, true);
        }
        return remoteBranchRestriction;
    }

    /**
     * Picks ids in one of three ways: one given id; every restriction matching the matcher and
     * branch, whatever its type; or the first one of the given restriction type. All deletions
     * happen afterwards in a single loop.
     */
    public String removeRestriction(String project, String repository, String id, boolean allMatchingRestrictions, RemoteBranchRestriction.TYPE restriction, RemoteMatcher.TYPE matchingType, String branch, boolean doContinue)
                                                                                                                                                                                          throws CliClient.ClientException,
                                                                                                                                                                                              CliClient.RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        boolean byId = StringUtils.isNotBlank(id);
        List<Long> idList = null;
        String message;
        if (byId) {
            long idNumber = CliUtils.getLong(id, -1L);
            if (idNumber < 0) {
                throw new CliClient.ClientException("'" + id + "' is invalid.");
            }
            // List all restrictions without matching and without failing when there are none
            idList = findBranchRestrictionIdList(remoteRepository, null, null, false);
            // The long is boxed to Long for contains, so equal ids match. The list is then cut
            // down to that one id.
            if (idList.contains(idNumber)) {
                message = "Branch restriction removed for id " + idNumber + ".";
                idList.clear();
                idList.add(idNumber);
            } else {
                message = "Branch restriction with id " + idNumber + " not found.";
                if (!doContinue) {
                    throw new CliClient.ClientException(message);
                }
                message += " Ignore.";
                // A null list skips the delete loop, so nothing is removed when the id is absent
                // and doContinue is set.
                idList = null;
            }
        } else if (allMatchingRestrictions) {
            // With doContinue, finding no matches gives an empty list and a message counting 0
            // removals instead of an exception.
            idList = findBranchRestrictionIdList(remoteRepository, matchingType, branch, !doContinue);
            message = idList.size() + " branch restrictions removed" + getMessageFragment(matchingType, branch) + ".";
        } else {
            idList = new ArrayList<Long>();
            // With doContinue a missing restriction gives null, which leaves idList empty and
            // produces the 'not found' message.
            RemoteBranchRestriction remoteBranchRestriction = findBranchRestriction(remoteRepository, restriction, matchingType, branch, !doContinue);
            if (remoteBranchRestriction != null) {
                idList.add(remoteBranchRestriction.getId());
                message = "Branch restriction '" + restriction + "' removed" + getMessageFragment(matchingType, branch) + ".";
            } else {
                message = "Branch restriction '" + restriction + "' not found" + getMessageFragment(matchingType, branch) + ". Ignore.";
            }
        }

        if (idList != null) {
            // Sends one DELETE per id in list order. If one fails, the ones already sent stay
            // deleted and no message is returned.
            for (Long restrictionId : idList) {
                restRequest(DefaultRemoteHelper.RequestType.DELETE, DefaultRemoteHelper.RequestContentType.JSON,
                    client.getRemoteHelper().getStandardRequest(RemoteBranchRestriction.getRequest(remoteRepository, Long.toString(restrictionId))), "", null);
            }
        }
        return message;
    }

    public String getBranchRestrictionList(String project, String repository, RemoteMatcher.TYPE matchingType, String branch, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        StringBuilder builder = new StringBuilder();
        // The header is left out when appending to an existing file, so it appears only once in
        // that file.
        if (!client.isExistingFileWithAppend()) {
            builder.append(RemoteBranchRestriction.getCsvHeader());
            builder.append("\n");
        }

        List<RemoteBranchRestriction> list = getBranchRestrictionList(remoteRepository, matchingType, branch, limit, pattern);
        for (RemoteBranchRestriction entry : list) {
            entry.appendCsv(builder);
            builder.append("\n");
        }
        String message = list.size() + " branch restrictions in list " + remoteRepository.getMessageSegment();
        // The boolean tells standardFinishNew whether any rows were found.
        return client.standardFinishNew(message, list.size() > 0, builder);
    }

    /**
     * Returns a list of branch restrictions matching the specified parameters.
     */
    public List<RemoteBranchRestriction> getBranchRestrictionList(RemoteRepository remoteRepository, RemoteMatcher.TYPE matchingType, String branch, int limit, Pattern pattern) throws CliClient.ClientException,
                                                                                                                                                                CliClient.RemoteRestException {
        // Always null, so every page is requested unfiltered and all filtering happens on the
        // client side. The limit is applied after sorting.
        Map<String, String> parameters = null;
        boolean doTypeMatch = (matchingType != null);
        boolean doBranchMatch = StringUtils.isNotBlank(branch);

        PagedRequestHandler handler = new PagedRequestHandler(this, RemoteBranchRestriction.getRequestBase(remoteRepository), parameters);
        List<RemoteBranchRestriction> list = new ArrayList<RemoteBranchRestriction>();

        while (handler.hasNext()) {
            JSONObject jsonResponse = handler.getNext();

            JSONArray jsonArray = JsonUtils.getJsonArray(JsonUtils.getString(jsonResponse, "values"));
            for (Object object : jsonArray) {
                // Entries in values that are not JSON objects are skipped.
                if (object instanceof JSONObject) {
                    RemoteBranchRestriction restriction = new RemoteBranchRestriction(remoteRepository, (JSONObject) object);

                    // Ignore the restriction if it does not match the restriction type pattern, the specified branch or match type
                    if ((pattern != null) && !pattern.matcher(restriction.getType().toString()).matches()) {
                        continue;
                    }
                    // A restriction is kept when its matcher type equals the filter, or when the
                    // filter is MODEL and the matcher type's name starts with MODEL. So a MODEL
                    // filter keeps both MODEL_BRANCH and MODEL_CATEGORY restrictions.
                    if (doTypeMatch && (matchingType != restriction.getMatcher().getType())
                                            && ((matchingType != RemoteMatcher.TYPE.MODEL) || !restriction.getMatcher().getType().toString().startsWith("MODEL"))) {
                        continue;
                    }

                    // The branch is compared exactly and case-sensitively with the matcher's
                    // display id, unlike the branch lookup, which ignores case.
                    if (doBranchMatch && !branch.equals(restriction.getMatcher().getDisplayId())
                                          && !branch.equals(restriction.getMatcher().getDisplayId())) {
                        continue;
                    }
                    list.add(restriction);
                }
            }
        }

        // Finally, sort the restrictions by match type, branch name, then restriction type
        Collections.sort(list, new Comparator<RemoteBranchRestriction>() {
            @Override
            public int compare(RemoteBranchRestriction r1, RemoteBranchRestriction r2) {
                int compare = r1.getMatcher().getType().compareTo(r2.getMatcher().getType());
                if (compare == 0) {
                    compare = r1.getMatcher().getDisplayId().compareTo(r2.getMatcher().getDisplayId());
                    if (compare == 0) {
                        compare = r1.getType().compareTo(r2.getType());
                    }
                }
                return compare;
            }
        });

        // With more than limit entries only the first limit are kept; for example, limit 3 with 5
        // matches keeps the first 3 in sorted order. Math.max clamps a negative limit to 0, so a
        // zero or negative limit with any entries gives an empty list.
        return list.size() > limit ? list.subList(0, Math.max(limit, 0)) : list;
    }

    /**
     * For each listed restriction, fills the replace map with repository and restriction values,
     * then runs every action line of the client's run-from list with those values substituted,
     * counting successes and failures in tracking.
     */
    public String runFromBranchRestrictionList(String project, String repository, RemoteMatcher.TYPE matchingType, String branch, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        TrackingCounts tracking = new TrackingCounts();
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        List<String> lineList = client.getRunFromLineList();
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");
        List<RemoteBranchRestriction> list = getBranchRestrictionList(remoteRepository, matchingType, branch, limit, pattern);

        for (RemoteBranchRestriction entry : list) {
            if (!tracking.noBad() && !continueOnError) {
                // Skip the remaining entries after an error unless continue was requested
                continue;
            }
            // These keys are overwritten for each restriction, so each line sees only the current
            // entry's values.
            client.getReplaceMap().put("project", remoteRepository.getProject());
            client.getReplaceMap().put("repository", remoteRepository.getSlug());
            client.getReplaceMap().put("repositoryId", Long.toString(remoteRepository.getId()));
            client.getReplaceMap().put("repositoryName", remoteRepository.getName());

            client.getReplaceMap().put("restrictionId", entry.getIdString());
            client.getReplaceMap().put("restriction", entry.getType().toString());
            client.getReplaceMap().put("matchingType", entry.getMatcher().getType().toString());
            client.getReplaceMap().put("matching", entry.getMatcher().getDisplayId());
            client.getReplaceMap().put("matchingId", entry.getMatcher().getId());

            // Every line of the current restriction runs even after one of them fails, because the
            // error check above is made only between restrictions.
            for (String line : lineList) {
                line = client.findReplace(line);
                // Only action lines are run and counted; other lines change nothing in tracking.
                if (client.isActionLine(line, quiet)) {
                    line = client.updateLineWithCommon(line);
                    if (client.doSingleRunLine(client.findReplace(line), quiet, simulate)) {
                        tracking.addGood();
                    } else {
                        tracking.addBad();
                    }
                }
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Lookup the branch restriction list and return only the matching values.
     */
    public List<RemoteBranchRestriction> findBranchRestrictionList(RemoteRepository remoteRepository, RemoteMatcher.TYPE matchingType, String branch, boolean throwException)
                                                                                                                                                                             throws CliClient.ClientException,
                                                                                                                                                                                 CliClient.RemoteRestException {
        // A MODEL value is narrowed as on add, so the stored MODEL_CATEGORY or MODEL_BRANCH matcher
        // is found.
        if ((matchingType == RemoteMatcher.TYPE.MODEL) && StringUtils.isNotBlank(branch)) {
            RemoteMatcher remoteMatcher = getRemoteMatcher(matchingType, branch);
            matchingType = remoteMatcher.getType();
            branch = remoteMatcher.getId();
        }
        // The list applies the type and branch filters: a blank branch matches everything, and MODEL
        // without a value matches both narrowed model types.
        List<RemoteBranchRestriction> resultList = getBranchRestrictionList(remoteRepository, matchingType, branch, Integer.MAX_VALUE, null);
        // skipMatch only decides whether the error message names the matcher and branch. The
        // restriction type is not filtered here, and the limit is Integer.MAX_VALUE, so nothing is
        // cut off.
        boolean skipMatch = (matchingType == null);

        // With throwException false, an empty list is returned as it is.
        if (throwException && (resultList.size() == 0)) {
            throw new CliClient.ClientException("No branch restrictions found" + (skipMatch ? "" : getMessageFragment(matchingType, branch)) + ".");
        }
        return resultList;
    }

    public List<Long> findBranchRestrictionIdList(RemoteRepository remoteRepository, RemoteMatcher.TYPE matchingType, String branch, boolean throwException)
                                                                                                                                                                 throws CliClient.ClientException,
                                                                                                                                                                     CliClient.RemoteRestException {
        List<Long> resultList = new ArrayList<Long>();

        // The ids keep the sorted order of the list. When nothing matches, this throws or returns
        // an empty list, depending on throwException.
        List<RemoteBranchRestriction> list = findBranchRestrictionList(remoteRepository, matchingType, branch, throwException);
        for (RemoteBranchRestriction entry : list) {
            resultList.add(entry.getId());
        }
        return resultList;
    }

    public RemoteBranchRestriction findBranchRestriction(RemoteRepository remoteRepository, RemoteBranchRestriction.TYPE restriction, RemoteMatcher.TYPE matchingType, String branch, boolean throwException)
                                                                                                                                                                                         throws CliClient.ClientException,
                                                                                                                                                                                             CliClient.RemoteRestException {
        RemoteBranchRestriction remoteBranchRestriction = null;

        List<RemoteBranchRestriction> list = findBranchRestrictionList(remoteRepository, matchingType, branch, throwException);
        for (RemoteBranchRestriction entry : list) {
            // The first entry of the given type in sorted order is returned; any later matches of
            // that type are ignored.
            if (restriction.equals(entry.getType())) {
                remoteBranchRestriction = entry;
                break;
            }
        }

        // When throwException is set, an empty list has already failed with a ClientException in
        // findBranchRestrictionList. This RemoteRestException covers a non-empty list that has no
        // entry of the given type.
        if (throwException && (remoteBranchRestriction == null)) {
            throw new CliClient.RemoteRestException("Branch restriction '" + restriction + "' not found" + getMessageFragment(matchingType, branch) + ".");
        }
        return remoteBranchRestriction;
    }

    /**
     * Both values are joined as given, so a null branch or type shows as the text null; for
     * example, branch main gives ' matching main with matching type ' followed by the type's
     * string form.
     */
    protected String getMessageFragment(RemoteMatcher.TYPE matchingType, String branch) {
        return " matching " + branch + " with matching type " + matchingType;
    }
}
