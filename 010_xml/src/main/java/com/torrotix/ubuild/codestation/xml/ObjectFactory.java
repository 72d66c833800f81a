/*
 * Supplies JAXB with factory methods that create empty instances of the codestation XML-bound
 * classes, such as projects, dependencies and deliverables; each call returns a new object and no
 * state is shared.
 */
package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Marks the class as a JAXB registry so a context built for this package can find these factory
 * methods.
 */
@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Dependency createDependency() {
        return new Dependency();
    }
    
    public Project createProject() {
        return new Project();
    }

    public Dependencies createDependencies() {
        return new Dependencies();
    }

    public CodestationProjectInfo createCodestationProjectInfo() {
        return new CodestationProjectInfo();
    }

    public ProjectInfo createProjectInfo() {
        return new ProjectInfo();
    }

    public ArtifactDelivery createArtifactDelivery() {
        return new ArtifactDelivery();
    }

    public DependencyDelivery createDependencyDelivery() {
        return new DependencyDelivery();
    }

    public BuildLifeCriteria createBuildLifeCriteria() {
        return new BuildLifeCriteria();
    }

    public Deliverables createDeliverables() {
        return new Deliverables();
    }

}
