/*
 * Converts a JobConfig to and from an XML element for export and import. Export writes a versioned
 * persistent element with the name, description and a step-configs child, handing each StepConfig
 * to exportXML. Import matches on name: an existing config with that name is mapped and returned
 * untouched. Otherwise a new config is filled with the description and imported step configs, then
 * stored. In both cases the id found in the XML is mapped in the import context to the resulting
 * config, so other imported elements that referred to it can be resolved.
 */
package com.torrotix.ubuild.domain.jobconfig;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.step.StepConfig;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JobConfigXMLImporterExporter extends XMLImporterExporter {
    
    ////////////////////////
    // Constants
    ////////////////////////
    private static int CURRENT_VERSION = 1;
    
    
    ////////////////////////
    // Constructor
    ////////////////////////
    public JobConfigXMLImporterExporter() {
        super();
    }

    
    ////////////////////////
    // Export
    ////////////////////////
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        JobConfig jobConfig = (JobConfig) obj;
        Document doc = context.getDocument();
        
        Element element = createPersistentElement(jobConfig, context, name, 
                CURRENT_VERSION);
        // The config is marked as exported before its step configs are written.
        context.markAsExported(jobConfig);
        
        element.appendChild(
            createTextElement(context, "name", jobConfig.getName()));
        element.appendChild(
            createTextElement(context, "description", jobConfig.getDescription()));
        
        Element stepConfigsElement = doc.createElement("step-configs");
        StepConfig[] stepConfigs = jobConfig.getStepConfigArray();
        // Steps are written in the order getStepConfigArray returns them, each as a step-config
        // element.
        for (StepConfig stepConfig : stepConfigs) {
            stepConfigsElement.appendChild(exportXML(stepConfig, "step-config", context));
        }
        
        element.appendChild(stepConfigsElement);
        
        return element;
    }

    
    ////////////////////////
    // Import
    ////////////////////////
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // The id is the one the config had in the exporting system; it is used only as the key for
        // the context mappings, never as the new config's id.
        Long id = getPersistentId(element);
        getPersistentVersion(element);
        
        JobConfig jobConfig = null;
        
        try {
            String name = DOMUtils.getFirstChildText(element, "name");
            
            jobConfig = JobConfigFactory.getInstance().restoreForName(name);
            
            // No config with this name exists yet, so a new one is created to hold the imported
            // data.
            if (jobConfig == null) {
                jobConfig = new JobConfig(name);
            }
            
            Handle newHandle = Handle.valueOf(jobConfig);
            Handle oldHandle = new Handle(JobConfig.class, id);
            // Both mappings are registered before the isNew check, so references resolve whether
            // the config was reused or newly created.
            context.mapHandle(oldHandle, newHandle);
            context.mapPersistent(oldHandle, jobConfig);
    
            // An existing config with the same name wins: its description and steps are left as
            // they are, and nothing from the XML is applied to it.
            if (!jobConfig.isNew()) {
                return jobConfig;
            }
            
            jobConfig.setName(name);
            
            jobConfig.setDescription(
                DOMUtils.getFirstChildText(element, "description"));
            
            Element stepConfigsElement = DOMUtils.getFirstChild(element, "step-configs");
            
            Element[] stepConfigElements = DOMUtils.getChildElementArray(stepConfigsElement, "step-config");
            
            // Steps are added in document order, each built by importXML with the same context.
            for (Element stepConfigElement : stepConfigElements) {
                jobConfig.addStep((StepConfig) importXML(stepConfigElement, context));
            }
            
            jobConfig.store();
        }
        catch (RuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            // Checked exceptions are wrapped in a RuntimeException because doImport declares none;
            // runtime exceptions pass through unchanged.
            throw new RuntimeException(e);
        }
        
        return jobConfig;
    }
}
