/*
 * Converts a SourceConfigTemplate to and from XML. Export writes its name, description, plugin id,
 * property templates and nested source config. Import reuses a template already stored under the
 * same name rather than creating a duplicate. It also maps the document's id to the stored object
 * in the import context, so other imported elements that refer to the old id resolve to it. Nested
 * source config and property elements are passed back to importXML, which dispatches them to their
 * own importer/exporters.
 */
package com.torrotix.ubuild.domain.source.template;

import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.property.PropertyTemplate;
import com.torrotix.ubuild.domain.source.SourceConfig;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Element;

public class SourceConfigTemplateXMLImporterExporter extends XMLImporterExporter {
    
    /**
     * Version number written into each exported element by createPersistentElement.
     */
    private static int CURRENT_VERSION = 1;
    
    /**
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doExport(java.lang.Object, java.lang.String, com.torrotix.ubuild.domain.xml.XMLExportContext)
     */
    @Override
    public Element doExport(Object obj, String name, 
            XMLExportContext context) {
        
        SourceConfigTemplate sourceTemplate = (SourceConfigTemplate) obj;
        
        Element element = createPersistentElement(sourceTemplate, context,
                name, CURRENT_VERSION);
            
        // Marked before the children are written, so the context already records this template
        // while the nested properties and source config are exported.
        context.markAsExported(sourceTemplate);
        
        element.appendChild(createTextElement(context, "name", 
                sourceTemplate.getName()));
        element.appendChild(createTextElement(context, "description", 
                sourceTemplate.getDescription()));
        element.appendChild(createTextElement(context, "plugin-id", 
                sourceTemplate.getPlugin().getPluginId()));
        element.appendChild(createArrayElement(sourceTemplate.getPropertyArray(),
                context, "properties", "property"));
        element.appendChild(exportXML(sourceTemplate.getSourceConfig(), "source-config", context));

        return element;
    }

    /**
     * @see com.torrotix.ubuild.domain.xml.XMLImporterExporter#doImport(org.w3c.dom.Element, com.torrotix.ubuild.domain.xml.XMLImportContext)
     */
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        Long id = getPersistentId(element);
        
        SourceConfigTemplate sourceTemplate = null;
        try {
            String name = DOMUtils.getFirstChildText(element, "name");
            String pluginId = DOMUtils.getFirstChildText(element, "plugin-id");
            SourcePlugin plugin = (SourcePlugin) 
                PluginFactory.getInstance().getLatestPluginVersion(pluginId);
            if (plugin == null) {
                throw new RuntimeException("Import failed because the required source" +
                        " plugin does not exist: " + pluginId);
            }
            
		    // The name lookup decides reuse. An existing template keeps its stored description and
		    // is not changed here. A missing one is created with the document's name, plugin and
		    // description and stored at once.
		    sourceTemplate = SourceConfigTemplateFactory.getInstance().restoreForName(name);

		    if (sourceTemplate == null) {
		        sourceTemplate = new SourceConfigTemplate(name, plugin);
		        sourceTemplate.setDescription(DOMUtils.getFirstChildText(element, "description"));
		        sourceTemplate.store();
		    }
		    
		    // register the persistent handle mapping
		    Handle newHandle = Handle.valueOf(sourceTemplate);
		    // Built from the id in the document, which need not match the stored id, so the
		    // context can translate references that use the old id.
		    Handle oldHandle = new Handle(SourceConfigTemplate.class, id);
		    context.mapHandle(oldHandle, newHandle);
		    context.mapPersistent(oldHandle, sourceTemplate);
		    
		    // only import the source config and properties for new templates
		    if (sourceTemplate.isNew()) {
                // The nested source config and properties are imported only when isNew() reports
                // true; otherwise these document elements are skipped.
                Element sourceConfigElement = DOMUtils.getFirstChild(element, "source-config");
                SourceConfig sourceConfig = (SourceConfig) importXML(sourceConfigElement, context);
                sourceTemplate.setSourceConfig(sourceConfig);
                
                Element propertiesElement = DOMUtils.getFirstChild(element, "properties");
                Element[] propertyElements = DOMUtils.getChildElementArray(propertiesElement, "property");
                
                for (Element propertyElement : propertyElements) {
                    SourceConfigTemplateProperty property = null;
                    PropertyTemplate propertyTemplate =(PropertyTemplate) importXML(propertyElement, context);
                    if (propertyTemplate instanceof SourceConfigTemplateProperty) {
                        property = (SourceConfigTemplateProperty) propertyTemplate;
                    } 
                    else {
                        // A property that imported as another PropertyTemplate type is replaced by
                        // a new SourceConfigTemplateProperty that carries only its name and
                        // interface type; its other attributes are dropped.
                        property = new SourceConfigTemplateProperty(
                                propertyTemplate.getName(), propertyTemplate.getInterfaceType());
                    }
                    sourceTemplate.addProperty(property);
                }
		    }
        }
        catch (Exception e) {
            // Every failure, including the missing-plugin RuntimeException thrown above, is
            // rethrown wrapped in a new RuntimeException, so the original exception is its cause.
            throw new RuntimeException(e);
        }
        
        return sourceTemplate;
    }
}
