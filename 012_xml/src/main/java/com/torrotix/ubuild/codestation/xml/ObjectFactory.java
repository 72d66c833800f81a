package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB looks up this class by its fixed name when a context is built from this package name. Each
 * type returned by a method here joins that context, so a schema class with no method here cannot
 * be bound that way.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.torrotix.ubuild.codestation.xml
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Dependency }
     * 
     */
    public Dependency createDependency() {
        // Each call returns a new instance, never a shared one, so callers may change it freely.
        return new Dependency();
    }

    /**
     * Create an instance of {@link BuildLifeCriteria }
     * 
     */
    public BuildLifeCriteria createBuildLifeCriteria() {
        return new BuildLifeCriteria();
    }

    /**
     * Create an instance of {@link DependencyDelivery }
     * 
     */
    public DependencyDelivery createDependencyDelivery() {
        return new DependencyDelivery();
    }

    /**
     * Create an instance of {@link Dependencies }
     * 
     */
    public Dependencies createDependencies() {
        return new Dependencies();
    }

    /**
     * Create an instance of {@link ArtifactDelivery }
     * 
     */
    public ArtifactDelivery createArtifactDelivery() {
        return new ArtifactDelivery();
    }

    /**
     * Create an instance of {@link Project }
     * 
     */
    public Project createProject() {
        return new Project();
    }

    /**
     * Create an instance of {@link Deliverables }
     * 
     */
    public Deliverables createDeliverables() {
        return new Deliverables();
    }

    /**
     * Create an instance of {@link ProjectInfo }
     * 
     */
    public ProjectInfo createProjectInfo() {
        return new ProjectInfo();
    }

    /**
     * Create an instance of {@link CodestationProjectInfo }
     * 
     */
    public CodestationProjectInfo createCodestationProjectInfo() {
        return new CodestationProjectInfo();
    }

}
