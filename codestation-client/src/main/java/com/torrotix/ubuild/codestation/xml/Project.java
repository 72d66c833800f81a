/*
 * JAXB binds a dependencies document to this root type and its nested types through the fields.
 * Elements are written in the propOrder sequence. The dependencies and deliverables elements map
 * to Dependencies and Deliverables objects, which hold their own lists.
 */
package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root {@code <project>} of a dependencies document: the project and process it describes,
 * the build lives it depends on and the artifact sets it delivers.
 */
@XmlRootElement(name = "project")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"name", "projectId", "process", "processId", "dependencies", "deliverables"})
public class Project {
    private String name;
    // The ids are Long wrappers, so absent project-id and process-id elements stay null rather
    // than becoming 0.
    @XmlElement(name = "project-id")
    private Long projectId;
    private String process;
    @XmlElement(name = "process-id")
    private Long processId;
    private Dependencies dependencies;
    private Deliverables deliverables;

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

    // Null when the document has no dependencies element; unlike the list getters, this one
    // creates nothing.
    public Dependencies getDependencies() {
        return dependencies;
    }

    public void setDependencies(Dependencies dependencies) {
        this.dependencies = dependencies;
    }

    // There is no setter, so this is filled only by JAXB from a parsed document; it is null when
    // the element is absent.
    public Deliverables getDeliverables() {
        return deliverables;
    }
}
