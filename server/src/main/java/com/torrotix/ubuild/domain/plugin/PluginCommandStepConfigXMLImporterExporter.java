/*
 * Writes a plugin command step config to XML and rebuilds one from it. Export adds, after the
 * common step fields, the work dir offset, a reference to the plugin and command by plugin ID and
 * command name, the environment variables and the property sheet. Import reads the same elements
 * back. It resolves the reference against the latest installed version of the plugin and builds a
 * new config with a fresh prop sheet from the imported property values. It then applies the common
 * fields, the offset and the variables.
 */
package com.torrotix.ubuild.domain.plugin;

import com.torrotix.air.plugin.server.Plugin;
import com.torrotix.air.plugin.server.PluginCommand;
import com.torrotix.air.plugin.server.PluginFactory;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.prop_sheet.PropSheetXMLImporterExporter;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PluginCommandStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {
   
    @Override
    public Element doExport(Object obj, String fieldName, XMLExportContext context) {
        PluginCommandStepConfig stepConfig = (PluginCommandStepConfig) obj;
        Document doc = context.getDocument();

        Element element = createPersistentElement(stepConfig, context, fieldName, 3);

        try {
            doBaseExport(element, stepConfig, context);
            
            element.appendChild(createTextElement(
                    context, "work-dir-offset", stepConfig.getWorkDirOffset()));
            
            // write the plugin/plugin command
            PluginCommand pluginCommand = 
                stepConfig.getPluginCommand();
            // The plugin is needed both for its ID in the reference and by the prop sheet exporter
            // below.
            Plugin plugin = pluginCommand.getPlugin();
            
            Element pluginCommandElement = doc.createElement("plugin-command");
            pluginCommandElement.setAttribute("plugin-id",  plugin.getPluginId());
            pluginCommandElement.setAttribute("command-name", pluginCommand.getName());
            element.appendChild(pluginCommandElement);
            
            // write the environment vars
            Element envVarsElement = doc.createElement("env-vars");
            
            // getEnvironmentVariables returns a copy, so the loop iterates a snapshot; its HashMap
            // order means env-var elements come out in no fixed order.
            for (Map.Entry<String, String> envVar : 
                    stepConfig.getEnvironmentVariables().entrySet()) {
                Element envVarElement = doc.createElement("env-var");
                envVarElement.appendChild(
                        createTextElement(context, "name", envVar.getKey()));
                envVarElement.appendChild(
                        createTextElement(context, "value", envVar.getValue()));
                
                envVarsElement.appendChild(envVarElement);
            }
            
            element.appendChild(envVarsElement);
            
            // write the props
            PropSheetXMLImporterExporter propSheetExporter = new PropSheetXMLImporterExporter();
            PropSheet propSheet = stepConfig.getPropSheet();
            Element propsElement = propSheetExporter.exportPropSheet(
                    plugin, propSheet, "properties", context);
            element.appendChild(propsElement);
        } catch (RuntimeException rte) {
            // The error names the step being exported, and the original exception is kept as the
            // cause.
            throw new RuntimeException(
                    "Error exporting step " + stepConfig.getName() + " (" + stepConfig.getId() + ")", rte);
        }
        
        return element;
    }
    
    
    @Override
    protected StepConfig newInstance(
            Element element, XMLImportContext context)
            throws ClassNotFoundException,
                   IllegalAccessException,
                   InstantiationException {
        
        // grab the plugin/command pair
        Element pluginCommandElement = DOMUtils.getFirstChild(element, "plugin-command");
        String pluginId = DOMUtils.getAttribute(pluginCommandElement, "plugin-id");
        String commandName = DOMUtils.getAttribute(pluginCommandElement, "command-name");
        
        PluginFactory pluginFactory = PluginFactory.getInstance();
        // Only the plugin ID is matched and the latest version is taken, so a step exported
        // against an older version is rebuilt against whatever version is installed now.
        Plugin plugin = pluginFactory.getLatestPluginVersion(pluginId);
        
        if (plugin == null) {
            throw new RuntimeException(
                "Unable to import a step that uses a unknown plugin with id " + pluginId);
        }
        
        PluginCommand pluginCommand = plugin.getCommandByName(commandName);
        // A missing command on a found plugin fails the whole import, with the plugin's name in
        // the message, before any prop sheet is created.
        if (pluginCommand == null) {
            throw new RuntimeException(
                "Unable to import a step that uses a unknown plugin command named '" + commandName + "' on plugin '"
                + plugin.getName() + "'.");
        }
        
        // import the prop sheet as a map
        PropSheetXMLImporterExporter propSheetImporter = new PropSheetXMLImporterExporter();
        Element propsElement = DOMUtils.getFirstChild(element, "properties");
        // Properties come in as a plain map and are given to the constructor, which creates and
        // names a new prop sheet from them rather than reusing the exported one.
        Map<String, String> properties = propSheetImporter.importAsPropertyMap(
                propsElement, context);
        
        // make the step config
        PluginCommandStepConfig stepConfig = 
            new PluginCommandStepConfig(pluginCommand, properties);
        
        // set any common values
        try {
            // Runs after construction because the common fields are set on the built config. The
            // checked PersistenceException is wrapped because newInstance's signature does not
            // declare it.
            super.doBaseImport(element, stepConfig, context);
        } catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        // set the work dir offset
        stepConfig.setWorkDirOffset(
                DOMUtils.getFirstChildText(element,  "work-dir-offset"));
        
        // set the environment variables
        Element envVarsElement = DOMUtils.getFirstChild(element, "env-vars");
        for (Element envVarElement 
                    : DOMUtils.getChildElementArray(envVarsElement, "env-var")) {
            String envVarName = DOMUtils.getFirstChildText(envVarElement, "name");
            String envVarValue = DOMUtils.getFirstChildText(envVarElement, "value");
            
            // Each entry goes through setEnvironmentVariable, so a repeated name keeps the last
            // value and the config is marked dirty.
            stepConfig.setEnvironmentVariable(envVarName, envVarValue);
        }

        return stepConfig;
    }
    
}
