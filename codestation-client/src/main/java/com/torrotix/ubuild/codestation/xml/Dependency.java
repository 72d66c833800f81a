package com.torrotix.ubuild.codestation.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One {@code <dependency>}: a {@code <project>} or a {@code <cs-project>}, the criteria choosing its
 * build life and the artifact sets to deliver from it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"project", "csProject", "criteria", "delivery"})
public class Dependency {
    private ProjectInfo project;
    @XmlElement(name = "cs-project")
    private CodestationProjectInfo csProject;
    private BuildLifeCriteria criteria;
    private List<DependencyDelivery> delivery;

    public ProjectInfo getProject() {
        return project;
    }

    public void setProject(ProjectInfo project) {
        this.project = project;
    }

    public CodestationProjectInfo getCsProject() {
        return csProject;
    }

    public void setCsProject(CodestationProjectInfo csProject) {
        this.csProject = csProject;
    }

    public BuildLifeCriteria getCriteria() {
        return criteria;
    }

    public void setCriteria(BuildLifeCriteria criteria) {
        this.criteria = criteria;
    }

    /**
     * The live list, so callers add to it.
     */
    public List<DependencyDelivery> getDelivery() {
        if (delivery == null) {
            delivery = new ArrayList<DependencyDelivery>();
        }
        return delivery;
    }
}
