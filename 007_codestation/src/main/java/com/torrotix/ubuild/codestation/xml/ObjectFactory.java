/*
 * JAXB registry for the XML-bound classes of this package. It offers one no-argument factory
 * method for each of nine types, and each method returns a new, empty instance. Adding a new bound
 * class to the package means adding a matching create method here.
 */
package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public Dependency createDependency() {
        return new Dependency();
    }
    
    public Dependencies createDependencies() {
        return new Dependencies();
    }

    public ProjectInfo createProjectInfo() {
        return new ProjectInfo();
    }

    public CodestationProjectInfo createCodestationProjectInfo() {
        return new CodestationProjectInfo();
    }

    public Project createProject() {
        return new Project();
    }
    
    public ArtifactDelivery createArtifactDelivery() {
        return new ArtifactDelivery();
    }
    
    public Deliverables createDeliverables() {
        return new Deliverables();
    }
    
    public DependencyDelivery createDependencyDelivery() {
        return new DependencyDelivery();
    }

    public BuildLifeCriteria createBuildLifeCriteria() {
        return new BuildLifeCriteria();
    }
}
