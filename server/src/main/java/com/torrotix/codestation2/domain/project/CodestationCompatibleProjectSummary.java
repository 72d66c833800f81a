/*
 * Holds summary values for one project: its id, type, name, an Anthill project id and a life cycle
 * model id. The constructor sets them, and the class has getters but no setters.
 */
package com.torrotix.codestation2.domain.project;

import java.io.Serializable;

/**
 * Simple class to store project summary values for a CodestationCompatibleProject.
 */
public class CodestationCompatibleProjectSummary implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Any of these may be null, since the constructor stores its arguments as given without
     * checks.
     */
    private Long id;
    private String type;
    private String name;
    private Long anthillProjectId;
    private Long lifeCycleModelId;
    
    public CodestationCompatibleProjectSummary(Long id, String type, String name, Long anthillProjectId, Long lifeCycleModelId) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.anthillProjectId = anthillProjectId;
        this.lifeCycleModelId = lifeCycleModelId;
    }

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Long getAnthillProjectId() {
        return anthillProjectId;
    }

    public Long getLifeCycleModelId() {
        return lifeCycleModelId;
    }
}
