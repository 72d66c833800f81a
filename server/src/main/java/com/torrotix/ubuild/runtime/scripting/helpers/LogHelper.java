package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.commons.logfile.ILogFile;
import com.torrotix.commons.logfile.RemoteLogFileFactory;
import com.torrotix.commons.util.IO;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.runtime.paths.LogPathHelper;
import com.torrotix.ubuild.services.file.FileInfo;
import com.torrotix.ubuild.services.logging.LogNamingHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Holds no state and every method is static, so paths are worked out afresh on each call and calls
 * may come in any order.
 */
public final class LogHelper {

    public static String getLog(final WorkflowCase wcase)
    throws IOException {

        if (wcase == null) {
            throw new IllegalArgumentException(
                "The parameter wcase must be non-null.");
        }

        // The workflow case's log location comes from LogNamingHelper rather than from a step
        // directory.
        final File relLogFile =
            LogNamingHelper.getInstance().createRelativeLogFile(wcase);

        return getLogAsString(relLogFile);
    }


    public static String getLog(final WorkflowCase wcase,
                                final long startLine,
                                final long endLine)
    throws IOException {

        if (wcase == null) {
            throw new IllegalArgumentException(
                "The parameter wcase must be non-null.");
        }

        final File relLogFile =
            LogNamingHelper.getInstance().createRelativeLogFile(wcase);

        // startLine and endLine reach ILogFile.getLines unchanged; no range check is made here.
        return getLogLinesAsString(relLogFile, startLine, endLine);
    }


    public static long getLogLineCount(final WorkflowCase wcase)
    throws IOException {

        if (wcase == null) {
            throw new IllegalArgumentException(
                "The parameter wcase must be non-null.");
        }

        final File relLogFile =
            LogNamingHelper.getInstance().createRelativeLogFile(wcase);

        // Gives -1 when the factory supplies no log file, otherwise that file's own line count.
        return getLogLineCount(relLogFile);
    }


    public static String getLog(final JobTrace job)
    throws IOException {

        if (job == null) {
            throw new IllegalArgumentException(
                "The parameter job must be non-null.");
        }

        final File relLogFile =
            LogNamingHelper.getInstance().createRelativeLogFile(job);

        return getLogAsString(relLogFile);
    }


    public static String getLog(final JobTrace jobTrace,
                                final long startLine,
                                final long endLine)
    throws IOException {

        if (jobTrace == null) {
            throw new IllegalArgumentException(
                "The parameter job must be non-null.");
        }

        final File relLogFile =
            LogNamingHelper.getInstance().createRelativeLogFile(jobTrace);

        return getLogLinesAsString(relLogFile, startLine, endLine);
    }


    public static long getLogLineCount(final JobTrace jobTrace)
    throws IOException {

        if (jobTrace == null) {
            throw new IllegalArgumentException(
                "The parameter job must be non-null.");
        }

        final File relLogFile =
            LogNamingHelper.getInstance().createRelativeLogFile(jobTrace);

        return getLogLineCount(relLogFile);
    }


    public static String getLog(final StepTrace stepTrace)
    throws IOException {

        if (stepTrace == null) {
            throw new IllegalArgumentException(
                "The parameter step must be non-null.");
        }

        // Step logs are read from "log.txt" inside the step trace directory.
        final File relLogFile = getRelativeLogFile(stepTrace);

        return getLogAsString(relLogFile);
    }


    public static String getLog(final StepTrace stepTrace,
                                final long startLine,
                                final long endLine)
    throws IOException {

        if (stepTrace == null) {
            throw new IllegalArgumentException(
                "The parameter stepTrace must be non-null.");
        }

        final File relLogFile = getRelativeLogFile(stepTrace);

        return getLogLinesAsString(relLogFile, startLine, endLine);
    }


    public static long getLogLineCount(final StepTrace stepTrace)
    throws IOException {

        if (stepTrace == null) {
            throw new IllegalArgumentException(
                "The parameter stepTrace must be non-null.");
        }

        final File relLogFile = getRelativeLogFile(stepTrace);

        return getLogLineCount(relLogFile);
    }


    public static String getOutput(final StepTrace stepTrace)
    throws IOException {

        if (stepTrace == null) {
            throw new IllegalArgumentException(
                "The parameter stepTrace must be non-null.");
        }

        // Standard output is read from "stdOut.txt" in the step trace directory.
        final File relOutputFile = getRelativeOutputFile(stepTrace);

        return getLogAsString(relOutputFile);
    }


