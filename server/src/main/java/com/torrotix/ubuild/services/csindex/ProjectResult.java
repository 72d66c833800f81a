/*
 * Serializable holder for one project hit, filled by toProjectResultList from a project document's
 * stored type ("A" or "C"), name, folder, id and stamp values.
 */
package com.torrotix.ubuild.services.csindex;

import java.io.Serializable;

public class
ProjectResult
implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String type;
    private final String projectName;
    private final String projectFolder;
    private final String id;
    private final String[] stamps;
    
    ProjectResult(String type, String projectName, String projectFolder, String id, String[] stamps) {
        this.type = type;
        this.projectName = projectName;
        this.projectFolder = projectFolder;
        this.id = id;
        this.stamps = stamps;
    }
    
    public String
    getType() {
        return type;
    }
    
    public String
    getProjectName() {
        return projectName;
    }

    public String
    getProjectFolder() {
        return projectFolder;
    }
    
    public String
    getId() {
        return id;
    }
    
    public String[]
    getStamps() {
        // Returns the stored array itself, so changes a caller makes to it are visible to every
        // holder of this result.
        return stamps;
    }
}
