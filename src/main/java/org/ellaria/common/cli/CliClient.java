package org.ellaria.common.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.ellaria.common.cli.objects.TrackingCounts;

import com.martiansoftware.jsap.CommandLineTokenizer;
import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;

/**
 * Base of the command-line clients: parses the options with JSAP, runs the action that a subclass
 * handles, prints its message and turns errors into a non-zero exit. It also runs the action lines
 * of the runFrom... actions and writes the data of get and list actions.
 */
public abstract class CliClient {

    /**
     * An error on the client side. doWork prints its message and exits with 1.
     */
    public static class ClientException extends Exception {
        private static final long serialVersionUID = 1L;

        public ClientException(String message) {
            super(message);
        }
    }

    /**
     * An option that is missing or has a value that is not valid.
     */
    public static class ParameterClientException extends ClientException {
        private static final long serialVersionUID = 1L;

        public ParameterClientException(String message) {
            super(message);
        }
    }

    /**
     * The server refused a request; the message holds the server's messages.
     */
    public static class RemoteRestException extends Exception {
        /**
         * This is not a ClientException, so callers catch both types.
         */
        private static final long serialVersionUID = 1L;

        public RemoteRestException(String message) {
            super(message);
        }
    }

    public static class RemoteResourceNotFoundException extends RemoteRestException {
        private static final long serialVersionUID = 1L;

        public RemoteResourceNotFoundException(String message) {
            super(message);
        }
    }

    protected JSAP jsap;
    protected JSAPResult jsapResult;
    /**
     * Keys are names without the @ signs that findReplace looks for.
     */
    protected Map<String, String> replaceMap = new HashMap<String, String>();

    /**
     * Runs the action named by --action and returns the message to print.
     */
    protected abstract String handleAction(String action) throws ClientException, RemoteRestException;

    /**
     * Registers the options common to all clients; subclasses add their own after these.
     */
    protected void addParameters(JSAP jsap) throws JSAPException {
        // String options default to "", so their getString is never null here. The code takes ""
        // to mean "not given".
        for (String name : new String[] { "server", "user", "password", "action", "file", "encoding", "dateFormat", "regex",
                "common" }) {
            addStringOption(jsap, name);
        }
        for (String name : new String[] { "quiet", "verbose", "debug", "simulate", "continue", "append" }) {
            jsap.registerParameter(new Switch(name, JSAP.NO_SHORTFLAG, name));
        }
        // With no --limit, the limit is Integer.MAX_VALUE.
        jsap.registerParameter(new FlaggedOption("limit", JSAP.INTEGER_PARSER, Integer.toString(Integer.MAX_VALUE),
                JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, "limit"));
    }

    protected void addStringOption(JSAP jsap, String name) throws JSAPException {
        jsap.registerParameter(new FlaggedOption(name, JSAP.STRING_PARSER, "", JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, name));
    }

    /**
     * Parses the command line into the options that the getters read.
     */
    public void parseParameters(String[] args) throws ParameterClientException {
        jsapResult = parse(getJsap().parse(args));
    }

