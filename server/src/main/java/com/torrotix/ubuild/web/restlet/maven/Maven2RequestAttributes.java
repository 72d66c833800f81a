/*
 * Immutable bundle of the group id, artifact id, version, file name and a build-life id held as a
 * Long, which a Maven2Resource subclass parses from a request path. getArtifact passes it to both
 * resolvers and reads it for log and error messages. Values are stored exactly as given, with no
 * checks.
 */
package com.torrotix.ubuild.web.restlet.maven;

/*package*/ class Maven2RequestAttributes {
    private final String groupId;
    private final String artifactId;
    private final String version;
    private final String filename;
    private final Long contextBuildLifeId;
    
    /*package*/ Maven2RequestAttributes(String groupId, 
                                        String artifactId, 
                                        String version, 
                                        String filename,
                                        Long contextBuildLifeId) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.filename = filename;
        this.contextBuildLifeId = contextBuildLifeId;
    }
    
    /*package*/ String getGroupId() {
        return this.groupId;
    }
    
    /*package*/ String getArtifactId() {
        return this.artifactId;
    }
    
    /*package*/ String getVersion() {
        return this.version;
    }
    
    /*package*/ String getFilename() {
        return this.filename;
    }
    
    /*package*/ Long getContextBuildLifeId() {
        return contextBuildLifeId;
    }
}
