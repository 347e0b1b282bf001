/*
 * Models one commit read from server JSON. It keeps the project key and repository slug it came
 * from, plus its id, message, author, author timestamp and parent ids. The timestamp is formatted
 * only when asked for: getCommitDate uses a caller's SimpleDateFormat pattern, and getDate, behind
 * the text and CSV outputs, uses CliUtils.getDateFormat. Static builders give the commits path
 * under a repository's request and the path of one commit.
 */
package org.ellaria.bitbucket.cli.objects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

/**
 * A commit of a repository.
 */
public class RemoteCommit {

    protected String project;
    protected String repository;
    protected String id;
    protected String message;
    protected RemoteUser author;
    protected Long authorTimestamp;
    /**
     * Holds parent commit ids only, filled in the constructor.
     */
    protected List<String> parents = new ArrayList<String>();

    /**
     * @param project project key
     * @param slug repository slug
     * @param json commit JSON {id, displayId, message, author:{name, emailAddress, displayName},
     *            authorTimestamp (ms), parents:[{id}]}
     */
    public RemoteCommit(String project, String slug, JSONObject json) {
        this.project = project;
        this.repository = slug;
        id = JsonUtils.getString(json, "id");
        message = JsonUtils.getString(json, "message");
        author = new RemoteUser(JsonUtils.getJson(JsonUtils.getString(json, "author")));
        authorTimestamp = JsonUtils.getLong(json, "authorTimestamp");
        // Only object entries add their "id". Any other kind of entry in parents is skipped.
        for (Object parent : JsonUtils.getJsonArray(JsonUtils.getString(json, "parents"))) {
            if (parent instanceof JSONObject) {
                parents.add(JsonUtils.getString((JSONObject) parent, "id"));
            }
        }
    }

    public String getId() {
        return id;
    }

    /**
     * @return the message, "" when there is none
     */
    public String getMessage() {
        // getFormattedOutput and appendCsv read the field directly, so only this getter turns a
        // missing message into "".
        return message == null ? "" : message;
    }

    public RemoteUser getAuthor() {
        return author;
    }

    /**
     * @param compareDateFormat SimpleDateFormat pattern
     * @return the author date in that format, "" when the commit has none
     */
    public String getCommitDate(String compareDateFormat) {
        // Unlike getDate, this builds a SimpleDateFormat from the given pattern and returns ""
        // rather than null when there is no timestamp. The timestamp is in epoch milliseconds, so
        // "yyyy-MM-dd" gives the author's day in the JVM's default time zone.
        return authorTimestamp == null ? "" : new SimpleDateFormat(compareDateFormat).format(new Date(authorTimestamp));
    }

    protected String getDate(String dateFormat) {
        // Returns null when there is no timestamp; both output methods below use it.
        return authorTimestamp == null ? null : CliUtils.getDateFormat(dateFormat).format(new Date(authorTimestamp));
    }

    public String getFormattedOutput(String dateFormat) {
        StringBuilder builder = new StringBuilder();
        builder.append('\n').append(CliUtils.prettyOutput("Project", project));
        builder.append('\n').append(CliUtils.prettyOutput("Repository", repository));
        builder.append('\n').append(CliUtils.prettyOutput("Id", id));
        builder.append('\n').append(CliUtils.prettyOutput("Author", author.getName()));
        builder.append('\n').append(CliUtils.prettyOutput("Author name", author.getDisplayName()));
        builder.append('\n').append(CliUtils.prettyOutput("Date", getDate(dateFormat)));
        // The raw field is passed, so a missing message reaches prettyOutput as null rather than
        // the "" that getMessage gives.
        builder.append('\n').append(CliUtils.prettyOutput("Message", message));
        builder.append('\n').append(CliUtils.prettyOutput("Parents", StringUtils.join(parents, ", ")));
        builder.append('\n');
        return builder.toString();
    }

    public static String getCsvHeader() {
        return "\"Project\",\"Repository\",\"Id\",\"Author\",\"Date\",\"Message\"";
    }

    /**
     * Appends one CSV row, ending with a newline.
     */
    public void appendCsv(StringBuilder builder, String dateFormat) {
        // Writes six columns in header order, then a newline, unlike the restriction row, which
        // leaves the newline to its caller.
        CliUtils.appendDoubleQuoteStringWithComma(builder, project);
        CliUtils.appendDoubleQuoteStringWithComma(builder, repository);
        CliUtils.appendDoubleQuoteStringWithComma(builder, id);
        CliUtils.appendDoubleQuoteStringWithComma(builder, author.getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getDate(dateFormat));
        CliUtils.appendDoubleQuoteString(builder, message);
        builder.append('\n');
    }

    public static String getRequestBase(RemoteRepository repository) {
        return repository.getRequest() + "/commits";
    }

    public static String getRequest(RemoteRepository repository, String commitId) {
        return getRequestBase(repository) + "/" + commitId;
    }
}
