/*
 * Turns the direct dependencies of a workflow's build profile, or of every workflow in a project,
 * into an indented XML string, and reads such XML back to create and store dependency records.
 * Export builds a DOM document with a "dependencies" root. The root holds one "root_workflow"
 * element for each build profile that has dependencies; each one names the profile and its
 * project, then holds one "dependency" element per dependency, built by createDependencyElement.
 * Import walks the "root_workflow" elements and resolves the profile and each dependency target by
 * name, through delegates run on the current UnitOfWork. It then rebuilds each Dependency from its
 * child elements, stores it, and clears the parent profile's dependency list field. Export and
 * import share the element-name constants, so a rename changes both sides at once.
 */
package com.torrotix.ubuild.domain.profile;

import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.codestation.CodestationCompatibleProject;
import com.torrotix.ubuild.domain.artifacts.ArtifactSet;
import com.torrotix.ubuild.domain.artifacts.ArtifactSetFactory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DependencyXml {
    
    /**
     * Reflective handle on BuildProfile's "dependencyList" field; importHelper injects null into
     * it after storing each dependency, discarding whatever list the profile held before that
     * store.
     */
    private static final FieldMetaData BUILD_PROFILE_DEPENDENCY_LIST_FMD = ClassMetaData.get(BuildProfile.class).getFieldMetaData("dependencyList");   

    private static final DependencyFactory DEPENDENCY_FACTORY = DependencyFactory.getInstance();

    /**
     * Document root for both export forms; it is written even when no profile has dependencies, so
     * an empty export is a document with only this element.
     */
    private static final String DEP_ROOT_ELEMENT = "dependencies";

    private static final String DEP_ELEMENT = "dependency";
    /**
     * Wraps one exported build profile; its "workflow" and "project" children hold the names that
     * lookupBuildProfileId turns back into an id on import.
     */
    private static final String DEP_ROOT_BUILD_PROFILE = "root_workflow";
    private static final String DEP_PROJECT_ELEMENT = "project";
    private static final String DEP_WORKFLOW_ELEMENT = "workflow";
    /**
     * Used instead of the project/workflow pair when the dependency target is not an
     * AnthillProject; on import, the mere presence of this element picks the codestation lookup
     * branch in lookupProjectHandle.
     */
    private static final String DEP_CODESTATION_PROJECT_ELEMENT = "codestation-project";

    /**
     * Holds the DependencyTriggerType constant name, written with name() and read back with
     * valueOf.
     */
    private static final String DEP_TRIGGER = "trigger";
    /**
     * Holds the status id as decimal text, not the status name.
     */
    private static final String DEP_STATUS_ELEMENT = "status";
    /**
     * Repeated once per stamp value; the same goes for label below.
     */
    private static final String DEP_STAMP_ELEMENT = "stamp";
    private static final String DEP_LABEL_ELEMENT = "label";

    /**
     * Wraps one "config" element per artifact set; each config carries the set name, zero or more
     * directories and a transitive flag.
     */
    private static final String DEP_CONFIGS_ELEMENT = "configs";
    private static final String DEP_CONFIG_ELEMENT = "config";
    private static final String DEP_CONFIG_NAME_ELEMENT = "config-name";
    private static final String DEP_CONFIG_DIR_ELEMENT = "config-dir";
    /**
     * Text is "true" or "false", produced by String.valueOf on export and read with
     * Boolean.valueOf on import.
     */
    private static final String DEP_TRANSITIVE_ELEMENT = "config-transitives";

    /**
     * Constructor
     */
    public DependencyXml() {
    }

    /**
     * Export dependency xml that represents all of the direct dependencies of a workflow instance.
     * @param workflow the workflow
     * @return an xml string contained in a string. 
     * @throws Exception
     */
    public String exportDependencies(Workflow workflow) throws Exception {
        // create a document to be used in the serialization
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Each call builds its own factory, builder and document, so no DOM state is shared
        // between calls.
        DocumentBuilder docBuilder = dbf.newDocumentBuilder();
        Document doc = docBuilder.newDocument();

        // create the root dependencies element and add it to the document
        Element rootElement = doc.createElement(DEP_ROOT_ELEMENT);
        doc.appendChild(rootElement);
        
        // create the dependencies of root element.
        BuildProfile buildProfile = workflow.getBuildProfile();
        // A workflow with no build profile, or a profile with no dependencies, still yields a
        // valid document holding only the empty root rather than null or an exception.
        if (buildProfile != null) {
            Dependency[] firstDependencies =
                DEPENDENCY_FACTORY.restoreAllForProfile(buildProfile);
            if (firstDependencies.length > 0) {
                // The workflow name is added before the project name here; the importer fetches
                // both by element name, so their order does not matter.
                Element starterElement = doc.createElement(DEP_ROOT_BUILD_PROFILE);
                Element element = doc.createElement(DEP_WORKFLOW_ELEMENT);
                    element.appendChild(doc.createTextNode(buildProfile.getName()));
                    starterElement.appendChild(element);
                element = doc.createElement(DEP_PROJECT_ELEMENT);
                    element.appendChild(doc.createTextNode(buildProfile.getProject().getName()));
                    starterElement.appendChild(element);

                rootElement.appendChild(starterElement);

                // The dependency elements follow the two name elements inside the same
                // root_workflow element.
                appendDependencyElement(doc, starterElement, firstDependencies);
            }
        }

        // transform the document into a string
        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult stream = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();

        // Indentation only adds whitespace text nodes; the importer reads values by element name,
        // so the extra whitespace does not change what is imported.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(domSource, stream);

        return writer.toString();
    }
    
    /**
     * Export dependency xml that represents all of the direct dependencies of a project.
     * @param project the project
     * @return an xml string contained in a string. 
     * @throws Exception
     */
    public String exportDependencies(Project project) throws Exception {
        // create a document to be used in the serialization
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = dbf.newDocumentBuilder();
        Document doc = docBuilder.newDocument();

        // create the root dependencies element and add it to the document
        Element rootElement = doc.createElement(DEP_ROOT_ELEMENT);
        doc.appendChild(rootElement);
        
        // Each workflow contributes its own root_workflow element in array order; workflows
        // without a profile or without dependencies are skipped, so a project with none of either
        // gives just the empty root.
        Workflow[] workflowArray = project.getWorkflowArray();
        
        // create the dependencies of root element.
        for (Workflow workflow : workflowArray) {
            BuildProfile buildProfile = workflow.getBuildProfile();
            if (buildProfile != null) {
                Dependency[] firstDependencies =
                    DEPENDENCY_FACTORY.restoreAllForProfile(buildProfile);
                // Same per-profile layout as the single-workflow export, so importDependencies
                // reads both outputs the same way.
                if (firstDependencies.length > 0) {
                    Element starterElement = doc.createElement(DEP_ROOT_BUILD_PROFILE);
                    
                    Element element = doc.createElement(DEP_WORKFLOW_ELEMENT);
                        element.appendChild(doc.createTextNode(buildProfile.getName()));
                        starterElement.appendChild(element);

                    element = doc.createElement(DEP_PROJECT_ELEMENT);
                        element.appendChild(doc.createTextNode(
                                buildProfile.getProject().getName()));
                        starterElement.appendChild(element);
                        
                    rootElement.appendChild(starterElement);

                    appendDependencyElement(doc, starterElement, firstDependencies);
                }
            }
        }

        // transform the document into a string
        DOMSource domSource = new DOMSource(doc);
        StringWriter writer = new StringWriter();
        StreamResult stream = new StreamResult(writer);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer transformer = tf.newTransformer();

        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(domSource, stream);

        return writer.toString();
    }
    
    /**
     * Appends one element per dependency in array order; an empty array appends nothing.
     */
    private void appendDependencyElement(Document doc, Element parentElement, Dependency[] dependencies) {
        if (dependencies.length > 0) {
            for (Dependency dependency : dependencies) {
                Element element = createDependencyElement(doc, dependency);
                parentElement.appendChild(element);
            }   
        }
    }
    
    /**
     * Child order of the element is: target names, trigger, optional status, stamps, labels, then
     * configs.
     */
    private Element createDependencyElement(Document doc, Dependency dependency) {
        Element dependencyElement = doc.createElement(DEP_ELEMENT);
        
        // 'project' and 'workflow' -or- 'codestation-project'
        CodestationCompatibleProject dependProj = dependency.getDependency();
        // An AnthillProject target is written as its build profile's project name and workflow
        // name, the same pair that root_workflow uses, so import resolves it with the same lookup.
        if (dependProj instanceof AnthillProject) {
            BuildProfile buildProfile = ((AnthillProject) dependency.getDependency()).getBuildProfile();
            Element projectElement = doc.createElement(DEP_PROJECT_ELEMENT);
                projectElement.appendChild(doc.createTextNode(
                        buildProfile.getProject().getName()));
                dependencyElement.appendChild(projectElement);
            Element bpElement = doc.createElement(DEP_WORKFLOW_ELEMENT);
                bpElement.appendChild(doc.createTextNode(buildProfile.getName()));
                dependencyElement.appendChild(bpElement);
        } else {
            // Any other target is written only by its own name; on import that name goes to
            // lookupCodestationProjectId and becomes a CodestationProject handle.
            Element cpElement = doc.createElement(DEP_CODESTATION_PROJECT_ELEMENT);
                cpElement.appendChild(doc.createTextNode(dependency.getDependency().getName()));
                dependencyElement.appendChild(cpElement);
        }

        // 'trigger' -- the trigger condition
        Element buildConditionElement = doc.createElement(DEP_TRIGGER);
            // The enum constant name is written verbatim, and getTriggerType passes it to
            // DependencyTriggerType.valueOf, so renaming a constant makes XML carrying the old
            // name fail to import.
            buildConditionElement.appendChild(doc.createTextNode(dependency.getTriggerType().name()));
            dependencyElement.appendChild(buildConditionElement);

        // 'status' has at least 0 elements in the set; this the optional status filter.
        if (dependency.getStatus() != null) {
            // The status is written as its numeric id; importHelper restores it by that id, so the
            // XML only imports into a system where the same status id exists.
            Element statusElement = doc.createElement(DEP_STATUS_ELEMENT);
                statusElement.appendChild(doc.createTextNode(
                        String.valueOf(dependency.getStatus().getId())));
                dependencyElement.appendChild(statusElement);
        }

        // 'stamp' has at least 0 elements; this is the optional stamp value filter.
        String[] stampValues = dependency.getStampValues();
        // A null stamp array writes no stamp elements; on import, that comes back as an empty
        // array rather than null.
        if (stampValues != null) {
            for (String stampValue : stampValues) {
                Element stampValueElement = doc.createElement(DEP_STAMP_ELEMENT);
                    stampValueElement.appendChild(doc.createTextNode(stampValue));
                    dependencyElement.appendChild(stampValueElement);
            }
        }
        // 'label' has at least 0 elements; this is the optional label filter.
        String[] labelValues = dependency.getLabelValues();
        // Same rule as for stamps: null writes nothing, and import yields an empty label array.
        if (labelValues != null) {
            for (String labelValue : labelValues) {
                Element labelValueElement = doc.createElement(DEP_LABEL_ELEMENT);
                    labelValueElement.appendChild(doc.createTextNode(labelValue));
                    dependencyElement.appendChild(labelValueElement);
            }
        }

        // 'configs' has at least 0 elements; these represent the artifact sets (as filters) that are 
        // brought in from the dependency artifact publication. 
        Element configsElement = doc.createElement(DEP_CONFIGS_ELEMENT);
        // The configs element is always appended, even with zero artifact sets, so each exported
        // dependency carries one.
        CodestationCompatibleArtifactSet[] artifactSets = dependency.getArtifactSets();
        for (CodestationCompatibleArtifactSet artifactSet : artifactSets) {
            Element configElement = doc.createElement(DEP_CONFIG_ELEMENT);
            
                // 'config-name'
                Element configNameElement = doc.createElement(DEP_CONFIG_NAME_ELEMENT);
                    configNameElement.appendChild(doc.createTextNode(artifactSet.getName()));
                configElement.appendChild(configNameElement);            
                
                // 'config-dir' may be 0 or more; each 'config-dir' is used to pull artifacts from a 
                // directory of the dependent workflow.
                String[] configDirs = dependency.getSetDirs(artifactSet);
                // Each directory becomes its own config-dir element; an artifact set with no
                // directories gives a config with only its name and transitive flag.
                for (String configDir : configDirs) {
                    Element configDirElement = doc.createElement(DEP_CONFIG_DIR_ELEMENT);
                        configDirElement.appendChild(doc.createTextNode(configDir));
                    configElement.appendChild(configDirElement);
                }

                // 'config-transitives' indicate whether or not the transitive dependencies of the 
                // named artifact-set are to be resolved in the scope calculation.
                Element transitiveElement = doc.createElement(DEP_TRANSITIVE_ELEMENT);
                    // For example, a transitive set writes "true"; on import, any text other than
                    // a case-insensitive "true" reads as false.
                    transitiveElement.appendChild(doc.createTextNode(
                            String.valueOf(dependency.isSetTransitive(artifactSet))));
                    configElement.appendChild(transitiveElement);

            configsElement.appendChild(configElement);
        }
        // Configs is appended last, after all its config children are filled in.
        dependencyElement.appendChild(configsElement);
        
        return dependencyElement;
    }

    /**
     * Processes the root_workflow elements in document order; each profile's dependencies are
     * stored before the next profile is resolved, so an exception partway through leaves earlier
     * profiles' dependencies stored.
     */
    public void importDependencies(String xmlString) throws Exception {
        ByteArrayInputStream bis = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
        
        // load the document from the xml string
        Document doc = DOMUtils.loadDocument(bis);
        Element topElement = doc.getDocumentElement();

        // getElementsByTagName searches all descendants, not only direct children of the root, so
        // a root_workflow element at any depth is picked up.
        NodeList rootList = topElement.getElementsByTagName(DEP_ROOT_BUILD_PROFILE);
        for (int i = 0; i < rootList.getLength(); i++) {
            Element rootProfileElement = (Element) rootList.item(i);

            // The profile is resolved by its workflow and project names, and the resulting id is
            // wrapped in an AnthillProject handle, the same class that lookupProjectHandle uses
            // for AnthillProject targets.
            Long buildProfileId = lookupBuildProfileId(rootProfileElement);
            Handle parentHandle = new Handle(AnthillProject.class, buildProfileId);
            
            importHelper(DOMUtils.getChildElementArray(rootProfileElement, DEP_ELEMENT),
                    parentHandle);
        }
    }

    /**
     * Builds one new Dependency per element, fills in its trigger, status, stamps, labels and
     * artifact sets, stores it, then resets the parent profile's dependency list.
     */
    private void importHelper(Element[] dependencyElements,
            Handle parentBuildProfileHandle)
            throws PersistenceException {
        for (Element dependencyElement : dependencyElements) {
            // The target is resolved by name before the Dependency is built, because the
            // constructor takes the target handle.
            Handle dependencyHandle = lookupProjectHandle(dependencyElement);
            Dependency dependency = new Dependency(parentBuildProfileHandle,
                    dependencyHandle);

            // trigger_type
            DependencyTriggerType triggerType = getTriggerType(dependencyElement);
            dependency.triggerType = triggerType;
                
            // status (optional)
            String statusId =
                DOMUtils.getFirstChildText(dependencyElement, DEP_STATUS_ELEMENT);
            // A missing status element leaves the status unset; present text goes through
            // Long.valueOf, so non-numeric text throws NumberFormatException.
            if (statusId != null) {
                Status status = StatusFactory.getInstance().restore(Long.valueOf(statusId));
                dependency.setStatus(status);
            }

                // stamp values (optional)
            List<String> stampValues =
                DOMUtils.getChildElementValues(dependencyElement, DEP_STAMP_ELEMENT);
            // Every stamp child is kept in document order; none gives an empty stamp array.
            dependency.setStampValues(stampValues.toArray(new String[stampValues.size()]));

            // label values (optional)
            List<String> labelValues =
                DOMUtils.getChildElementValues(dependencyElement, DEP_LABEL_ELEMENT);
            // Labels follow the same rule as stamps: document order is kept, and no label elements
            // give an empty array.
            dependency.setLabelValues(labelValues.toArray(new String[labelValues.size()]));

            // 'configs' has at least 0 elements; these represent the artifact sets (as filters) that are 
            // brought in from the dependency artifact publication. 
            Element configsElement = DOMUtils.getFirstChild(dependencyElement, DEP_CONFIGS_ELEMENT);
            
            // 'config' may be 0 or more of these. 
            Element[] configElementArray = DOMUtils.getChildElementArray(
                            configsElement, DEP_CONFIG_ELEMENT);
            
            // Each config is handled on its own; a config that cannot be matched to an artifact
            // set adds nothing, and the loop goes on to the next one.
            for (Element element : configElementArray) {

                String configName =
                    DOMUtils.getFirstChildText(element, DEP_CONFIG_NAME_ELEMENT);

                // config-dir
                Element[] configDirElements = DOMUtils.getChildElementArray(element, DEP_CONFIG_DIR_ELEMENT);
                String[] configDirs = new String[configDirElements.length];
                for (int k = 0; k < configDirElements.length; k++) {
                    // Directories keep their document order in the array passed to addSet2Dirs.
                    configDirs[k] = DOMUtils.getChildText(configDirElements[k]);
                }

                // config-transitive
                boolean transitive =
                    Boolean.valueOf(DOMUtils.getFirstChildText(element, DEP_TRANSITIVE_ELEMENT));

                // The artifact set is found by name alone, so a set renamed since export will not
                // match.
                ArtifactSet artifactSet = ArtifactSetFactory.getInstance().restoreForName(configName);
                Handle setHandle = Handle.valueOf(artifactSet);

                // When Handle.valueOf gives null, this config's directories and transitive flag
                // are dropped rather than stored.
                if (setHandle != null) {
                    dependency.addSet2Dirs(setHandle, configDirs, transitive);
                }
            }

            // store the dependency and reset the parent build profile's dependency list
            dependency.store();
            // Runs once per stored dependency, not once per profile, so a profile with three
            // dependencies has its list field cleared three times.
            AnthillProject parentBuildProfile = (AnthillProject) parentBuildProfileHandle.dereference(); 
            BUILD_PROFILE_DEPENDENCY_LIST_FMD.injectValue(parentBuildProfile.getBuildProfile(), null);    
        }
    }

    /**
     * Reads the project and workflow names from the element, then runs
     * Dependency.lookupBuildProfileId through the current UnitOfWork; note that the arguments go
     * in workflow-name, project-name order.
     */
    private Long lookupBuildProfileId(Element element) throws PersistenceException {
        String projectName = getProjectName(element);
        String buildProfileName = getBuildProfileName(element);

        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                Dependency.class, "lookupBuildProfileId",
                new Class[] { String.class, String.class },
                buildProfileName, projectName);
        // A current UnitOfWork must exist on this thread before import runs, since every lookup
        // goes through it.
        UnitOfWork uow = UnitOfWork.getCurrent();
        return (Long) uow.executeDelegate(delegate);
    }

    /**
     * The presence of a codestation-project element picks the branch: without it, the
     * project/workflow pair gives an AnthillProject handle; with it, the codestation name gives a
     * CodestationProject handle.
     */
    private Handle lookupProjectHandle(Element element) throws PersistenceException {
        Handle result = null;

        String projectName = getProjectName(element);
        String buildProfileName = getBuildProfileName(element);
        String codestationProjectName = getCodestationProjectName(element);

        // When this branch is taken, the project and workflow names are those read above and may
        // be null if their elements are absent.
        if (codestationProjectName == null) {
            GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                    Dependency.class, "lookupBuildProfileId",
                    new Class[] { String.class, String.class },
                    buildProfileName, projectName);
            UnitOfWork uow = UnitOfWork.getCurrent();
            result = new Handle(AnthillProject.class,
                    (Long) uow.executeDelegate(delegate));
        }
        else {
            GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
                    Dependency.class, "lookupCodestationProjectId",
                    new Class[] { String.class }, codestationProjectName);
            UnitOfWork uow = UnitOfWork.getCurrent();
            result = new Handle(CodestationProject.class,
                    (Long) uow.executeDelegate(delegate));
        }

        return result;
    }

    /**
     * Returns null when the element has no workflow child.
     */
    private String getBuildProfileName(Element parentElement) {
        String buildProfileName = null;
        
        Element buildProfileElement = DOMUtils.getFirstChild(parentElement, DEP_WORKFLOW_ELEMENT);
        if (buildProfileElement != null) {
            buildProfileName = DOMUtils.getChildText(buildProfileElement);
        }
        return buildProfileName;
    }

    /**
     * Returns null when the element has no project child.
     */
    private String getProjectName(Element parentElement) {
        String projectName = null;
        
        Element projectElement = DOMUtils.getFirstChild(parentElement, DEP_PROJECT_ELEMENT);
        if (projectElement != null) {
            projectName = DOMUtils.getChildText(projectElement);
        }

        return projectName;
    }

    /**
     * A null result is what sends lookupProjectHandle to the build-profile branch.
     */
    private String getCodestationProjectName(Element parentElement) {
        String projectName = null;
        
        Element projectElement = DOMUtils.getFirstChild(parentElement, DEP_CODESTATION_PROJECT_ELEMENT);
        if (projectElement != null) {
            projectName = DOMUtils.getChildText(projectElement);
        }

        return projectName;
    }

    /**
     * Unlike the other readers, this searches all descendants and takes the first trigger match;
     * text that is not a constant name makes valueOf throw IllegalArgumentException.
     */
    private DependencyTriggerType getTriggerType(Element parentElement) {
        Element triggerElement = (Element) parentElement.
                getElementsByTagName(DEP_TRIGGER).item(0);
        return DependencyTriggerType.valueOf(DOMUtils.getChildText(triggerElement));
    }

}
