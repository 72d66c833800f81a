package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB reads this registry when a context is built from this package name, so each bound type
 * needs a create method here to be known to that context.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Constructor
     */
    public ObjectFactory() {
        // JAXB instantiates this registry reflectively, so this public no-argument constructor
        // must stay.
        super();
    }
    
    /**
     * Create an instance of {@link Project }
     */
    public Project createProject() {
        // Each create method returns a new, empty instance for the caller to populate.
        return new Project();
    }
    
    /**
     * Create an instance of {@link Dependencies }
     */
    public Dependencies createDependencies() {
        return new Dependencies();
    }

    /**
     * Create an instance of {@link BuildLifeCriteria }
     */
    public BuildLifeCriteria createBuildLifeCriteria() {
        return new BuildLifeCriteria();
    }

    /**
     * Create an instance of {@link Dependency }
     */
    public Dependency createDependency() {
        return new Dependency();
    }

    /**
     * Create an instance of {@link DependencyDelivery }
     */
    public DependencyDelivery createDependencyDelivery() {
        return new DependencyDelivery();
    }

    /**
     * Create an instance of {@link ArtifactDelivery }
     */
    public ArtifactDelivery createArtifactDelivery() {
        return new ArtifactDelivery();
    }

    /**
     * Create an instance of {@link CodestationProjectInfo }
     */
    public CodestationProjectInfo createCodestationProjectInfo() {
        return new CodestationProjectInfo();
    }
    
    /**
     * Create an instance of {@link ProjectInfo }
     */
    public ProjectInfo createProjectInfo() {
        return new ProjectInfo();
    }

    /**
     * Create an instance of {@link Deliverables }
     */
    public Deliverables createDeliverables() {
        return new Deliverables();
    }
}
