package com.torrotix.ubuild.domain.prop_sheet;

import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a plugin property sheet to XML and reads it back. Export only happens through
 * exportPropSheet, because doExport always throws.
 */
public class PropSheetXMLImporterExporter extends XMLImporterExporter {

    /**
     * explicit export method for property sheet
     * 
     * @param plugin
     * @param propSheet
     * @param name
     * @param context
     * @return the property sheet element, named by the given name
     */
    public Element exportPropSheet(
            Plugin plugin,
            PropSheet propSheet,
            String name,
            XMLExportContext context) {

        PropSheetDef propSheetDef = propSheet.getPropSheetDef();
        
        // create "propSheet"
        Document doc = context.getDocument();
        // Referenced sheets are appended to the document root as siblings. They are never nested
        // inside the element built here.
        Element docElement = doc.getDocumentElement();
        Element propSheetElement = doc.createElement(name);
        // doImport maps this id attribute in the import context, and static reference values are
        // looked up by the same string.
        propSheetElement.setAttribute("id", propSheet.getId().toString());
        propSheetElement.setAttribute("class", "com.torrotix.ubuild.domain.prop_sheet.PropSheet");
        
        //add common stuff (name, plugin id, definition name)
        propSheetElement.appendChild(createTextElement(context, "name", propSheet.getName()));
        propSheetElement.appendChild(createTextElement(context, "pluginId", plugin.getPluginId()));
        propSheetElement.appendChild(createTextElement(context, "propSheetDefName", propSheetDef.getName()));
        
        // create properties
        Map<String, String> properties = propSheet.getPropMap();
        
        for (Map.Entry<String, String> propEntry : properties.entrySet()) {
            String propName = propEntry.getKey();
            String propValue = propEntry.getValue();
            // create the property element
            Element propElement = doc.createElement("property");
            propElement.appendChild(createTextElement(context, "name", propName));
            PropDef propDef = propSheetDef.getPropDef(propName);
            // A property with no definition in the sheet definition is always written as a plain
            // value, never encrypted.
            if (propDef == null) {
                propElement.appendChild(createTextElement(context, "value", propValue));
            }
            else if (PropDef.PropDefType.PROP_SHEET_REF.equals(propDef.getType())) {
                
                // A blank reference writes no reference or value child. On import such a property
                // is left out of the map entirely.
                if (!StringUtils.isBlank(propValue)) {
                    // check for nested prop sheet references on export; currently only supports export for static value property sheet references 
                    // and does not support export for property sheet references that are made through other properties
                    try {
                        // A value that is not a UUID, such as a "${p:" expression, throws
                        // IllegalArgumentException here. It is still written as a reference below.
                        UUID propSheetRefId = UUID.fromString(propValue);
                        PropSheet referencedPropSheet = PropSheetFactoryRegistry.getFactory().getPropSheetForId(propSheetRefId);
                        // The sheet is marked before the recursive call, so sheets that refer to
                        // each other in a cycle do not recurse forever. Each sheet is written at
                        // most once.
                        if (!context.isExported(referencedPropSheet)) {
                            // only export the referenced property sheet the first time it is encountered
                            context.markAsExported(referencedPropSheet);
                            // A referenced sheet is always written under the element name
                            // "properties", whatever name this call was given.
                            Element referencedPropSheetElement = exportPropSheet(plugin, referencedPropSheet, "properties", context);
                            docElement.appendChild(referencedPropSheetElement);
                        }
                    }
                    catch (IllegalArgumentException e) {
                        // swallow exception thrown if the referenced property sheet is not a static value string so it can't be looked up
                    }
                    // The raw value is written whether or not the lookup above succeeded.
                    propElement.appendChild(createTextElement(context, "reference", propValue));
                }
            }
            else if (propDef.isSecure()) {
                try {
                    propElement.appendChild(createSecureTextElement(context, "value", propValue));
                }
                catch (Exception e) {
                    // One failed secure value aborts the whole export.
                    throw new RuntimeException("Error encrypted step secure property value for export", e);
                }
            }
            else {
                propElement.appendChild(createTextElement(context, "value", propValue));
            }
            propSheetElement.appendChild(propElement);
        }
        
        return propSheetElement;
    }
    
    /**
     * Always throws. Callers must use exportPropSheet and supply the owning plugin.
     */
    @Override
    public Element doExport(
            Object target,
            String name,
            XMLExportContext context) {
        
        // explicitly invoke export method above instead
        // we don't want to lazy export plugin property sheets
        throw new UnsupportedOperationException("Export of plugin property sheets must be done explicitly.");
    }
    
