/*
 * Declares the publish paths and publish FileInfo objects of a job trace, each reachable either
 * through a JobTrace or through an id string, and supplies one shared implementation. The instance
 * is taken from the field if it is already set; otherwise it is looked up once from the Spring
 * bean publish-path-helper.
 */
package com.torrotix.ubuild.runtime.paths;

import com.google.inject.Inject;
import com.torrotix.ubuild.domain.jobtrace.JobTrace;
import com.torrotix.ubuild.services.file.FileInfo;
import com.torrotix.ubuild.spring.SpringSupport;

public abstract class PublishPathHelper {
    
    @Inject
    private static PublishPathHelper instance;
    
    public static PublishPathHelper getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }
    
    /**
     * Rechecks under the class lock so that concurrent first callers do only one bean lookup; the
     * bean must be a PublishPathHelper or the cast throws ClassCastException.
     */
    private static synchronized void createInstance() {
        if (instance == null) {
            instance = (PublishPathHelper) SpringSupport.getInstance()
                    .getBean("publish-path-helper");
        }
    }
    
    public abstract String getBasePublishPath(JobTrace jobTrace);
    
    public abstract String getBasePublishPath(String jobTraceIdStr);
    
    public abstract String getPublishPath(JobTrace jobTrace, String reportType);

    public abstract String getPublishPath(String jobTraceIdStr, String reportType);

    public abstract FileInfo getBasePublishFileInfo(JobTrace jobTrace);
    
    public abstract FileInfo getBasePublishFileInfo(String jobTraceIdStr);
    
    public abstract FileInfo getPublishFileInfo(JobTrace jobTrace, String reportType); 
    
    public abstract FileInfo getPublishFileInfo(String jobTraceIdStr, String reportType); 

}
