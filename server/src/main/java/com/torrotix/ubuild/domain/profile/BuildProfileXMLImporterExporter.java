/*
 * Converts a BuildProfile to and from an XML element. Export writes a versioned persistent header,
 * then name, description, conflict-strategy name, one nested element per source config, a wrapped
 * array of build configurations, and handles to the workflow and project. Import builds a new
 * profile, registers it in the context under the old persistent id, fills it from the child
 * elements, and resolves the project and workflow through that context rather than importing them.
 */
package com.torrotix.ubuild.domain.profile;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.buildconfiguration.BuildConfiguration;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.project.Project;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import java.util.List;

import org.w3c.dom.Element;

public class BuildProfileXMLImporterExporter extends XMLImporterExporter {

    /**
     * Version written into each exported element's persistent header.
     */
    private static int CURRENT_VERSION = 2;


    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        BuildProfile profile = (BuildProfile) obj;
        Element element = createPersistentElement(profile, context, name, CURRENT_VERSION);
        // Recorded right after the element is created and before any nested source or build
        // configuration is exported.
        context.markAsExported(profile);

        element.appendChild(createTextElement(context, "name", profile.getName()));
        element.appendChild(createTextElement(context, "description", profile.getDescription()));

        element.appendChild(createTextElement(context,
                "conflict-strategy", profile.getDependencyConflictStrategy().getName()));


        for (SourceConfig sourceConfig : profile.getSourceConfigs()) {
            element.appendChild(exportXML(sourceConfig, "source-config", context));
        }

        element.appendChild(createArrayElement(profile.getBuildConfigurations(),
                                               context,
                                               "build-configurations",
                                               "build-configuration"));

        element.appendChild(createHandleElement(context, "workflow", profile.getWorkflow()));
        element.appendChild(createHandleElement(context, "project", profile.getProject()));

        return element;
    }


    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // FIXME: should validate version

        Long id = getPersistentId(element);
        // The version is read here, but its value is not used.
        getPersistentVersion(element);

        // Created as new, so the profile gets its own identity rather than reusing the exported
        // id.
        BuildProfile profile = new BuildProfile(true);
        Handle newGroupHandle = Handle.valueOf(profile);
        Handle oldGroupHandle = new Handle(BuildProfile.class, id);
        // Both mappings are registered before any child is imported, so nested imports that look
        // up the old profile handle reach this new object.
        context.mapHandle(oldGroupHandle, newGroupHandle);
        context.mapPersistent(oldGroupHandle, profile);

        try {
            profile.setName(DOMUtils.getFirstChildText(element, "name"));
            profile.setDescription(DOMUtils.getFirstChildText(element, "description"));

            // The strategy is written as its name on export and mapped back here; a missing or
            // unrecognised name leaves the profile's default strategy.
            String stratName = DOMUtils.getFirstChildText(element, "conflict-strategy");
            if (stratName != null) {
                BuildProfile.ConflictStratEnum strat = BuildProfile.ConflictStratEnum.getEnum(stratName);
                if (strat != null) {
                    profile.setDependencyConflictStrategy(strat);
                }
            }

            Element projectElement = DOMUtils.getFirstChild(element, "project");
            Handle oldProjectHandle = readHandle(projectElement);
            // The project is looked up through the context's old-to-new mapping, so it must
            // already be mapped in the context before this profile is imported.
            profile.setProject((Project) context.lookupPersistent(oldProjectHandle));

            List<Element> sourceConfigElements =
                DOMUtils.getChildElementList(element, "source-config");
            // Source configs are imported and added in document order; having none leaves the
            // profile without any.
            if (sourceConfigElements != null) {
                for (Element sourceConfigElement : sourceConfigElements) {
                    SourceConfig sourceConfig = (SourceConfig) importXML(sourceConfigElement, context);
                    profile.addSourceConfig(sourceConfig);
                }
            }

            Element workflowElement = DOMUtils.getFirstChild(element, "workflow");
            Handle oldWorkflowHandle = readHandle(workflowElement);
            profile.setWorkflow((Workflow) context.lookupPersistent(oldWorkflowHandle));

            Element buildConfigsElement = DOMUtils.getFirstChild(element, "build-configurations");
            if (buildConfigsElement != null) {
                Element[] buildConfigElements =
                    DOMUtils.getChildElementArray(buildConfigsElement, "build-configuration");
                for (Element buildConfigElement : buildConfigElements) {
                    BuildConfiguration buildConfig =
                        (BuildConfiguration) importXML(buildConfigElement, context);
                    // Each build configuration is persisted on its own; the profile is never given
                    // the imported configurations.
                    buildConfig.store();
                }
            }

            return profile;
        }
        catch (Exception e) {
            // Any failure while reading children or importing nested objects is rethrown
            // unchecked, so the whole profile import fails.
            throw new RuntimeException(e);
        }
    }

}