    /**
     * Builds a name-to-value map from the "property" children. A non-empty reference takes
     * precedence over any value child. A repeated name keeps the last entry.
     */
    public Map<String, String> importAsPropertyMap(Element element, XMLImportContext context) {
        
        Map<String, String> properties = new HashMap<String, String>();
        
        for (Element propElement : DOMUtils.getChildElementArray(element, "property")) {
            String propName  = DOMUtils.getFirstChildText(propElement, "name");
            
            String propSheetRefValue = DOMUtils.getFirstChildText(propElement, "reference");
            if (!StringUtil.isEmpty(propSheetRefValue)) {
                PropSheet referencedPropSheet = context.lookupPropSheet(propSheetRefValue);
                // Values containing "${p:" are kept verbatim and need no match in the context. Any
                // other reference must already be mapped in this context, so the referenced sheet
                // has to be imported first.
                if (!propSheetRefValue.contains("${p:") && referencedPropSheet == null) {
                    // only when the property value is a static itemId, it will exist in the context
                    throw new RuntimeException("Referenced property sheet " + propSheetRefValue + " not found when importing.");
                }
                // A static reference is rewritten to the id of the sheet found in the context.
                // That id can differ from the exported one, for example when an existing sheet was
                // matched by name.
                String value = propSheetRefValue.contains("${p:") ? propSheetRefValue : referencedPropSheet.getId().toString();
                properties.put(propName, value);
            }
            else {
                // A property with neither a reference nor a value element is omitted from the map.
                Element valueElement = DOMUtils.getFirstChild(propElement, "value");
                
                if (valueElement != null) {
                    try {
                        String propValue = readSecureText(valueElement);
                        properties.put(propName, propValue);
                    } catch (Exception e) {
                        throw new RuntimeException("Error decrypting step secure property value for import", e);
                    }
                }
            }
        }
        
        return properties;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object doImport(Element element, XMLImportContext context) {
            
        String id = DOMUtils.getAttribute(element, "id");
        String name = DOMUtils.getFirstChildText(element, "name");
        String pluginId = DOMUtils.getFirstChildText(element, "pluginId");
        String propSheetDefName  = DOMUtils.getFirstChildText(element, "propSheetDefName");

        // Always resolves against the latest plugin version, not necessarily the one that exported
        // the sheet.
        Plugin plugin = PluginFactory.getInstance().getLatestPluginVersion(pluginId);
        if (plugin == null) {
            throw new RuntimeException("Unable to import plugin configuration. Plugin not found with id " + pluginId);
        }
        
        PropSheetDef propSheetDef = plugin.getPropSheetGroup().getPropSheetDef(propSheetDefName);
        
        if (propSheetDef == null) {
            throw new RuntimeException("Unable to import plugin configuration. Plugin not found with properties " + propSheetDefName);
        }

        // Resolution order is: a sheet already mapped for this id in this import, then an existing
        // sheet with the same name under the definition, and only then a new sheet.
        PropSheet importedPropSheet = context.lookupPropSheet(id);
        
        if (importedPropSheet == null) {
            /* In-mem duplicates can be caused by the following use case:
             *      User exports property sheet that has been previously deleted from DB
             *      User imports it
             * As a result, we check for in-mem that match import context.
             */
            
            Set<PropSheet> propSheetList = propSheetDef.getPropSheetList();
            
            for (PropSheet propSheet : propSheetList) {
                // ObjectUtils.equals treats two nulls as equal, so a missing name matches the
                // first unnamed sheet.
                if (ObjectUtils.equals(name, propSheet.getName())) {
                    importedPropSheet = propSheet;
                    break;
                }
            }            
        }
        
        // Only a newly created sheet receives the imported values. A matched existing sheet keeps
        // its own values.
        if (importedPropSheet == null) {
            Map<String,String> propertyMap = importAsPropertyMap(element, context);
            importedPropSheet = PropSheetFactoryRegistry.getFactory().createPropSheet(null, propSheetDef, propertyMap);
            importedPropSheet.setName(name);
        }

        // The exported id is mapped to the result, so references to it and repeated imports of it
        // resolve to this same instance.
        context.mapPropertySheet(id, importedPropSheet);
        
        return importedPropSheet;
    }
}