    protected JSAP getJsap() {
        // The JSAP is built once and reused for every action line. A registration error, such as a
        // duplicate option name, is a programming error, so it is rethrown unchecked.
        if (jsap == null) {
            try {
                jsap = new JSAP();
                addParameters(jsap);
            } catch (JSAPException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return jsap;
    }

    protected JSAPResult parse(JSAPResult result) throws ParameterClientException {
        // All of JSAP's messages are joined with spaces into one exception.
        if (!result.success()) {
            StringBuilder message = new StringBuilder();
            for (Iterator<?> iterator = result.getErrorMessageIterator(); iterator.hasNext();) {
                message.append(message.length() > 0 ? " " : "").append(iterator.next());
            }
            throw new ParameterClientException(message.toString());
        }
        return result;
    }

    /**
     * Runs one command line: parses it, runs the action and prints its message. Answers the exit
     * code: 0 on success, else the error's message is printed and the code is not 0.
     */
    public int doWork(String[] args) {
        try {
            parseParameters(args);
            getOut().println(runAction());
            return 0;
        } catch (ClientException | RemoteRestException exception) {
            System.err.println(exception.getMessage());
        } catch (RuntimeException exception) {
            System.err.println("Unexpected error: " + exception.toString());
            // jsapResult is still null when the failure came before parsing finished, and getDebug
            // reads it.
            if (jsapResult != null && getDebug()) {
                exception.printStackTrace();
            }
        }
        // Any caught error ends with exit code 1.
        return 1;
    }

    protected String runAction() throws ClientException, RemoteRestException {
        String action = getString("action");
        // --action defaults to "", so "" means it was not given.
        if (action.equals("")) {
            throw new ParameterClientException("An action is required: use --action.");
        }
        return handleAction(action);
    }

    public JSAPResult getJsapResult() {
        return jsapResult;
    }

    public String getString(String name) {
        return jsapResult.getString(name);
    }

    public PrintStream getOut() {
        return System.out;
    }

    public boolean getDebug() {
        return jsapResult.getBoolean("debug");
    }

    public boolean getVerbose() {
        // --debug also turns on verbose.
        return jsapResult.getBoolean("verbose") || getDebug();
    }

    /**
     * The pattern of --regex, or null when it is not given.
     */
    public Pattern getRegexPattern() throws ParameterClientException {
        String regex = getString("regex");
        try {
            // An empty --regex means no filter. A bad pattern becomes a parameter error rather
            // than an unexpected one.
            return regex.equals("") ? null : Pattern.compile(regex);
        } catch (PatternSyntaxException exception) {
            throw new ParameterClientException("Invalid regex: " + exception.getMessage());
        }
    }

    public String getFileAsString(String file, String encoding) throws ClientException {
        try {
            // The whole file is read at once, as UTF-8 when no encoding is given.
            return new String(Files.readAllBytes(new File(file).toPath()), getCharset(encoding));
        } catch (IOException exception) {
            throw new ClientException("Unable to read file: '" + file + "'. " + exception.toString());
        }
    }

    protected Charset getCharset(String encoding) throws ParameterClientException {
        try {
            // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException.
            // Both are IllegalArgumentExceptions.
            return StringUtils.isBlank(encoding) ? Charset.forName("UTF-8") : Charset.forName(encoding);
        } catch (IllegalArgumentException exception) {
            throw new ParameterClientException("Invalid encoding: " + encoding);
        }
    }

    /**
     * Values that run lines refer to as @name@.
     */
    public Map<String, String> getReplaceMap() {
        return replaceMap;
    }

    public String findReplace(String line) {
        // Names are letters, digits and underscores. Unknown names stay as written: with proj=ABC,
        // "@proj@ @x@" gives "ABC @x@".
        Matcher matcher = Pattern.compile("@([A-Za-z0-9_]+)@").matcher(line);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = replaceMap.get(matcher.group(1));
            // quoteReplacement keeps $ and \ in values literal instead of being read as group
            // references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * The lines of --file, for the runFrom... actions.
     */
    public List<String> getRunFromLineList() throws ClientException {
        String file = getString("file");
        if (file.equals("")) {
            throw new ParameterClientException("A --file of action lines is required.");
        }
        List<String> list = new ArrayList<String>();
        // Both \n and \r\n endings split lines. String.split drops trailing empty strings, so
        // blank lines at the end of the file vanish.
        for (String line : getFileAsString(file, getString("encoding")).split("\\r?\\n")) {
            list.add(line);
        }
        return list;
    }

    /**
     * Blank lines and lines starting with # are no action lines.
     */
    public boolean isActionLine(String line, boolean quiet) {
        // Whitespace-only lines are skipped, and so is a # after leading spaces.
        return StringUtils.isNotBlank(line) && !line.trim().startsWith("#");
    }

    public String updateLineWithCommon(String line) {
        String common = getString("common");
        // The --common text is appended to each line after one space.
        return common.equals("") ? line : line + " " + common;
    }

    /**
     * Runs an action line as one action of this client, on its connection, and tells whether it
     * succeeded. With simulate, the line is only shown.
     */
    public boolean doSingleRunLine(String line, boolean quiet, boolean simulate) {
        if (simulate) {
            getOut().println("Simulate: " + line);
            return true;
        }
        if (!quiet) {
            getOut().println("Run: " + line);
        }
        // The outer run's options, such as --file and --continue, are saved and put back in
        // finally. Each line's runAction reads only that line's options.
        JSAPResult saved = jsapResult;
        try {
            // the line runs on this client's connection unless it names its own
            List<String> args = new ArrayList<String>();
            List<String> tokens = Arrays.asList(CommandLineTokenizer.tokenize(line));
            // The outer --server, --user and --password are copied only when the line does not
            // contain that exact token. An outer option that was not given copies as "".
            for (String name : new String[] { "server", "user", "password" }) {
                if (!tokens.contains("--" + name)) {
                    args.add("--" + name);
                    args.add(getString(name));
                }
            }
            args.addAll(tokens);
            jsapResult = parse(getJsap().parse(args.toArray(new String[args.size()])));
            String message = runAction();
            if (!quiet) {
                getOut().println(message);
            }
            return true;
        } catch (ClientException | RemoteRestException exception) {
            System.err.println(exception.getMessage());
        } catch (RuntimeException exception) {
            // A runtime error fails only this line. The run goes on and the line counts as failed.
            System.err.println("Unexpected error: " + exception.toString());
        } finally {
            jsapResult = saved;
        }
        return false;
    }

    /**
     * The closing message of a run; a run with failed lines is an error.
     */
    public String getRunActionCompletionMessage(TrackingCounts trackingCounts, boolean quiet) throws ClientException {
        String message = trackingCounts.getGood() + " actions were successful from file: " + getString("file") + ".";
        // Any failed line makes the whole run an error, so doWork exits with 1. For example, 5
        // good and 2 bad gives "Run completed with 2 errors. 5 actions were successful from file:
        // x."
        if (!trackingCounts.noBad()) {
            throw new ClientException("Run completed with " + trackingCounts.getBad() + " errors. " + message);
        }
        return "Run completed successfully. " + message;
    }

    public String standardFinishNew(String message, String data) throws ClientException {
        // Data is appended only when --append was given on the command line.
        return standardFinish(message, true, data, getString("encoding"), jsapResult.userSpecified("append"));
    }

    public String standardFinishNew(String message, StringBuilder builder) throws ClientException {
        return standardFinishNew(message, builder.toString());
    }

    public String standardFinishNew(String message, boolean hasData, StringBuilder builder) throws ClientException {
        return standardFinish(message, hasData, builder.toString(), getString("encoding"), jsapResult.userSpecified("append"));
    }

    /**
     * The data goes after the message, or into --file, and the message then says where it went.
     */
    public String standardFinish(String message, boolean hasData, String data, String encoding, boolean append)
            throws ClientException {
        String file = getString("file");
        // With no data, only the message is answered and no file is touched.
        if (!hasData) {
            return message;
        }
        if (file.equals("")) {
            // One leading '\n' and one ending newline are removed, to match getFormattedOutput
            // text that begins and ends with '\n'.
            return message + "\n" + StringUtils.chomp(StringUtils.removeStart(data, "\n"));
        }
        // The file gets the data unchanged. Without append, an existing file is overwritten.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), getCharset(encoding))) {
            writer.write(data);
        } catch (IOException exception) {
            throw new ClientException("Unable to write file: '" + file + "'. " + exception.toString());
        }
        // The message names the file by its absolute path.
        return message + " " + (append ? "appended" : "written") + " to file: " + new File(file).getAbsolutePath();
    }

    /**
     * True when the data will be appended to a file that has data already, so a CSV header is
     * left out.
     */
    public boolean isExistingFileWithAppend() {
        File file = new File(getString("file"));
        // True only with --append, a --file, and an existing file that is not empty.
        return jsapResult.userSpecified("append") && !getString("file").equals("") && file.exists() && file.length() > 0;
    }
}
