/*
 * JAXB binds the fields directly because of FIELD access, so the getters and setters serve only
 * Java callers. The elements are written in the order name, project-id, repository-id.
 */
package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@code <cs-project>} of a dependency: a CodeStation project, found by id or else by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"name", "projectId", "repositoryId"})
public class CodestationProjectInfo {
    private String name;
    // A Long wrapper, so an absent project-id leaves null rather than 0.
    @XmlElement(name = "project-id")
    private Long projectId;
    // Unlike projectId, this id is kept as text.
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

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }
}
