/*
 * Registers the XML-bound types of this package with JAXB. Each create method takes no arguments
 * and returns a new, empty instance of one type, and the methods share no state. JAXB uses such a
 * registry to build objects while reading XML, and calling code can use it too. A type newly bound
 * in this package should get a create method of the same form here.
 */
package com.torrotix.codestation2.common.xml;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{
    /**
     * JAXB instantiates the registry itself, so it keeps a public no-argument constructor.
     */
    public ObjectFactory() {
        super();
    }


    /**
     * The methods below all follow this form: one bound type, a new instance, no setup.
     */
    public CommandOutput createCommandOutput() {
        return new CommandOutput();
    }
    
    public Projects createProjects() {
        return new Projects();
    }
    
    public Project createProject() {
        return new Project();
    }

    public ProjectDetails createProjectDetails() {
        return new ProjectDetails();
    }
    
    public Dependency createDependency() {
        return new Dependency();
    }

    public Item createItem() {
        return new Item();
    }

    public CodestationProjectInfo createCodestationProjectInfo() {
        return new CodestationProjectInfo();
    }

    public Deliverables createDeliverables() {
        return new Deliverables();
    }

    public DependencyDelivery createDependencyDelivery() {
        return new DependencyDelivery();
    }

    public Dependencies createDependencies() {
        return new Dependencies();
    }

    public CommandMessage createCommandMessage() {
        return new CommandMessage();
    }

    public StatusList createStatusList() {
        return new StatusList();
    }

    public ArtifactDelivery createArtifactDelivery() {
        return new ArtifactDelivery();
    }
    
    public ItemList createItemList() {
        return new ItemList();
    }

    public CommandError createCommandError() {
        return new CommandError();
    }

    public ArtifactFilter createArtifactFilter() {
        return new ArtifactFilter();
    }
    
    public BuildLives createBuildLives() {
        return new BuildLives();
    }
    
    public Workflows createWorkflows() {
        return new Workflows();
    }
    
    public ProjectListEntry createProjectListEntry() {
        return new ProjectListEntry();
    }
    
    public BuildLifeCriteria createBuildLifeCriteria() {
        return new BuildLifeCriteria();
    }

    public ArtifactSetList createArtifactSetList() {
        return new ArtifactSetList();
    }
    
    public WorkflowListEntry createWorkflowListEntry() {
        return new WorkflowListEntry();
    }

    public BuildLifeListEntry createBuildLifeListEntry() {
        return new BuildLifeListEntry();
    }
    
    /**
     * Like every other factory here, it returns an object with all fields at their defaults, which
     * JAXB then fills from the XML.
     */
    public AnthillProjectInfo createAnthillProjectInfo() {
        return new AnthillProjectInfo();
    }
}