    public static LineNumberReader getOutputReader(StepTrace stepTrace)
    throws IOException {

        // Stays null when the file is not readable or gives no stream, so callers must check for
        // null.
        LineNumberReader result = null;

        if (stepTrace == null) {
            throw new IllegalArgumentException(
                "The parameter stepTrace must be non-null.");
        }

        final File outputFile = getRelativeOutputFile(stepTrace);
        // Every factory call in this class passes the relative File's path string and true in the
        // same way.
        ILogFile logFile = RemoteLogFileFactory.getInstance(outputFile.getPath(), true);
        if (logFile.isReadable()) {
			InputStream in = logFile.getInputStream();
			if (in != null) {
				// The stream is decoded as UTF-8 and wrapped for line numbering; this method does
				// not close it, so the caller owns the returned reader and must close it.
				result = IO.number(IO.reader(in, Charset.forName("UTF-8")));
			}
        }
        return result;
    }


    public static String getOutput(final StepTrace stepTrace,
                                   final long startLine,
                                   final long endLine)
    throws IOException {

        if (stepTrace == null) {
            throw new IllegalArgumentException(
                "The parameter stepTrace must be non-null.");
        }

        final File relOutputFile = getRelativeOutputFile(stepTrace);

        return getLogLinesAsString(relOutputFile, startLine, endLine);
    }


    public static long getOutputLineCount(final StepTrace stepTrace)
    throws IOException {

        if (stepTrace == null) {
            throw new IllegalArgumentException(
                "The parameter stepTrace must be non-null.");
        }

        final File relOutputFile = getRelativeOutputFile(stepTrace);

        return getLogLineCount(relOutputFile);
    }

    // Can be null if not set/available
    public static FileInfo getOutputFile(final StepTrace stepTrace)
    throws IOException {
        FileInfo outputFileInfo = null;

        // Scans the files LogPathHelper lists for this step; the first whose name equals
        // "stdOut.txt" exactly (case-sensitive) is returned, and null if none matches.
        final List<FileInfo> logFileInfoList =
            LogPathHelper.getInstance().
            getLogFileInfoList(stepTrace);

        for (final FileInfo logFileInfo : logFileInfoList) {
            if (logFileInfo.getName().equals("stdOut.txt")) {
                outputFileInfo = logFileInfo;
                break;
            }
        }
        return outputFileInfo;
    }

    // Return the post-processing lines of interest of the stdout file
    public static int[] getOutputErrorLines(StepTrace stepTrace)
    throws IOException {
        // Uses the same stdOut.txt path as getOutput, but reads only the post-processing line
        // numbers, not the text.
        final File relOutputFile = getRelativeOutputFile(stepTrace);

        ILogFile logFile = RemoteLogFileFactory.getInstance(relOutputFile.getPath(), true);
        List<Integer> linesOfInterest = logFile.getPostProcessingLinesOfInterest();

        if (linesOfInterest == null) {
            return new int[0]; // no post-processing data
        }

        // Copies the Integer list into a primitive array of the same size and order; for example
        // [3, 17] becomes int[]{3, 17}.
        int[] result = new int[linesOfInterest.size()];

        for (int i = 0; i < linesOfInterest.size(); i++) {
            result[i] = linesOfInterest.get(i);
        }

        return result;
    }

    // Standard error: same APIs as for the output.
    public static String getError(final StepTrace stepTrace)
    throws IOException {

        if (stepTrace == null) {
            throw new IllegalArgumentException(
                "The parameter stepTrace must be non-null.");
        }

        // Standard error is read from "stdErr.txt"; the error methods below mirror the output
        // methods with this file.
        final File relErrorFile = getRelativeErrorFile(stepTrace);

        return getLogAsString(relErrorFile);
    }


    public static LineNumberReader getErrorReader(StepTrace stepTrace)
    throws IOException {

        LineNumberReader result = null;

        if (stepTrace == null) {
            throw new IllegalArgumentException(
                "The parameter stepTrace must be non-null.");
        }

        // Same pattern as getOutputReader: null when the file is unreadable or gives no stream,
        // otherwise a UTF-8 line-numbering reader that the caller must close.
        final File outputFile = getRelativeErrorFile(stepTrace);
        ILogFile logFile = RemoteLogFileFactory.getInstance(outputFile.getPath(), true);
        if (logFile.isReadable()) {
			InputStream in = logFile.getInputStream();
			if (in != null) {
				result = IO.number(IO.reader(in, Charset.forName("UTF-8")));
			}
        }
        return result;
    }


