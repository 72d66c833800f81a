/*
 * Registers the codestation XML binding classes with JAXB, which reads this registry when a
 * context is built over the package; each factory method returns a new instance of one bound type
 * through its no-argument constructor.
 */
package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry  
public class ObjectFactory {

	/**
	 * Public no-argument constructor so JAXB can create the registry reflectively.
	 */
	public ObjectFactory() {
		// do nothing
	}

	/**
	 * Every call returns a separate new object, and nothing is cached or shared between calls.
	 */
	public Dependencies createDependencies() {
		return new Dependencies();
	}

	public ArtifactDelivery createArtifactDelivery() {
		return new ArtifactDelivery();
	}

	public Dependency createDependency() {
		return new Dependency();
	}

	public ArtifactFilter createArtifactFilter() {
		return new ArtifactFilter();
	}

	public Project createProject() {
		return new Project();
	}

	public DependencyDelivery createDependencyDelivery() {
		return new DependencyDelivery();
	}

	public BuildLifeCriteria createBuildLifeCriteria() {
		return new BuildLifeCriteria();
	}

	public CodestationProjectInfo createCodestationProjectInfo() {
		return new CodestationProjectInfo();
	}

	public Deliverables createDeliverables() {
		return new Deliverables();
	}

	public ProjectInfo createProjectInfo() {
		return new ProjectInfo();
	}
}
