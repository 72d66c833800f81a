/*
 * JAXB object factory with one no-argument create method for each bound XML type in this package,
 * each returning a new instance. Because of @XmlRegistry, a JAXBContext built on the package can
 * find these methods and use them to build objects while unmarshalling.
 */
package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The marker annotation is what makes these methods discoverable; without it JAXB would not treat
 * this class as the package's factory.
 */
@XmlRegistry
public class ObjectFactory {
  
  /**
   * Create a new ProjectInfo  
   * @return the ProjectInfo
   */
  public ProjectInfo createProjectInfo() {
    return new ProjectInfo();
  }

  /**
   * Creates a project
   * @return the Project
   */
  public Project createProject() {
    return new Project();
  }

  public ArtifactDelivery createArtifactDelivery() {
    return new ArtifactDelivery();
  }

  public CodestationProjectInfo createCodestationProjectInfo() {
    return new CodestationProjectInfo();
  }

  public BuildLifeCriteria createBuildLifeCriteria() {
    return new BuildLifeCriteria();
  }

  public Deliverables createDeliverables() {
    return new Deliverables();
  }

  public Dependency createDependency() {
    return new Dependency();
  }

  public DependencyDelivery createDependencyDelivery() {
    return new DependencyDelivery();
  }
  
  public Dependencies createDependencies() {
      return new Dependencies();
  }

}
