/*
 * Converts a source configuration to and from an XML element so it can be exported and later
 * rebuilt. Export writes the name, the description, a handle to the build profile, the plugin id,
 * an optional work-dir-script handle and the properties. It also queues the work dir script for
 * export. Import resolves the plugin by id, looks up the build profile and work dir script that
 * the import context already holds, and builds and stores a new SourceConfig. It then maps the
 * exported handle to the new one, so objects imported afterwards can refer to it.
 */
package com.torrotix.ubuild.domain.source;

import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.prop_sheet.PropSheetXMLImporterExporter;
import com.torrotix.ubuild.domain.workdir.WorkDirScript;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class SourceConfigXMLImporterExporter
extends XMLImporterExporter {
    
    /**
     * Logger 
     */
    private static final Logger log = Logger.getLogger(SourceConfigXMLImporterExporter.class);
    
    /**
     * Written into every exported element; doImport reads the version back but does not branch on
     * it.
     */
    private static int CURRENT_VERSION = 1;
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        SourceConfig sourceConfig = (SourceConfig) obj;
        
        // The persistent id placed on this element is what doImport later reads with
        // getPersistentId to map the exported handle to the newly stored object.
        Element element = createPersistentElement(sourceConfig, context, name, CURRENT_VERSION);
        
        element.appendChild(createTextElement(context, "name", sourceConfig.getName()));
        element.appendChild(createTextElement(context, "description", sourceConfig.getDescription()));
        // Only a handle to the build profile is written; on import it is resolved through
        // context.lookupPersistent, so the build profile must already be imported in the same
        // context.
        element.appendChild(createHandleElement(context, "build-profile", sourceConfig.buildProfileHandle));
        // Only the plugin id is stored, so on import the latest loaded version of that id is used,
        // which may differ from the version present at export time.
        element.appendChild(createTextElement(context, "plugin-id", sourceConfig.getPlugin().getPluginId()));
        
        WorkDirScript workDirScript = sourceConfig.getWorkDirScript();
        // A script without an id gets no handle element and is not queued, so an unsaved script is
        // silently left out of the export.
        if (workDirScript != null && workDirScript.getId() != null) {
            element.appendChild(createHandleElement(context, "work-dir-script", workDirScript));
            // Queuing the script exports it alongside this config, so the handle written above can
            // be resolved by lookupPersistent during import.
            context.addToExport(workDirScript, "work-dir-script");
        }
        
        PropSheetXMLImporterExporter propSheetExporter = new PropSheetXMLImporterExporter();
        PropSheet propSheet = sourceConfig.getPropSheet();
        Plugin plugin = sourceConfig.getPlugin();
        // The properties go under a "properties" child, which doImport reads back as a flat map
        // with importAsPropertyMap.
        Element propsElement = propSheetExporter.exportPropSheet(plugin, propSheet, "properties", context);
        element.appendChild(propsElement);
        
        return element;
    }

    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // This is the id from the exporting system; it is used only at the end to map the old
        // handle to the stored object.
        Long id = getPersistentId(element);
        @SuppressWarnings("unused")
        int version = getPersistentVersion(element);
        
        SourceConfig sourceConfig = null;
        try {
            String name = DOMUtils.getFirstChildText(element, "name");
            String pluginId = DOMUtils.getFirstChildText(element, "plugin-id");
            SourcePlugin plugin = (SourcePlugin)
                PluginFactory.getInstance().getLatestPluginVersion(pluginId);
            // A missing plugin aborts the import with a RuntimeException, which the first catch
            // below rethrows unchanged.
            if (plugin == null) {
                throw new RuntimeException("Unable to import repository because it uses a source plugin " +
                "that is not loaded with id '" + pluginId + "'.");
            }
            
            Element buildProfileElement = DOMUtils.getFirstChild(element, "build-profile"); 
            Handle oldBuildProfileHandle = readHandle(buildProfileElement);
            // Returns whatever object was mapped earlier under the exported build-profile handle.
            BuildProfile buildProfile = (BuildProfile) context.lookupPersistent(oldBuildProfileHandle);
            
            PropSheetXMLImporterExporter propSheetImporter = new PropSheetXMLImporterExporter();
            Element propsElement = DOMUtils.getFirstChild(element, "properties");
            Map<String, String> properties = propSheetImporter.importAsPropertyMap(propsElement, context);
            
            sourceConfig = new SourceConfig(buildProfile, name, plugin, properties);
                
            sourceConfig.setDescription(DOMUtils.getFirstChildText(element, "description"));
    
            Element workDirElement = DOMUtils.getFirstChild(element, "work-dir-script");
            // The work dir script is optional and mirrors the export-side check, so configs
            // exported without one import with none set.
            if (workDirElement != null) {
                Handle workDirScriptHandle = readHandle(workDirElement);
                WorkDirScript workDirScript = (WorkDirScript) context.lookupPersistent(workDirScriptHandle);
                sourceConfig.setWorkDirScript(workDirScript);
            }
            
            // Storing happens before Handle.valueOf, so the new handle is built from the stored
            // object.
            sourceConfig.store();
    
            // add to xml context
            Handle oldHandle = new Handle(SourceConfig.class, id);
            Handle newHandle = Handle.valueOf(sourceConfig);
            // Both mappings let later imports that reference this source config by its exported
            // handle resolve to the new object.
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, sourceConfig);
            
        } catch (RuntimeException e) {
            // Runtime exceptions, including the missing-plugin error, pass through as is; checked
            // exceptions are logged and then wrapped.
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
        
        return sourceConfig;
    }
}
