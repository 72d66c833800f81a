package com.torrotix.ubuild.runtime.scripting.helpers;

import com.torrotix.integration.origami.commons.fileutils.FileUtils;
import com.torrotix.commons.util.IO;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.runtime.paths.PublishPathHelper;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Writer;

/*******************************************************************************
 * Helper methods for scripts.
 * 
 * This class is intended to provide scripts with tools for reporting data.
 ******************************************************************************/
public class ReportHelper {
    static public void publishBuildLifeReportFile(String reportName, String fileName, String content) throws Exception {
        // The string is encoded as UTF-8 bytes so it can reuse the stream overload.
        publishBuildLifeReportFile(reportName, fileName, new ByteArrayInputStream(content.getBytes("UTF-8"))); 
    }

    static public void publishBuildLifeReportFile(String reportName, String fileName, InputStream content) throws Exception {
        // The writer is closed in the finally block, so the report file is closed even if copying
        // fails.
        Writer writer = publishBuildLifeReportFile(reportName, fileName);
        try {
            IO.copy(IO.reader(content), writer);            
        }
        finally {
            writer.close();
        }
    }

    /**
     * Returns a Writer into a file with the given fileName in the publish
     * directory of the given report. The writer must be closed when the file
     * is complete.
     */
    static public Writer publishBuildLifeReportFile(String reportName, String fileName) throws Exception {
        
        // make sure we have a build life to use
        BuildLife buildLife = BuildLifeLookup.getCurrent();
        // A current build life and job trace are both required. The publish path is derived from
        // the job trace, so neither can be missing.
        if (buildLife == null) {
            throw new Exception("BuildLife is required");
        }

        // make sure we have a job trace to use
        JobTrace jobTrace = JobTraceLookup.getCurrent();
        if (jobTrace == null) {
            throw new Exception("Job is required");
        }
        
        // get the directory in which to write the file
        String artifactPubDirPath = PublishPathHelper.getInstance().getPublishPath(jobTrace, reportName);
        // The publish path is passed through ParameterResolver before it becomes a File, so the
        // raw path never reaches the file system.
        File reportDir = new File(ParameterResolver.resolve(artifactPubDirPath));
        FileUtils.assertDirectory(reportDir);
        
        File reportFile = new File(reportDir, fileName);
        
        // load the writer we will return
        Writer writer = IO.writer(reportFile);
        
        return writer;
    }
}
