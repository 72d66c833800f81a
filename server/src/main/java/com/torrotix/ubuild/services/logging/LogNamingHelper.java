/*
 * Builds and parses the relative and absolute paths of log files for build requests, workflow
 * cases, job traces and step traces. Each entity gets a directory under a type prefix from
 * LoggingService, with its id split into three-digit groups taken from the right, and the standard
 * log name beneath it. Log file names encode words and a mime type between '$' separators, which
 * getName, split, getMimeType and createDerivedRelativeLogFile pick apart or rewrite.
 * parseJobTraceId and parseStepTraceIndex reverse the directory layout after normalizing
 * separators, and return -1 when a path does not fit it.
 */
package com.torrotix.ubuild.services.logging;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.runtime.scripting.PropertyEvaluator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * A utility class for encapsulating the logic around creating log file names.
 */
public class LogNamingHelper {

    private static final Logger log = Logger.getLogger(LogNamingHelper.class.getName());

    public static final String LOG_NAME = "log.txt";

    /**
     * getName maps a file with this name, compared ignoring case, to the word output.
     */
    public static final String STEP_OUTPUT_LOG_NAME = "stdOut.txt";

    public static final String STEP_ERROR_LOG_NAME = "stdErr.txt";

    /**
     * Word separator seed in a log name.
     */
    private final static char SEP = '$';

    /**
     * Singleton
     */
    private static LogNamingHelper instance = new LogNamingHelper();

    public static LogNamingHelper getInstance() {
        return instance;
    }

    /**
     * Creates the name of the log file (including the full path) for a build request.
     */
    public File createAbsoluteLogFile(BuildRequest request) {
        return createAbsoluteRequestLogFile(request.getId());
    }

    public File createAbsoluteRequestLogFile(Long requestId) {
        File result = null;
        
        // When the logs directory property resolves to null, no file is built and null is
        // returned.
        String logDirPath = getLogDirPath();
        if (logDirPath != null) {
            File logDir = new File(logDirPath);
            File logFile = createRelativeRequestLogFile(requestId);
            // With '/' as separator, request 123 gives br/123/log.txt, which is resolved under the
            // logs directory.
            result = new File(logDir, logFile.getPath());
        }
        
        return result;
    }

    public String getLogDirPath() {
        return PropertyEvaluator.resolve("server/logs.dir");
    }

    /**
     * Creates the name of the log file for a build request.
     */
    public File createRelativeLogFile(BuildRequest request) {
        return createRelativeRequestLogFile(request.getId());
    }


    public File createRelativeRequestLogFile(Long requestId) {
        return new File(getRequestDir(requestId), LOG_NAME);
    }

    /**
     * Creates the name of the log file for a workflow case.
     */
    public File createRelativeLogFile(WorkflowCase workflow) {
        return new File(getWorkflowDir(workflow), LOG_NAME);
    }

    /**
     * Creates the name of the log file for a job trace.
     */
    public File createRelativeLogFile(JobTrace jobTrace) {
        return new File(getJobTraceDir(jobTrace), LOG_NAME);
    }
    
    /**
     * Create the log file for a step trace.
     */
    public File createRelativeLogFile(StepTrace stepTrace) {
        // The step trace log sits in its own step subdirectory, e.g. job/234/1/step2/log.txt.
        return new File(getStepTracePath(stepTrace), LOG_NAME);
    }

    /**
     * Creates a log file with the given name in the directory of the
     * step trace's job trace.
     */
    public File createRelativeLogFileWithFilename(StepTrace stepTrace, String filename){
        File result = null;
        JobTrace jobTrace = stepTrace.getJobTrace();
        // Unlike createRelativeLogFile(StepTrace), this puts the file directly in the job trace
        // directory, not in the step subdirectory.
        result = new File(getJobTraceDir(jobTrace), filename);
        return result;
    }

    public String getPrefix(StepTrace stepTrace) {
        Integer stepSeq = stepTrace.getSeq();
        // Sequence 4 gives 4$. A null sequence becomes the text null$.
        return "" + stepSeq + LogNamingHelper.SEP;
    }

    /**
     * Extracts the "word" from the log name.
     */
    public String getName(String filename) {
        String result = null;
        // Keeps the text after the last '$', or the whole name when there is none, since
        // lastIndexOf then gives -1. For example 4$compile.log becomes compile.log, and below it
        // becomes compile.
        result = filename.substring(filename.lastIndexOf(LogNamingHelper.SEP) + 1);

        if ("commandOutput.zip".equalsIgnoreCase(result) ||
                STEP_OUTPUT_LOG_NAME.equalsIgnoreCase(result)) {
            result = "output";
        } else {
            // This test is case-sensitive, unlike the two names above, so build.LOG keeps its
            // extension.
            if (getExtension(result).equals(".log")) {
                result = result.substring(0, result.length() - ".log".length());
            }
        }

        return result;
    }

