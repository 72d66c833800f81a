/*
 * Immutable, serializable value object for one build-life search hit. Its nine fields are the
 * file/archive keys that CodestationIndexService defines as FIELD_FILE_* constants, and they are
 * set only by the package-private constructor.
 */
package com.torrotix.ubuild.services.csindex;

import java.io.Serializable;

public class BuildLifeResult implements Serializable {
    /**
     * Fixed version id, so serialized instances stay compatible as long as this class's fields
     * keep their names and types.
     */
    private static final long serialVersionUID = 1L;
    
    private final String type;
    private final String projectName;
    private final String projectFolder;
    private final String projectId;
    private final String buildLifeId;
    private final String set;
    private final String stamp;
    private final String path;
    private final String hashcode;
    
    /**
     * The constructor is package-private, so only code in this package can create results. It does
     * no checks: null or empty arguments are stored and returned by the getters as given.
     */
    BuildLifeResult(String type, String projectName, String projectFolder, String projectId, String buildLifeId, String set, String stamp, String path, String hashcode) {
        this.type = type;
        this.projectName = projectName;
        this.projectFolder = projectFolder;
        this.projectId = projectId;
        this.buildLifeId = buildLifeId;
        this.set = set;
        this.stamp = stamp;
        this.path = path;
        this.hashcode = hashcode;
    }
    
    public String getType() {
        return this.type;
    }

    public String getProjectName() {
        return this.projectName;
    }

    public String getProjectFolder() {
        return this.projectFolder;
    }

    public String getProjectId() {
        return this.projectId;
    }

    public String getBuildLifeId() {
        return this.buildLifeId;
    }

    public String getSet() {
        return this.set;
    }

    public String getStamp() {
        return this.stamp;
    }

    public String getPath() {
        return this.path;
    }

    public String getHashcode() {
        return this.hashcode;
    }
}
