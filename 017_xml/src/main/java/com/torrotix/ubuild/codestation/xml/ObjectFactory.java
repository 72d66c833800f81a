package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.torrotix.ubuild.codestation.xml
 * package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.torrotix.ubuild.codestation.xml
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link CodestationProjectInfo }
     *
     */
    public CodestationProjectInfo createCodestationProjectInfo() {
        // A JAXB context built from this package name finds its classes through these methods'
        // return types, so removing one may stop that class from binding unless another bound
        // class refers to it.
        return new CodestationProjectInfo();
    }

    /**
     * Create an instance of {@link Deliverables }
     *
     */
    public Deliverables createDeliverables() {
        // Each call returns a new, empty object; nothing is cached or shared, so the caller owns
        // and may change what it gets.
        return new Deliverables();
    }

    /**
     * Create an instance of {@link ProjectInfo }
     *
     */
    public ProjectInfo createProjectInfo() {
        // No values are set here; the object holds only what its own constructor gives it.
        return new ProjectInfo();
    }

    /**
     * Create an instance of {@link Project }
     *
     */
    public Project createProject() {
        return new Project();
    }

    /**
     * Create an instance of {@link Dependency }
     *
     */
    public Dependency createDependency() {
        return new Dependency();
    }

    /**
     * Create an instance of {@link Dependencies }
     *
     */
    public Dependencies createDependencies() {
        return new Dependencies();
    }

    /**
     * Create an instance of {@link ArtifactDelivery }
     *
     */
    public ArtifactDelivery createArtifactDelivery() {
        return new ArtifactDelivery();
    }

    /**
     * Create an instance of {@link DependencyDelivery }
     *
     */
    public DependencyDelivery createDependencyDelivery() {
        return new DependencyDelivery();
    }

    /**
     * Create an instance of {@link BuildLifeCriteria }
     *
     */
    public BuildLifeCriteria createBuildLifeCriteria() {
        return new BuildLifeCriteria();
    }

}