    public File createDerivedRelativeLogFile(File sourceLog, String newMimeType, String newExt){
        File result = null;
        String path = sourceLog.getPath();
        // The source path must already contain a $type$subtype$ segment, because replaceMimeType
        // looks up the old one to cut it out.
        path = replaceExtension(path, newExt);
        path = replaceMimeType(path, newMimeType);
        result = new File(path);
        return result;
    }

    public String getMimeType(File log){
        String result = null;
        result = getMimeType(log.getPath());
        if (result != null) {
            // Strips the outer '$' and turns the middle one into '/'. For 4$text$plain$out.txt the
            // helper returns $text$plain$, which becomes text/plain.
            result = result.substring(1, result.length() - 1);
            result = result.replace(LogNamingHelper.SEP, '/');
        }
        return result;
    }

    public String getStepTracePath(long jobTraceId, Integer stepSeq) {
        // With '/' as separator, job id 1234 and sequence 2 give job/234/1/step2.
        return getJobTraceDir(jobTraceId) + File.separatorChar + LoggingService.STEP_SEQ_PREFIX + stepSeq;
    }

    public String getStepTracePath(StepTrace stepTrace) {
        return getStepTracePath(stepTrace.getJobTrace().getId().longValue(), stepTrace.getSeq());
    }

    public String getJobTraceDir(JobTrace jobTrace) {
        return LoggingService.JOB_TRACE_LOG_PREFIX + File.separatorChar + getDirForId(jobTrace.getId());
    }

    public String getJobTraceDir(Long jobTraceId) {
        return LoggingService.JOB_TRACE_LOG_PREFIX + File.separatorChar + getDirForId(jobTraceId);
    }

    public String getRequestDir(BuildRequest request) {
        return getRequestDir(request.getId());
    }

    public String getRequestDir(Long requestId) {
        return LoggingService.BUILD_REQUEST_LOG_PREFIX + File.separatorChar + getDirForId(requestId);
    }

    public String getWorkflowDir(WorkflowCase workflow) {
        return LoggingService.WORKFLOW_CASE_LOG_PREFIX + File.separatorChar + getDirForId(workflow.getId());
    }

    public String getWorkflowDir(Long workflowId) {
        return LoggingService.WORKFLOW_CASE_LOG_PREFIX + File.separatorChar + getDirForId(workflowId);
    }

    public long parseJobTraceId(String logPath) {
        logPath = correctLogNameSeparators(logPath);
        // Assumes the path starts with the job prefix and one separator, so the id text begins
        // right after them.
        int idStartIndex = LoggingService.JOB_TRACE_LOG_PREFIX.length() + 1;
        int lastSepIndex = logPath.lastIndexOf(LoggingService.JOB_TRACE_ID_END);
        // Subtracting 1 points at the separator before step. When step is absent this is -2, and
        // the last separator is used instead.
        int stepSepIndex = logPath.indexOf(LoggingService.STEP_SEQ_PREFIX) - 1;

        // If not found, use the last separator index as the end of the job trace id.
        int idEndIndex = (stepSepIndex > 0) ? stepSepIndex : lastSepIndex;

        if (idEndIndex > 0) {
            // For job/234/1/step2/log.txt the start is 4 and the end is 9, giving 234/1.
            String jobTraceIdStr = logPath.substring(idStartIndex, idEndIndex);

            if (jobTraceIdStr != null) {
                StringBuilder idBuf = new StringBuilder();
                StringTokenizer tokenizer = new StringTokenizer(jobTraceIdStr);
                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken(File.separator);
                    // Each token is inserted at the front, which puts the groups back into id
                    // order: 234, then 1, gives 1234.
                    idBuf.insert(0, token);
                }

                try {
                    return Long.parseLong(idBuf.toString());
                } catch (NumberFormatException e) {
                    log.debug("Unable to determine the job trace id from filename = '" + logPath + "', '" +
                            jobTraceIdStr + "', is not a number!");
                }
            }
        }

