/*
 * Reads a repository's commits and either prints one, writes a filtered list as CSV, or runs
 * template action lines once per listed commit. The list-based commands resolve the repository
 * first and share getCommitList. It pages through the commits, fetches any given since or until
 * commit beforehand, and filters by date range, author and message pattern until the limit is
 * reached. runFromCommitList fills the client's replace map with repository and per-commit values
 * before each template line is substituted and run.
 */
package org.ellaria.bitbucket.cli;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.bitbucket.cli.objects.RemoteCommit;
import org.ellaria.bitbucket.cli.objects.RemoteRepository;
import org.ellaria.bitbucket.cli.objects.RemoteUser;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.helpers.DefaultRemoteHelper;
import org.ellaria.common.cli.objects.DateSelectionLegacy;
import org.ellaria.common.cli.objects.TrackingCounts;

/**
 * Helper class for Client.java for commit commands.
 *
 */
public class CommitHelper extends Helper {

    public CommitHelper(BitbucketClient client) {
        super(client);
    }

    public String getCommit (String project, String repo, String commitId, String outputFileEncoding)
        throws CliClient.ClientException, CliClient.RemoteRestException {

        RemoteCommit remoteCommit = getRemoteCommit(project, repo, commitId, true);
        String message = "Data for commit";

        return client.standardFinishNew(message, remoteCommit.getFormattedOutput(client.getString("dateFormat")));
    }

    public RemoteCommit getRemoteCommit(String project, String repo, String commitId, boolean required)
        throws CliClient.RemoteRestException, CliClient.ClientException {

        // The repository is looked up with required set to true before the commit request, and its
        // project and slug are reused when building the RemoteCommit.
        RemoteRepository remoteRepo = client.getRepositoryHelper().getRemoteRepository(project, repo, true);
        return getRemoteCommit(remoteRepo, commitId, required);
    }

    public RemoteCommit getRemoteCommit(RemoteRepository repo, String commitId, boolean required)
        throws CliClient.RemoteRestException, CliClient.ClientException {

        client.getRemoteHelper().restRequest(DefaultRemoteHelper.RequestType.GET, DefaultRemoteHelper.RequestContentType.JSON,
                client.getRemoteHelper().getStandardRequest(
                RemoteCommit.getRequest(repo, commitId)), "", null);

        // The commit is built from the response JSON left on the shared remote helper by the
        // preceding GET, so no other request may run in between.
        return new RemoteCommit(repo.getProject(), repo.getSlug(), client.getRemoteHelper().getResponseJson());
    }

    public String getCommitList (String project, String repo, String sinceCommitId, String untilCommitId, String author, int max, Pattern regexPattern, 
            String afterCompareDate, String beforeCompareDate)
        throws CliClient.ClientException, CliClient.RemoteRestException {

        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repo, true);

        List<RemoteCommit> remoteCommits = getCommitList(remoteRepository, client.getString("dateFormat"), sinceCommitId, 
                untilCommitId, author, max, regexPattern, afterCompareDate, beforeCompareDate);

        StringBuilder accum = new StringBuilder();
        // When output is appended to an existing file, the header row is left out so it appears
        // only once.
        if (!client.isExistingFileWithAppend()) {
            accum.append(RemoteCommit.getCsvHeader()).append('\n');
        }

        for (RemoteCommit entry : remoteCommits) {
            // The same dateFormat option controls both the date filtering and the dates written
            // into each CSV row.
            entry.appendCsv(accum, client.getString("dateFormat"));
        }

