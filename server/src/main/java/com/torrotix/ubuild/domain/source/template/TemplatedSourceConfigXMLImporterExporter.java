/*
 * Converts a TemplatedSourceConfig to and from an XML element. Export writes the name,
 * description, plugin id, property list and handles to the build profile, template and repository,
 * and also queues the repository and template for export. Import resolves the build profile,
 * repository and template through the import context by their old handles and checks that the
 * plugin is loaded. It then builds and stores a new config and maps the old handle to the new
 * handle and object.
 */
package com.torrotix.ubuild.domain.source.template;

import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.repository.Repository;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.source.SourceConfigProperty;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;
import com.torrotix.ubuild.exception.Severity;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class TemplatedSourceConfigXMLImporterExporter
    extends XMLImporterExporter {
    
    private static final Logger log = Logger.getLogger(
        TemplatedSourceConfigXMLImporterExporter.class);
        
    /**
     * Version number written into each exported element by createPersistentElement.
     */
    private static int CURRENT_VERSION = 1;

    @Override
    @SuppressWarnings("unchecked")
    public Element doExport(Object obj, String name, XMLExportContext context) {
        TemplatedSourceConfig sourceConfig = (TemplatedSourceConfig) obj;
        Element element = createPersistentElement(sourceConfig, context, name, CURRENT_VERSION);

        element.appendChild(createTextElement(context, "name", sourceConfig.getName()));
        element.appendChild(createTextElement(context, 
                "description", sourceConfig.getDescription()));
        element.appendChild(createHandleElement(context, "build-profile", 
                Handle.valueOf(sourceConfig.getBuildProfile())));
        element.appendChild(createHandleElement(context, "template",
                Handle.valueOf(sourceConfig.getTemplate())));
        element.appendChild(createTextElement(context, 
                "plugin-id", sourceConfig.getPlugin().getPluginId()));
        element.appendChild(createArrayElement(sourceConfig.getPropertyList(), context,
                "properties", "property"));
        
        Repository repository = sourceConfig.getRepository();
        element.appendChild(createHandleElement(context, "repository", repository));
        context.addToExport(repository, "repository");
        // The template handle is written twice, under "template" and "sourceTemplate"; import
        // reads only "template".
        context.addToExport(sourceConfig.getTemplate(), "template");
        
        element.appendChild(createHandleElement(context, "sourceTemplate", sourceConfig.getTemplate()));
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        TemplatedSourceConfig sourceConfig = null;
        
        try {
            String name = DOMUtils.getFirstChildText(element, "name");
        
            String pluginId = DOMUtils.getFirstChildText(element, "plugin-id");
            // The import stops when no source plugin with the exported id is loaded.
            SourcePlugin plugin = (SourcePlugin) PluginFactory.getInstance().getLatestPluginVersion(pluginId);
            if (plugin == null) {
                // can't find plugin -- we can't continue
                throw new RuntimeException("Unable to import repository because "
                    + "it uses a source plugin that is not loaded with id '" + pluginId + "'.");
            }
            
            Element buildProfileElement = DOMUtils.getFirstChild(element, "build-profile");
            Handle oldBuildProfileHandle = readHandle(buildProfileElement);
            // If the build profile is not found, this is null and the constructor below throws
            // IllegalArgumentException.
            BuildProfile buildProfile = (BuildProfile) context.lookupPersistent(oldBuildProfileHandle);
            
            Handle oldRepositoryHandle = readHandle(DOMUtils.getFirstChild(element, "repository"));
            Repository repository = (Repository) context.lookupPersistent(oldRepositoryHandle);
            // A missing repository is recorded as an ERROR result for the import before the
            // exception ends it.
            if (repository == null) {
                context.addProcessResult(name + " source config references a repository that was not found.",
                        Severity.ERROR);
                throw new RuntimeException("Unable to import source config because its repository does not exist or could not be created.");
            }
            
            Handle templateHandle = readChildHandle(element, "template");
            // A template that cannot be found yields null, which the constructor rejects with
            // "Source template is required".
            SourceConfigTemplate template = (SourceConfigTemplate) context.lookupPersistent(templateHandle);
            
            sourceConfig = new TemplatedSourceConfig(buildProfile, name, template);
            sourceConfig.setDescription(DOMUtils.getFirstChildText(element, "description"));
            // setRepository requires the repository's plugin to match the template's; a mismatch
            // throws IllegalArgumentException and aborts the import.
            sourceConfig.setRepository(repository);
            
            Element propsElement = DOMUtils.getFirstChild(element, "properties");
            // Each property element is imported and added; a duplicate name throws
            // IllegalArgumentException.
            for (Element propElement : DOMUtils.getChildElementList(propsElement, "property")) {
                SourceConfigProperty property = (SourceConfigProperty) importXML(propElement, context);
                sourceConfig.addProperty(property);
            }
            
            sourceConfig.store();
            
            // The old handle is built with SourceConfig.class and the exported id, so references
            // written as SourceConfig handles resolve to this new config.
            Handle oldHandle = new Handle(SourceConfig.class, id);
            Handle newHandle = Handle.valueOf(sourceConfig);
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, sourceConfig);
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
        
        return sourceConfig;
    }
}
