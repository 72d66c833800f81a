package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Generates instances of the JAXB entities for reading and writing them to XML.
 * 
 */
@XmlRegistry
public class ObjectFactory {
    /**
     * Constructs a new {@link ObjectFactory}.
     */
    public ObjectFactory() {
        // JAXB creates this registry by reflection, so the public no-argument constructor must
        // stay; the super call adds nothing beyond Object's own constructor.
        super();
    }

    
    /**
     * Creates a {@link Dependency}.
     * 
     * @return the {@link Dependency} created
     */
    public Dependency createDependency() {
        // Every factory method here returns a new instance on each call, with nothing cached or
        // shared, so each caller owns the object it gets and may change it without affecting
        // others.
        return new Dependency();
    }
    
    
    /**
     * Creates a {@link ProjectInfo}.
     * 
     * @return the {@link ProjectInfo} created
     */
    public ProjectInfo createProjectInfo() {
        return new ProjectInfo();
    }
    
    /**
     * Creates a {@link Project}.
     * 
     * @return the {@link Project} created
     */
    public Project createProject() {
        return new Project();
    }

    /**
     * Creates a {@link CodestationProjectInfo}.
     * 
     * @return the {@link CodestationProjectInfo} created
     */
    public CodestationProjectInfo createCodestationProjectInfo() {
        return new CodestationProjectInfo();
    }

    /**
     * Creates a {@link BuildLifeCriteria}.
     * 
     * @return the {@link BuildLifeCriteria} created
     */
    public BuildLifeCriteria createBuildLifeCriteria() {
        return new BuildLifeCriteria();
    }

    /**
     * Creates a {@link ArtifactFilter}.
     * 
     * @return the {@link ArtifactFilter} created
     */
    public ArtifactFilter createArtifactFilter() {
        return new ArtifactFilter();
    }

    /**
     * Creates a {@link DependencyDelivery}.
     * 
     * @return the {@link DependencyDelivery} created
     */
    public DependencyDelivery createDependencyDelivery() {
        return new DependencyDelivery();
    }

    /**
     * Creates a {@link Deliverables}.
     * 
     * @return the {@link Deliverables} created
     */
    public Deliverables createDeliverables() {
        return new Deliverables();
    }

    /**
     * Creates a {@link Dependencies}.
     * 
     * @return the {@link Dependencies} created
     */
    public Dependencies createDependencies() {
        return new Dependencies();
    }
    
    /**
     * Creates a {@link ArtifactDelivery}.
     * 
     * @return the {@link ArtifactDelivery} created
     */
    public ArtifactDelivery createArtifactDelivery() {
        return new ArtifactDelivery();
    }
}