        String message = remoteCommits.size() + " commits in list " + remoteRepository.getMessageSegment();
        return client.standardFinishNew(message, remoteCommits.size() > 0, accum);
    }

    /**
     * Retrieves a list of commits for specified repository.
     * 
     * @param repo the remote repository
     * @param csvDateFormat date format used to interpret the compare dates
     * @param sinceCommitId only include commits after this one
     * @param untilCommitId only include commits up to this one
     * @param authorId only include commits by selected author
     * @param limit the limit for how many commits can be retrieved at most
     * @param regexPattern optional regex pattern to filter commits on
     * @param afterCompareDate optional date string to filter on after this date
     * @param beforeCompareDate optional date string to filter on before this date
     * @return the list of selected commits
     * @throws ClientException, RemoteRestException
     */
    public List<RemoteCommit> getCommitList (RemoteRepository repo, String csvDateFormat, String sinceCommitId, String untilCommitId, 
            String authorId,  int limit, Pattern regexPattern, String afterCompareDate, String beforeCompareDate)
        throws CliClient.ClientException, CliClient.RemoteRestException {

        boolean usingAuthor = StringUtils.isNotBlank(authorId);
        // A blank authorId means no author filter. The user lookup is not required, and a null
        // user makes selectBasedOnAuthor compare the given id as text.
        RemoteUser selectedAuthor = usingAuthor ? client.getUserHelper().getRemoteUser(authorId, false) : null;
        List<RemoteCommit> remoteCommits = new ArrayList<RemoteCommit>();

        // Debug output from the date handling goes to the client's output stream only when debug
        // is on; otherwise null is passed.
        DateSelectionLegacy dateSelection = new DateSelectionLegacy(afterCompareDate, beforeCompareDate, csvDateFormat,
                client.getDebug() ? client.getOut() : null);
        dateSelection.initialize();
        
        Map<String, String> parameters = new HashMap<String, String>();
        // Each given since or until commit is fetched once before paging starts, so a bad id fails
        // at that GET rather than inside the paged list. Only then is it added as a query
        // parameter.
        if (StringUtils.isNotBlank(sinceCommitId)) {
            getRemoteCommit(repo, sinceCommitId, true);
            parameters.put("since", sinceCommitId);
        }

        if (StringUtils.isNotBlank(untilCommitId)) {
            getRemoteCommit(repo, untilCommitId, true);
            parameters.put("until", untilCommitId);
        }

        String startCompareDate = dateSelection.getStartCompareDate();
        String endCompareDate = dateSelection.getEndCompareDate();

        // lastEntryOld records that a commit earlier than the start date was seen. Paging then
        // stops after the current page.
        int count = 0;
        boolean lastEntryOld = false;
        // CommitHelper matches none of the handler's helper checks, so commits come from the
        // default REST service.
        PagedRequestHandler handler = new PagedRequestHandler(this, RemoteCommit.getRequestBase(repo), parameters);
        while (handler.hasNext()) {
            JSONObject json = handler.getNext();

            @SuppressWarnings("unchecked")
            List<JSONObject> jsonCommits = (List<JSONObject>) json.get("values");
            for (JSONObject jsonCommit : jsonCommits) {
                RemoteCommit remoteCommit = new RemoteCommit(repo.getProject(), repo.getSlug(), jsonCommit);

                // The result is positive when the start date sorts after the commit date, meaning
                // the commit is before the range. Such commits are skipped and mark the page as
                // having reached old entries.
                if (startCompareDate != null && compareDateToCommitDate(startCompareDate, remoteCommit, dateSelection) > 0) {
                    lastEntryOld = true;
                    continue;
                }
                // A commit is dropped if it is later than the end date, fails the author check, or
                // its whole message does not match the pattern. These skips never stop paging.
                if ((endCompareDate != null && compareDateToCommitDate(endCompareDate, remoteCommit, dateSelection) < 0) || 
                        (usingAuthor && !selectBasedOnAuthor(remoteCommit, selectedAuthor, authorId)) ||
                            (regexPattern != null && !regexPattern.matcher(remoteCommit.getMessage()).matches())) {
                    continue;
                }

                remoteCommits.add(remoteCommit);
                // The count is checked only after adding, so a limit of 0 or less still returns
                // one commit. With a limit of 1, the first match is kept and the page loop is
                // left.
                if (++count >= limit) {
                    break;
                }
            }

            // Paging ends once the limit is reached or the page held a commit before the start
            // date; otherwise the handler's hasNext decides.
            if (count >= limit || lastEntryOld) {
                break;
            }
        }

        return remoteCommits;
    }

    /**
     * @param compareDate the date that we are comparing the commit to
     * @param remoteCommit the remote commit object
     * @param dateSelection the dates object
     * @return negative if question date is first, 0 if they are equivalent, positive if the commit date is first
     * @throws ClientException
     */
    public int compareDateToCommitDate(String compareDate, RemoteCommit remoteCommit, DateSelectionLegacy dateSelection) 
        throws CliClient.ClientException {

        // Both values are strings in the compare format, so the result follows String.compareTo
        // character order. It equals time order only for a format whose text sorts the same way as
        // time, such as year first with fixed-width fields.
        int result = compareDate.compareTo(remoteCommit.getCommitDate(dateSelection.getCompareDateFormat()));
        if (client.getDebug()) {
            client.getOut().println("question compare: " + compareDate + ", question entry: " + remoteCommit.getCommitDate(dateSelection.getCompareDateFormat()));
            client.getOut().println("result: " + result);
        }

        return result;
    }

    /**
     * Selects commits based on the author's name.
     * @param remoteCommit RemoteCommit object
     * @param author RemoteUser object corresponding to the authorId
     * @param authorId String of the authorId
     * @return boolean value for whether this RemoteCommit qualifies
     */
    protected boolean selectBasedOnAuthor(RemoteCommit remoteCommit, RemoteUser author, String authorId) {
        // When the author resolved to a user, only the user name is compared. With no resolved
        // user, the given id is compared exactly, case-sensitive, with both the commit author's
        // name and display name.
        boolean isExactAuthor = author != null && author.getName().equals(remoteCommit.getAuthor().getName());
        if (!isExactAuthor && author == null) {
            isExactAuthor = authorId.equals(remoteCommit.getAuthor().getName()) || authorId.equals(remoteCommit.getAuthor().getDisplayName());
        }
        return isExactAuthor;
    }

    public String runFromCommitList(String project, String repo, String sinceCommitId, String untilCommitId, String author, int max, Pattern regexPattern, String afterDate, String beforeDate) 
        throws CliClient.ClientException, CliClient.RemoteRestException {

        TrackingCounts trackingCounts = new TrackingCounts();

        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repo, true);
        List<RemoteCommit> remoteCommits = getCommitList(remoteRepository, client.getString("dateFormat"), sinceCommitId, untilCommitId, author, max, regexPattern, afterDate, beforeDate);

        // The same template lines are reused for every commit.
        List<String> templateLines = client.getRunFromLineList();

        boolean actionLinesQuiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        // The repository values in the replace map are set once. commitId and commitAuthorId are
        // overwritten per commit and stay set after the loop.
        client.getReplaceMap().put("project", remoteRepository.getProject());
        client.getReplaceMap().put("repository", remoteRepository.getSlug());
        client.getReplaceMap().put("repositoryId", Long.toString(remoteRepository.getId()));

        for (RemoteCommit entry : remoteCommits) {
            // After the first failed line, later commits are skipped unless continue was given.
            // Lines left in the current commit still run.
            if (trackingCounts.noBad() || continueOnError) {
                client.getReplaceMap().put("commitId", entry.getId());
                client.getReplaceMap().put("commitAuthorId", entry.getAuthor().getName());

                for (String line : templateLines) {
                    // Substitution runs before the action-line check and again after
                    // updateLineWithCommon, so replacements also apply to whatever text that step
                    // returns.
                    line = client.findReplace(line);
                    if (!client.isActionLine(line, actionLinesQuiet)) {
                        continue;
                    }

                    line = client.updateLineWithCommon(line);

                    line = client.findReplace(line);
                    // Each action line counts as one good or one bad result, and the totals feed
                    // the completion message.
                    if (client.doSingleRunLine(line, actionLinesQuiet, simulate)) {
                        trackingCounts.addGood();
                    }
                    else {
                        trackingCounts.addBad();
                    }
                }
            }
        }

        return client.getRunActionCompletionMessage(trackingCounts, actionLinesQuiet);
    }
}
