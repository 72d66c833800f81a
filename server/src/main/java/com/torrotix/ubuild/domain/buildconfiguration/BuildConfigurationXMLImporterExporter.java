/*
 * Converts a build configuration to and from an XML element. Export writes name, description, and
 * a list of properties whose values are encrypted or plain according to a secure flag taken from
 * the workflow or its template. It also writes a handle to the build profile and queues that
 * profile for export. Import reads the same layout back, resolves the profile through the import
 * context by its handle, and splits properties into plain and secure maps by the stored flag. It
 * passes both maps to a new BuildConfiguration.
 */
package com.torrotix.ubuild.domain.buildconfiguration;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.profile.BuildProfile;
import com.torrotix.ubuild.domain.workflow.Workflow;
import com.torrotix.ubuild.domain.workflow.WorkflowProperty;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplate;
import com.torrotix.ubuild.domain.workflow.template.WorkflowTemplateProperty;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BuildConfigurationXMLImporterExporter extends XMLImporterExporter {

    /**
     * Version written into the exported element of this persistent class.
     */
    private static int CURRENT_VERSION = 1;
    
    /**
     * Does the export of this persistent.
     */
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        BuildConfiguration buildConfig = (BuildConfiguration) obj;
        Document doc = context.getDocument();
        
        Element element = createPersistentElement(buildConfig, context, name, CURRENT_VERSION);
        
        // Register with context to prevent reference loops.
        context.markAsExported(buildConfig);
        
        // name
        Element nameElement = createTextElement(context, "name", buildConfig.getName());
        element.appendChild(nameElement);
        
        // description
        Element descriptionElement = createTextElement(context, "description", buildConfig.getDescription());
        element.appendChild(descriptionElement);
        
        // properties
        Element propertiesElement = doc.createElement("properties");
        // Each stored property becomes a property element whose name, secure and value children
        // are appended in that order.
        for (Map.Entry<String, String> prop : buildConfig.getProperties().entrySet()) {
            Element propertyElement = doc.createElement("property");
            
            String propName = prop.getKey();
            String value = prop.getValue();

            // check if the property is secure or not
            BuildProfile profile = buildConfig.getBuildProfile();
            Workflow workflow = profile.getWorkflow();
            WorkflowTemplate template = workflow.getTemplate();
            
            WorkflowProperty processProperty = workflow.getProperty(propName);
            
            boolean secure = false;
            if (processProperty != null) {
                secure = processProperty.isSecure();
            }
            else {
                WorkflowTemplateProperty templateProperty = template.getProperty(propName);
                
                secure = templateProperty.isSecure();
            }
            
            // name
            propertyElement.appendChild(createTextElement(context, "name", propName));
            
            // secure
            propertyElement.appendChild(createTextElement(context, "secure", secure));
            
            // value
            if (secure) {
                try {
                    // Secure values are written encrypted via createSecureTextElement, and any
                    // failure there is rethrown unchecked.
                    propertyElement.appendChild(createSecureTextElement(context, "value", value));
                }
                catch (Exception e) {
                    throw new RuntimeException("Error encrypting property value for export.");
                }
            }
            else {
                propertyElement.appendChild(createTextElement(context, "value", value));
            }
            
            propertiesElement.appendChild(propertyElement);
        }
        element.appendChild(propertiesElement);
        
        // build profile
        element.appendChild(createHandleElement(context, "build-profile", buildConfig.getBuildProfileHandle()));
        // The profile appears here only as a handle; addToExport queues the profile object itself
        // under the build-profile name.
        context.addToExport(buildConfig.getBuildProfile(), "build-profile");
        
        // propSheetId is not exported
        
        return  element;
    }
    
    /**
     * Does the import of this persistent.
     */
    @Override
    public BuildConfiguration doImport(Element element, XMLImportContext context) {
        // Reads the class and version header written by createPersistentElement before the body is
        // parsed.
        getPersistentClass(element);
        getPersistentVersion(element);
        BuildConfiguration buildConfig = null;
        try {
            // build profile
            Element profileElement = DOMUtils.getFirstChild(element, "build-profile");
            // The handle recorded at export time; the import context resolves it to a BuildProfile
            // object.
            Handle oldTemplateHandle = readHandle(profileElement);
            BuildProfile profile = (BuildProfile) context.lookupPersistent(oldTemplateHandle);
            
            Map<String, String> properties = new HashMap<String, String>();
            Map<String, String> secureProperties = new HashMap<String, String>();
            
            String name = DOMUtils.getFirstChildText(element, "name");
            String description = DOMUtils.getFirstChildText(element, "description");
            
            Element propertiesElement = DOMUtils.getFirstChild(element, "properties");
            for (Element propertyElement : DOMUtils.getChildElementArray(propertiesElement, "property")) {
                String propName = DOMUtils.getFirstChildText(propertyElement, "name");
                // Boolean.valueOf yields true only for text equal to "true" ignoring case, so a
                // missing or other value makes the property plain.
                boolean secure = Boolean.valueOf(DOMUtils.getFirstChildText(propertyElement, "secure"));
                // Secure values are decrypted by readSecureText from the value element itself,
                // while plain ones are read as its text.
                String value = secure ? readSecureText(DOMUtils.getFirstChild(propertyElement, "value"))
                        : DOMUtils.getFirstChildText(propertyElement, "value");
                
                // store secure and insecure properties separately so they can be inserted later properly
                if (secure) {
                    // Both maps are keyed by name, so a repeated property name keeps the last
                    // value read.
                    secureProperties.put(propName, value);
                }
                else {
                    properties.put(propName, value);
                }
            }
            
            buildConfig = new BuildConfiguration(
                    name, description, profile, properties, secureProperties);
        }
        catch (Exception e) {
            // Any failure, including decryption or the profile lookup, is rethrown as a
            // RuntimeException carrying the cause, so no partly built configuration is returned.
            throw new RuntimeException(e);
        }
        
        return buildConfig;
    }
}