        // -1 marks a path that does not match the job layout or whose id text is not a number.
        return -1;
    }

    public Integer parseStepTraceIndex(String logPath) {
        logPath = correctLogNameSeparators(logPath);
        int stepStartIndex = logPath.indexOf(LoggingService.STEP_SEQ_PREFIX);
        int stepEndIndex = logPath.lastIndexOf(LoggingService.STEP_SEQ_END);

        // The step marker must come after index 0 and before the last separator. For
        // job/234/1/step2/log.txt the text between step and the last '/' is 2.
        if (stepStartIndex > 0 && stepStartIndex < stepEndIndex) {
            String stepTraceIndexStr = logPath.substring(stepStartIndex + LoggingService.STEP_SEQ_PREFIX.length(), stepEndIndex);

            if (stepTraceIndexStr != null) {
                try {
                    return Integer.parseInt(stepTraceIndexStr);
                } catch (NumberFormatException e) {
                    log.warn("Unable to determine the step trace index, '" + stepTraceIndexStr + "' is not a number!");
                }
            }
        }

        return -1;
    }

    protected String correctLogNameSeparators(String logName) {
        // Collapses each run of slashes or backslashes into one platform separator.
        // quoteReplacement stops a backslash separator from being read as an escape in the
        // replacement.
        return logName.replaceAll("[\\\\/]+", Matcher.quoteReplacement(File.separator));
    }

    public String[] split(String name) {
        int extIndex = name.lastIndexOf('.');

        // Cuts from the last dot on. The tokenizer then skips empty tokens, so 4$compile$$out.log
        // gives 4, compile and out.
        if (extIndex != -1 && extIndex < name.length()) {
            name = name.substring(0, extIndex);
        }

        List<String> stringList = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(name, "" + LogNamingHelper.SEP);

        while (tokenizer.hasMoreTokens()) {
            stringList.add(tokenizer.nextToken());
        }

        String[] result = new String[stringList.size()];
        result = stringList.toArray(result);
        return result;
    }

    private String getMimeType(String path){
        String result = null;
        // Needs at least three '$' to find "$type$subtype$". With fewer, null is returned.
        int end = path.lastIndexOf(SEP);
        if (end != -1) {
            int start = path.lastIndexOf(SEP, end - 1);
            if (start != -1) {
                start = path.lastIndexOf(SEP, start - 1);
                if (start != -1) {
                    // The result keeps both outer '$', e.g. $text$plain$, and getMimeType(File)
                    // and replaceMimeType depend on that form.
                    result = path.substring(start, end + 1);
                }
            }
        }
        return result;
    }

    private String replaceExtension(String path, String newExt){
        String result = path;

        // A bare extension such as txt gets a leading dot. An empty string makes charAt throw
        // StringIndexOutOfBoundsException.
        if (newExt.charAt(0) != '.') {
            newExt = "." + newExt;
        }

        int oldExtIndex = result.lastIndexOf('.');
        // With no dot at all, the new extension is simply appended.
        if (oldExtIndex == -1) {
            oldExtIndex = result.length();
        }
        result = result.substring(0, oldExtIndex) + newExt;
        return result;
    }

    private String getExtension(String path){
        String result = "";
        int extIndex = path.lastIndexOf('.');
        if (extIndex != -1 && extIndex < path.length()){
            result = path.substring(extIndex);
        }
        return result;
    }

    /**
     * @param newMimeType Accepts both .../... and $...$ formats.
     */
    private String replaceMimeType(String path, String newMimeType){
        String result = null;

        // The slash form text/plain becomes $text$plain. A value that already holds '$' is taken
        // as it is, and the outer '$' are then trimmed so both forms reduce to text$plain.
        if (newMimeType.indexOf(SEP) == -1) {
            newMimeType = SEP + newMimeType.replace('/', LogNamingHelper.SEP);
        }

        if (newMimeType.charAt(0) == SEP) {
            newMimeType = newMimeType.substring(1);
        }

        int lastChar = newMimeType.length() - 1;
        if (newMimeType.charAt(lastChar) == SEP) {
            newMimeType = newMimeType.substring(0, lastChar);
        }

        // Remove old mimeType.
        String oldMimeType = getMimeType(path);
        // Takes the segment nearest the end, the one getMimeType found, and re-adds its '$' around
        // the new type. For example 4$text$plain$out.txt with application/zip becomes
        // 4$application$zip$out.txt.
        int oldMimeTypeIndex = path.lastIndexOf(oldMimeType);
        String prefix = path.substring(0, oldMimeTypeIndex);
        String suffix = path.substring(oldMimeTypeIndex + oldMimeType.length());

        // Insert new mimeType.
        result = prefix + SEP + newMimeType + SEP + suffix;

        return result;
    }

    /**
     * Reduces the given id to a string which is suitable to use
     * as a directory: groups of three digits, starting from the end.
     */
    protected String getDirForId(Long id) {
        // Groups of three digits are taken from the right and written in that reversed order. With
        // '/' as separator, 1234567 becomes 567/234/1. The loop runs once per group and adds a
        // separator after every group except the last.
        StringBuilder dir = new StringBuilder();
        String idStr = String.valueOf(id);
        int end = idStr.length();
        int start = Math.max(0, end - 3);
        for (int i = 0; i * 3 < idStr.length(); i++) {
            dir.append(idStr.substring(start, end));
            if (end > 3) {
                dir.append(File.separatorChar);
            }
            end = start;
            start = Math.max(0, end - 3);
        }
        return dir.toString();
    }
}
