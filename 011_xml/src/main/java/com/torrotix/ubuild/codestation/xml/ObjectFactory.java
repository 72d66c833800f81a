/*
 * Gives JAXB one factory method per bound XML type of this package, each returning a new empty
 * instance and keeping no state between calls.
 */
package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds this factory through the annotation when a context is built for the package.
 */
@XmlRegistry
public class ObjectFactory{

    public ObjectFactory(){
        super();
    }
    
    public Dependencies createDependencies(){
        return new Dependencies();
    }

    public Dependency createDependency(){
        return new Dependency();
    }

    public CodestationProjectInfo createCodestationProjectInfo(){
        return new CodestationProjectInfo();
    }

    public DependencyDelivery createDependencyDelivery(){
        return new DependencyDelivery();
    }

    public ArtifactDelivery createArtifactDelivery(){
        return new ArtifactDelivery();
    }

    public ProjectInfo createProjectInfo(){
        return new ProjectInfo();
    }

    public Deliverables createDeliverables(){
        return new Deliverables();
    }

    public Project createProject(){
        return new Project();
    }

    /**
     * As with the other methods, the caller must fill in the returned object.
     */
    public BuildLifeCriteria createBuildLifeCriteria(){
        return new BuildLifeCriteria();
    }
}
