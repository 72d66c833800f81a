/*
 * Streams, as XML, the dependencies declared on a workflow's build profile. A root dependencies
 * element carries the workflow's name, id and description, followed by one empty dependency
 * element per dependency. For each dependency it tells apart two kinds of source project and finds
 * the most recent build life matching the dependency's status and resolved stamp value. That build
 * life's id is recorded when one exists. Lookups run when Restlet calls write, and any failure is
 * printed and rethrown as an IOException with a translated message.
 */
package com.torrotix.ubuild.web.restlet.workflow;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.codestation2.domain.buildlife.CodestationBuildLifeFactory;
import com.torrotix.codestation2.domain.project.AnthillProject;
import com.torrotix.codestation2.domain.project.CodestationProject;
import com.torrotix.ubuild.codestation.CodestationCompatibleBuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildConfigurationCriteria;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.profile.Dependency;
import com.torrotix.ubuild.domain.workflow.Workflow;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.ext.xml.XmlWriter;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This is a SaxRepresentation for a list of workflow dependencies
 */
public class WorkflowDependencyListSaxRepresentation extends SaxRepresentation {

    /**
     * Workflow whose build profile lists the dependencies; it is set only by the constructor.
     */
    private Workflow workflow = null;
    
    
    public WorkflowDependencyListSaxRepresentation(Workflow workflow) {
        super(MediaType.TEXT_XML);
        
        this.workflow = workflow;
    }

    
    /**
     * @return the workflow
     */
    public Workflow getWorkflow() {
        return this.workflow;
    }
    
    
    /** 
     * Sends the workflow's dependencies as a SAX stream of XML events. 
     * @param writer The SAX XML writer.
     */
    @Override
    public void write(XmlWriter writer) throws IOException {

        try {
            writer.startDocument();
            
            // First, write out basic information about this workflow
            AttributesImpl attribs = new AttributesImpl();
            addAttribute(attribs, "workflowName", getWorkflow().getName());
            addAttribute(attribs, "workflowId", getWorkflow().getId().toString());
            addAttribute(attribs, "description", getWorkflow().getDescription() );
            // Opened before the loop and closed after it, so an empty dependency array yields an
            // empty dependencies element.
            writer.startElement(null, "dependencies", null, attribs);
            
            // Now write out all dependencies of this workflow's build profile
            for (Dependency dependency : workflow.getBuildProfile().getDependencyArray()) {
                // These defaults stay as empty strings when the dependency is neither kind checked
                // below. Such a dependency is still written, with empty id, name and type and no
                // buildLife attribute.
                String id = "";
                String name = "";
                CodestationCompatibleBuildLife depBuildLife = null;
                String depType = "";
                
                // Get the id and name of the dependency and its most recent matching build life
                if (dependency.getDependency() instanceof AnthillProject) {
                    depType = "anthill";
                    AnthillProject anthillDependency = (AnthillProject)dependency.getDependency();
                    id = anthillDependency.getBuildProfile().getWorkflow().getId().toString();
                    // The name joins project name and workflow name with a hyphen; for example,
                    // project core with workflow build gives core-build. The id is that workflow's
                    // id, not the project's.
                    name = anthillDependency.getProjectName() + "-" + anthillDependency.getBuildProfile().getWorkflow().getName();
                    
                    // Only completed build lives are searched in this branch, matched on status
                    // and resolved stamp value under any build configuration.
                    depBuildLife = BuildLifeFactory.getInstance().restoreMostRecentCompletedForProfileAndStatusAndStampValue(
                        anthillDependency.getBuildProfile(), 
                        dependency.getStatus(), 
                        dependency.getResolvedStampValue(), 
                        BuildConfigurationCriteria.any() );
                }
                else if (dependency.getDependency() instanceof CodestationProject) {
                    depType = "codestation";
                    CodestationProject codestationDependency = (CodestationProject)dependency.getDependency();
                    // For this kind the id is the project's own id and the name comes straight
                    // from the dependency's target.
                    id = codestationDependency.getId().toString();
                    name = dependency.getDependency().getName();
                    
                    // Unlike the other branch, this lookup passes no build configuration criteria.
                    depBuildLife = CodestationBuildLifeFactory.getInstance().restoreMostRecentForProjectAndStatusAndStampValue(
                        codestationDependency,
                        dependency.getStatus(), 
                        dependency.getResolvedStampValue() );
                }
                
                attribs = new AttributesImpl();
                addAttribute(attribs, "id", id);
                addAttribute(attribs, "name", name);
                addAttribute(attribs, "type", depType);

                // The buildLife attribute is written only when a matching build life was found, so
                // readers must treat it as optional.
                if (depBuildLife != null) {
                    addAttribute(attribs, "buildLife", depBuildLife.getId().toString());
                }

                // dataElement with empty text writes a closed element, so no endElement is needed
                // for each dependency.
                writer.dataElement(null, "dependency", null, attribs, "");
            }
            
            writer.endElement("dependencies");
            writer.endDocument();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new IOException(TranslateMessage.translate("UnableToMarshallDependencyList", e.toString()));
        }
    }

    
    /**
     * Helper routine to set an attribute.
     */
    protected void addAttribute(AttributesImpl attribs, String name, String value) { 
        // Null values become empty strings so every attribute appears; the namespace URI,
        // qualified name and type are null.
        attribs.addAttribute(
            null, name, null, null, value == null ? "" : value);
    }    
}
