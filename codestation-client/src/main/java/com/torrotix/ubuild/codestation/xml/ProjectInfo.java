/*
 * JAXB binds the project element nested in a dependency to this type, not to the root Project. It
 * carries the same name, project and process fields as Project, plus a repository-id. Field access
 * means the setters serve only Java callers.
 */
package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@code <project>} of a dependency: a project and process, found by process id or else by
 * name and process name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"name", "projectId", "process", "processId", "repositoryId"})
public class ProjectInfo {
    private String name;
    // Both ids are Long wrappers, so an element that is absent reads as null and can be told apart
    // from an id of 0.
    @XmlElement(name = "project-id")
    private Long projectId;
    private String process;
    @XmlElement(name = "process-id")
    private Long processId;
    // Stored as text, like the repository id of CodestationProjectInfo.
    @XmlElement(name = "repository-id")
    private String repositoryId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }
}
