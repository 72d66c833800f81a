/*
 * Singleton that chooses the pre-processing strategy for a build request. The choice depends on
 * the request's source and whether the request was forced.
 */
package com.torrotix.ubuild.services.build;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.RequestSourceEnum;

public class BuildPreProcessingServiceFactory {

    private static BuildPreProcessingServiceFactory instance = new BuildPreProcessingServiceFactory();
    
    public static BuildPreProcessingServiceFactory getInstance() {
        return instance;
    }
    
    protected BuildPreProcessingServiceFactory() {
        
    }
    
    /*
     * Return the BuildPreProcessingService for the specified BuildRequest
     */
    public BuildPreProcessingService getBuildPreProcessingService(BuildRequest buildRequest) {
        BuildPreProcessingService result;
        
        RequestSourceEnum source = buildRequest.getRequestSource();
        
        // Repository requests always use the repository-trigger service. Dependency, manual and
        // scheduled requests use the changelog service unless forced. A forced one has no break,
        // so it falls through to default and gets the no-op service, as does any other source. A
        // null source makes the switch throw NullPointerException.
        switch (source) {
        case Repository:
            result = RepositoryTriggerBuildPreProcessingService.getInstance();
            break;
            
        case Dependency:
        case Manual:
        case Scheduled:
            if (!buildRequest.isForced()) {
                result = ChangelogBuildPreProcessingService.getInstance();
                break;
            }
            
        default:
            result = NoOpBuildPreProcessingService.getInstance();
            break;
        }
        
        return result;
    }

}