    public static String getError(final StepTrace stepTrace,
                                  final long startLine,
                                  final long endLine)
    throws IOException {

        if (stepTrace == null) {
            throw new IllegalArgumentException(
                "The parameter stepTrace must be non-null.");
        }

        final File relErrorFile = getRelativeErrorFile(stepTrace);

        return getLogLinesAsString(relErrorFile, startLine, endLine);
    }


    public static long getErrorLineCount(final StepTrace stepTrace)
    throws IOException {

        if (stepTrace == null) {
            throw new IllegalArgumentException(
                "The parameter stepTrace must be non-null.");
        }

        final File relErrorFile = getRelativeErrorFile(stepTrace);

        return getLogLineCount(relErrorFile);
    }

    // Can be null if not set/available
    public static FileInfo getErrorFile(final StepTrace stepTrace)
    throws IOException {
        FileInfo outputFileInfo = null;

        final List<FileInfo> logFileInfoList =
            LogPathHelper.getInstance().
            getLogFileInfoList(stepTrace);

        for (final FileInfo logFileInfo : logFileInfoList) {
            // Matches "stdErr.txt" exactly, the same name getRelativeErrorFile builds; the first
            // match wins.
            if (logFileInfo.getName().equals("stdErr.txt")) {
                outputFileInfo = logFileInfo;
                break;
            }
        }
        return outputFileInfo;
    }

    // Return the post-processing lines of interest of the stderr file
    public static int[] getErrorErrorLines(StepTrace stepTrace)
    throws IOException {
        // Reads the post-processing lines of stdErr.txt and copies them as getOutputErrorLines
        // does.
        final File relOutputFile = getRelativeErrorFile(stepTrace);

        ILogFile logFile = RemoteLogFileFactory.getInstance(relOutputFile.getPath(), true);
        List<Integer> linesOfInterest = logFile.getPostProcessingLinesOfInterest();

        if (linesOfInterest == null) {
            return new int[0]; // no post-processing data
        }

        int[] result = new int[linesOfInterest.size()];

        for (int i = 0; i < linesOfInterest.size(); i++) {
            result[i] = linesOfInterest.get(i);
        }

        return result;
    }

    /**
     * Shared by every count method and by getLogAsString; -1 marks a file the factory could not
     * supply.
     */
    private static long getLogLineCount(final File relLogFile)
    throws IOException{

        final ILogFile logFile =
            RemoteLogFileFactory.getInstance(relLogFile.getPath(), true);

        if (logFile == null) {
            return -1;
        } else {
            return logFile.getLineCount();
        }
    }

    private static String getLogAsString(final File relLogFile)
    throws IOException {

        // Asks the factory twice, once for the count and once for the lines; a 120-line log is
        // read as getLines(0, 120). If no file is found the count is -1, but getLogLinesAsString
        // then also finds no file and returns "".
        return getLogLinesAsString(relLogFile, 0, getLogLineCount(relLogFile));
    }

    private static String getLogLinesAsString(
        final File relLogFile,
        final long startLine,
        final long endLine)
    throws IOException {

        // This class keeps no ILogFile between calls; each read asks the factory again.
        final ILogFile logFile =
            RemoteLogFileFactory.getInstance(relLogFile.getPath(), true);

        if (logFile == null) {
            return "";
        } else {
            final String content = logFile.getLines(startLine, endLine);

            // Callers never get null here: both a missing file and null content become "".
            return (content == null) ? "" : content;
        }
    }

    /**
     * The three step-file helpers differ only in the file name joined onto the step trace path
     * from LogNamingHelper.
     */
    private static File getRelativeLogFile(final StepTrace stepTrace) {
        String stepTraceDir =
            LogNamingHelper.getInstance().getStepTracePath(stepTrace);
        return new File(stepTraceDir, "log.txt");
    }

    private static File getRelativeErrorFile(final StepTrace stepTrace) {
        String stepTraceDir =
            LogNamingHelper.getInstance().getStepTracePath(stepTrace);
        return new File(stepTraceDir, "stdErr.txt");
    }

    private static File getRelativeOutputFile(final StepTrace stepTrace) {
        String stepTraceDir =
            LogNamingHelper.getInstance().getStepTracePath(stepTrace);
        return new File(stepTraceDir, "stdOut.txt");
    }

    /**
     * Private so the class is never instantiated; callers use only its static methods.
     */
    private LogHelper() {
    }
}
