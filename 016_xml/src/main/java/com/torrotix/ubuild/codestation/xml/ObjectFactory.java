package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {


    /**
     * JAXB creates the registry by reflection, so this public no-argument constructor has to stay.
     */
    public ObjectFactory() {
    }

    /**
     * Create a new ProjectInfo object.
     *
     * @return the object
     */
    public ProjectInfo createProjectInfo() {
        return new ProjectInfo();
    }

    /**
     * Create a new Project object.
     *
     * @return the object
     */
    public Project createProject() {
        return new Project();
    }


    /**
     * Create a new Dependency object.
     *
     * @return the object
     */
    public Dependency createDependency() {
        return new Dependency();
    }


    /**
     * Create a new CodestationProjectInfo object.
     *
     * @return the object
     */
    public CodestationProjectInfo createCodestationProjectInfo() {
        return new CodestationProjectInfo();
    }


    /**
     * Create a new DependencyDelivery object.
     *
     * @return the object
     */
    public DependencyDelivery createDependencyDelivery() {
        return new DependencyDelivery();
    }


    /**
     * Create a new Dependencies object.
     *
     * @return the object
     */
    public Dependencies createDependencies() {
        return new Dependencies();
    }


    /**
     * Create a new ArtifactDelivery object.
     *
     * @return the object
     */
    public ArtifactDelivery createArtifactDelivery() {
        return new ArtifactDelivery();
    }


    /**
     * Create a new Deliverables object.
     *
     * @return the object
     */
    public Deliverables createDeliverables() {
        return new Deliverables();
    }


    /**
     * Create a new BuildLifeCriteria object.
     *
     * @return the object
     */
    public BuildLifeCriteria createBuildLifeCriteria() {
        return new BuildLifeCriteria();
    }
}
