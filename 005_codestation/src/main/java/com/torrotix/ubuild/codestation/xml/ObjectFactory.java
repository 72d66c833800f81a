package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the com.torrotix.ubuild.codestation.xml package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups.  Factory methods for each of these are provided in this class.
 * 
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
     * Create a new ArtifactDelivery object.
     * 
     * @return
     *     the new ArtifactDelivery object.
     */

    public ArtifactDelivery createArtifactDelivery() {
        // Building a JAXBContext from this package name binds the classes named by this
        // @XmlRegistry. Every create method returns a new, empty instance with no shared state.
        return new ArtifactDelivery();
    }

    /**
     * Create a new CodestationProjectInfo object.
     *
     * @return
     *     The new CodestationProjectInfo object.
     */
    public CodestationProjectInfo createCodestationProjectInfo() {
        return new CodestationProjectInfo();
    }

    /**
     * Create a new Deliverables object.
     *
     * @return
     *     the new Deliverables object.
     */

    public Deliverables createDeliverables() {
        return new Deliverables();
    }

    /**
     * Create a new DependencyDelivery object.
     * 
     * @return
     *     the new DependencyDelivery object.
     */

    public DependencyDelivery createDependencyDelivery() {
        return new DependencyDelivery();
    }
    
    /**
     * Create a new Project object.
     * 
     * @return
     *     the new Project object.
     */

    public Project createProject() {
        // Project is the root element that DependenciesLookup casts unmarshalled responses to, so
        // it must stay registered here.
        return new Project();
    }

    /**
     * Create a new ProjectInfo object.
     * 
     * @return
     *     the new ProjectInfo object.
     */

    public ProjectInfo createProjectInfo() {
        return new ProjectInfo();
    }

    /**
     * Create a new BuildLifeCriteria object.
     * 
     * @return
     *     the new BuildLifeCriteria object.
     */

    public BuildLifeCriteria createBuildLifeCriteria() {
        return new BuildLifeCriteria();
    }

    /**
     * Create a new Dependencies object.
     * 
     * @return
     *     the new Dependencies object.
     */

    public Dependencies createDependencies() {
        // Dependencies is what the lookup methods return, taken from Project.getDependencies().
        return new Dependencies();
    }
    
    /**
     * Create a new Dependency object.
     * 
     * @return
     *     the new Dependency object.
     */

    public Dependency createDependency() {
        return new Dependency();
    }
}
