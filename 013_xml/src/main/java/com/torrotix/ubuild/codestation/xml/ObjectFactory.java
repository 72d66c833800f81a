/*
 * JAXB object factory for the codestation XML binding classes; each method returns a new, empty
 * instance of one bound type, and no state is kept between calls.
 */
package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Marks the class as a JAXB registry, which a JAXBContext built from this package's name looks for
 * as ObjectFactory.
 */
@XmlRegistry
public class ObjectFactory {

  public ObjectFactory() {
    super();
    
  }
  
  public ArtifactDelivery createArtifactDelivery() {
    return new ArtifactDelivery();
  }

  public CodestationProjectInfo createCodestationProjectInfo() {
    return new CodestationProjectInfo();
  }

  public DependencyDelivery createDependencyDelivery() {
    return new DependencyDelivery();
  }
  
  public BuildLifeCriteria createBuildLifeCriteria() {
    return new BuildLifeCriteria();
  }
  
  public ProjectInfo createProjectInfo() {
    return new ProjectInfo();
  }
  
  public Project createProject() {
    return new Project();
  }

  public Dependency createDependency() {
    return new Dependency();
  }

  public Deliverables createDeliverables() {
    return new Deliverables();
  }

  public Dependencies createDependencies() {
    return new Dependencies();
  }
  
  
}
