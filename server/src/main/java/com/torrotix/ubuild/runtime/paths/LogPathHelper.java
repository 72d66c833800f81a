/*
 * Locates server log files for job traces, workflow cases and single steps under the logs
 * directory placeholder, and leaves directory naming to LogNamingHelper. Paths are built
 * unresolved and become real File objects only through ParameterResolver. Each FileInfo pairs the
 * resolved file with its unresolved path and a deep flag. For a step, the directory is listed and
 * files that are missing, empty or end in .lines are dropped; a running step with no listed
 * stdOut.txt gets a placeholder entry for that file.
 */
package com.torrotix.ubuild.runtime.paths;

import com.google.inject.Inject;
import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.workflow.WorkflowCase;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.services.file.FileInfo;
import com.torrotix.ubuild.services.logging.LogNamingHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class LogPathHelper {

    public static final String DEFAULT_ERROR_LOG = "error.log";

    public static final String JOB_TRACE_LOG_PREFIX = "job";
    public static final String BUILD_REQUEST_LOG_PREFIX = "br";
    public static final String BUILD_REQUEST_ID_END = File.separator;
    public static final String WORKFLOW_CASE_LOG_PREFIX = "wf";
    public static final String WORKFLOW_CASE_ID_END = File.separator;
    public static final String JOB_TRACE_ID_END = File.separator;
    
    /**
     * The instance is created eagerly when the class loads, so getInstance returns a usable helper
     * even when nothing injects this field.
     */
    @Inject
    private static LogPathHelper instance = new LogPathHelper();
    
    public static LogPathHelper getInstance() {
        return instance;
    }
    
    public String getBaseLogPath() {
        return "${server/logs.dir}";
    }
    
    public String[] getLogNameArray(StepTrace stepTrace) {
        File[] files = getLogFileArray(stepTrace);
        String[] result = new String[files.length];
        
        for (int i = 0; i < files.length; i++) {
            result[i] = files[i].getName();
        }
        return result;
    }
    
    /**
     * The step directory is derived from the job trace id and the step sequence, so stepTrace must
     * have a job trace.
     */
    private File[] getLogFileArray(StepTrace stepTrace) {
        String stepTraceBasePath = getStepTraceBaseLogPath(stepTrace.getJobTrace().getId(),
                stepTrace.getSeq());

        
        File stepTraceBaseDir = new File(ParameterResolver.resolve(stepTraceBasePath));  
        
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                boolean result = false;
                
                File file = new File(dir, name);
                
                // Drops names that no longer exist and zero-length files, so an output file that
                // has been created but not yet written is not listed.
                if (!file.exists() || file.length() == 0) {
                    result = false;
                }
                else if (!name.endsWith(".lines")) {
                    result = true;
                }
                
                return result;
            }
        };

        // listFiles returns null when the directory is absent or cannot be read; returning an
        // empty array spares callers a null check.
        File[] files = stepTraceBaseDir.listFiles(filter);
        return files == null ? new File[0] : files;
    }
    
    public String getJobTraceBaseLogPath(JobTrace jobTrace) {
        return getBaseLogPath() 
                + File.separator + LogNamingHelper.getInstance().getJobTraceDir(jobTrace);
    }
    
    public String getWorkflowCaseLogDirPath(WorkflowCase workflowCase) {
        return getBaseLogPath() 
                + File.separator + LogNamingHelper.getInstance().getWorkflowDir(workflowCase);
    }
    
    public FileInfo getBaseLogFileInfo() {
        return pathToFileInfo(getBaseLogPath(), false);
    }

    /**
     * Returns one FileInfo per listed step log, in listFiles order, and appends at most one
     * stdOut.txt placeholder at the end; a missing step directory for a step that is not running
     * gives an empty list.
     */
    public List<FileInfo> getLogFileInfoList(StepTrace stepTrace) {

        List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
                
        String baseLogPath = getBaseLogPath();
        File baseDir = new File(ParameterResolver.resolve(baseLogPath));

        File[] files = getLogFileArray(stepTrace);
        if (files != null) {

            boolean hasOutput = false;
            
            for (File file : files) {
                if ("stdOut.txt".equals(file.getName())) {
                    hasOutput = true;
                }
                // The stored path is the logs placeholder plus the file's path relative to the
                // resolved logs directory, so the entry keeps its placeholder form.
                String relativePath = FileUtils.getRelativeFileName(baseDir, file);
                String unresolvePath = baseLogPath + File.separator + relativePath;
                fileInfoList.add(new FileInfo(file, unresolvePath, false));
            }
            
            // if there are no output logs and the step is currently running,
            // we need to create the virtual FileInfo.
            if (!hasOutput && 
                  (stepTrace.getStatus() != null && stepTrace.getStatus().isRunning())) {
                // Because empty files are filtered out, a running step whose stdOut.txt is missing
                // or still empty would otherwise have no output entry; the File added here may not
                // exist yet.
                String stepTraceBasePath = getStepTraceBaseLogPath(stepTrace.getJobTrace().getId(),
                        stepTrace.getSeq());

                File stepTraceBaseDir = new File(ParameterResolver.resolve(stepTraceBasePath));  

                File outputFile = new File(stepTraceBaseDir, "stdOut.txt");
                String relativePath = FileUtils.getRelativeFileName(baseDir, outputFile);
                String unresolvePath = baseLogPath + File.separator + relativePath;

                fileInfoList.add(new FileInfo(outputFile, unresolvePath, false));
            }
        }

        return fileInfoList;
        
    }
    
    
    public FileInfo getJobTraceBaseLogFileInfo(JobTrace jobTrace) {
        return pathToFileInfo(getJobTraceBaseLogPath(jobTrace), true);
    }
    
    public FileInfo getWorkflowCaseLogDirFileInfo(WorkflowCase workflowCase) {
        return pathToFileInfo(getWorkflowCaseLogDirPath(workflowCase), true);
    }
    
    /**
     * relativePath is joined to the logs placeholder with the platform separator and reported with
     * deep set to true, like the job trace and workflow case directories, whereas the base log
     * directory uses false.
     */
    public FileInfo getLogFileInfo(String relativePath) {
        String fullPath = StringUtil.join(new String[]{getBaseLogPath(), relativePath}, File.separator);
        return pathToFileInfo(fullPath, true);
    }
    
    public String getStepTraceBaseLogPath(long jobTraceId, Integer stepSeq) {
        return getBaseLogPath() + File.separator + getStepTraceRelativeBaseLogPath(jobTraceId, stepSeq);
    }
   
    public String getStepTraceRelativeBaseLogPath(long jobTraceId, Integer stepSeq) {
        return LogNamingHelper.getInstance().getStepTracePath(jobTraceId, stepSeq);
    }
    
    /**
     * Resolves the placeholders only to build the File; the FileInfo keeps the unresolved path
     * alongside it.
     */
    private FileInfo pathToFileInfo(String unresolvedPath, boolean deep) {
        String resolvedPath = ParameterResolver.resolve(unresolvedPath);
        File file = new File(resolvedPath);
        return new FileInfo(file, unresolvedPath, deep);
    }
}
