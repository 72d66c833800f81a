package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

/*******************************************************************************
 * This object contains factory methods for each Java content interface and 
 * Java element interface generated in the xml package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation for XML content. The Java 
 * representation of XML content can consist of schema derived interfaces 
 * and classes representing the binding of schema type definitions, element 
 * declarations and model groups.  Factory methods for each of these are 
 * provided in this class.
 *
 */

@XmlRegistry
public class ObjectFactory {
    
    /** Creates a new instance of ObjectFactory */
    public ObjectFactory() {
    }
    
    /** Create a new Dependencies. */
    public Dependencies createDependencies() {
        // JAXB reads the return types of these create methods to learn which classes a context
        // built from this package can bind. Dropping a method can leave that class unknown to such
        // a context, so each new bound class needs its own method here.
        return new Dependencies();
    }
    
    /** Create a new Dependency. */
    public Dependency createDependency() {
        return new Dependency();
    }
    
    /** Create a new ProjectInfo. */
    public ProjectInfo createProjectInfo() {
        return new ProjectInfo();
    }
    
    /** Create a new CodestationProjectInfo. */
    public CodestationProjectInfo createCodestationProjectInfo() {
        return new CodestationProjectInfo();
    }
    
    /** Create a new Project. */
    public Project createProject() {
        // Every call returns a new instance, never a shared one, so callers may fill in and change
        // the result freely.
        return new Project();
    }
    
    /** Create a new DependencyDelivery. */
    public DependencyDelivery createDependencyDelivery() {
        return new DependencyDelivery();
    }

    /** Create a new BuildLifeCriteria. */
    public BuildLifeCriteria createBuildLifeCriteria() {
        return new BuildLifeCriteria();
    }
    
    /** Create a new ArtifactDelivery. */
    public ArtifactDelivery createArtifactDelivery() {
        return new ArtifactDelivery();
    }
    
    /** Create a new Deliverables. */
    public Deliverables createDeliverables() {
        return new Deliverables();
    }
}
