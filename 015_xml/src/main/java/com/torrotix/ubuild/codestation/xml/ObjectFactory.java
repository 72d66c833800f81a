/*
 * Registers the package's XML binding types with JAXB by offering one factory method per type,
 * each returning a new, unpopulated instance. Callers or JAXB then fill the fields themselves.
 */
package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    /**
     * JAXB needs a public no-argument constructor to instantiate the registry itself.
     */
    public ObjectFactory() {
    }
    
    /**
     * Each call yields a distinct object; nothing is cached or shared between calls.
     */
    public DependencyDelivery createDependencyDelivery() {
    	return new DependencyDelivery();
    }

    public CodestationProjectInfo createCodestationProjectInfo() {
    	return new CodestationProjectInfo();
    }

    public BuildLifeCriteria createBuildLifeCriteria() {
    	return new BuildLifeCriteria();
    }

    public ArtifactDelivery createArtifactDelivery() {
    	return new ArtifactDelivery();
    }

    public Dependency createDependency() {
        return new Dependency();
    }

    public Dependencies createDependencies() {
        return new Dependencies();
    }
    
    public Deliverables createDeliverables() {
        return new Deliverables();
    }

    public Project createProject() {
        return new Project();
    }
    
    public ProjectInfo createProjectInfo() {
        return new ProjectInfo();
    }
}
