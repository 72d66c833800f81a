/*
 * Converts a repository to and from an XML element. Export writes the name, the description, the
 * plugin id, the property sheet under the plugin's schema, and the trigger when one exists. Import
 * reads these back and looks the repository up by name, then either reuses the existing one or
 * builds and stores a new one and attaches an imported trigger. In both cases the handle from the
 * exported document is mapped to the live repository, so later references in the same import
 * resolve to it.
 */
package com.torrotix.ubuild.domain.repository;

import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.plugin.server.SourcePlugin;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.prop_sheet.PropSheetXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import java.util.Map;

import org.w3c.dom.Element;

public class RepositoryXMLImporterExporter
extends XMLImporterExporter {
	private static int CURRENT_VERSION = 1;
	
	public Element doExport(Object obj, String name, XMLExportContext context) {
		Repository repository = (Repository) obj;
		Element element = createPersistentElement(repository, context, name, CURRENT_VERSION);
		
		element.appendChild(createTextElement(context, "name", repository.getName()));
		element.appendChild(createTextElement(context, "description", repository.getDescription()));
        element.appendChild(createTextElement(context, "plugin-id", repository.getPlugin().getPluginId()));
        PropSheetXMLImporterExporter propSheetExporter = new PropSheetXMLImporterExporter();
        PropSheet propSheet = repository.getPropSheet();
        Plugin plugin = repository.getPlugin();
        Element propsElement = propSheetExporter.exportPropSheet(plugin, propSheet, "properties", context);
        element.appendChild(propsElement);
        if (repository.getRepositoryTrigger() != null) {
            element.appendChild(exportXML(repository.getRepositoryTrigger(), "repository-trigger", context));
        }
		
		return element;
	}

	@Override
	public Object doImport(Element element, XMLImportContext context) {
		Long id = getPersistentId(element);
		getPersistentVersion(element);
		Handle oldRepositoryHandle = new Handle(Repository.class, id);
		String name = DOMUtils.getFirstChildText(element, "name");
        String pluginId = DOMUtils.getFirstChildText(element, "plugin-id");
        // The import stops before any lookup or store if no plugin with this id is loaded.
        SourcePlugin plugin
		    = (SourcePlugin) PluginFactory.getInstance().getLatestPluginVersion(pluginId);
        if (plugin == null) {
            throw new RuntimeException("Unable to import repository because it uses a source plugin"
                                    + " that is not loaded with id '" + pluginId + "'.");
        }
        PropSheetXMLImporterExporter propSheetImporter = new PropSheetXMLImporterExporter();
        Element propsElement = DOMUtils.getFirstChild(element, "properties");
        // Properties are parsed before the lookup, so they are read even when an existing
        // repository is found, though they are only used when creating one.
        Map<String, String>properties = propSheetImporter.importAsPropertyMap(propsElement, context);
        
        Repository repository = null;
		try {
		    // A lookup failure stops the import; only a repository not found is created anew.
		    repository = RepositoryFactory.getInstance().restoreForName(name);
		}
		catch (PersistenceException e) {
		    throw new RuntimeException("Unable to look up repository '" + name + "'", e);
		}
		
		// An existing repository with the same name is reused as is: its description, properties
		// and trigger are left untouched.
		if (repository != null) {
		    Handle newRepositoryHandle = Handle.valueOf(repository);
            context.mapHandle(oldRepositoryHandle, newRepositoryHandle);
            context.mapPersistent(oldRepositoryHandle, repository);
        }
		else {
    		try {
    			repository = new Repository(plugin, name, properties);
    			Handle newRepositoryHandle = Handle.valueOf(repository);
    			// Mapping happens before the trigger import because the trigger importer looks up
    			// its repository through the context by the old handle, and it imports only when
    			// that repository is still new.
    			context.mapHandle(oldRepositoryHandle, newRepositoryHandle);
    			context.mapPersistent(oldRepositoryHandle, repository);
    			
    			repository.setName(name);
    			repository.setDescription(DOMUtils.getFirstChildText(element, "description"));
    			
    			repository.store();
    
    			Element triggerElement = DOMUtils.getFirstChild(element, "repository-trigger");
                if (triggerElement != null) {
                    repository.setRepositoryTrigger((RepositoryTrigger) importXML(triggerElement, context));
                }
    		}
    		catch (Exception e) {
    			// Any failure while creating, storing or attaching the trigger is rethrown
    			// unchecked.
    			throw new RuntimeException(e);
    		}
    	}
        return repository;
	}
}
