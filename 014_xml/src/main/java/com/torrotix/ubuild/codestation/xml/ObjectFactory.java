package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry when a context is built from this package name, using the return types
 * of the create methods to find the bound classes. A new schema-derived type should get its own
 * method here so that such a context can bind it.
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
     * Create an instance of {@link ArtifactDelivery }
     * 
     */
    public ArtifactDelivery createArtifactDelivery() {
        // Every call returns a fresh object, so callers never share state.
        return new ArtifactDelivery();
    }

    /**
     * Create an instance of {@link Dependency }
     * 
     */
    public Dependency createDependency() {
        return new Dependency();
    }

    /**
     * Create an instance of {@link Project }
     * 
     */
    public Project createProject() {
        return new Project();
    }

    /**
     * Create an instance of {@link BuildLifeCriteria }
     * 
     */
    public BuildLifeCriteria createBuildLifeCriteria() {
        return new BuildLifeCriteria();
    }

    /**
     * Create an instance of {@link Dependencies }
     * 
     */
    public Dependencies createDependencies() {
        return new Dependencies();
    }

    /**
     * Create an instance of {@link DependencyDelivery }
     * 
     */
    public DependencyDelivery createDependencyDelivery() {
        return new DependencyDelivery();
    }

    /**
     * Create an instance of {@link CodestationProjectInfo }
     * 
     */
    public CodestationProjectInfo createCodestationProjectInfo() {
        return new CodestationProjectInfo();
    }

    /**
     * Create an instance of {@link ProjectInfo }
     * 
     */
    public ProjectInfo createProjectInfo() {
        return new ProjectInfo();
        
    }

    /**
     * Create an instance of {@link Deliverables }
     * 
     */
    public Deliverables createDeliverables() {
        return new Deliverables();
        
    }

}
