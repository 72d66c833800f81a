/*
 * Converts a property template to and from an XML element. doExport writes the type, name,
 * description, value with its secure flag, label and required flag, then either a value script or
 * the job-execution agent filter and job config, and finally allowed values, an allowed-values
 * script and input property names. doImport reads the name and type to build the template, and
 * unmarshalCommonElements fills every other field by looking up child elements by tag, so their
 * order in the XML does not matter. Optional children are written only when set and read only when
 * present; otherwise the template keeps its defaults.
 */
package com.torrotix.ubuild.domain.property;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.jobconfig.JobConfig;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;
import com.torrotix.ubuild.domain.xml.XMLImporterExporter;
import com.torrotix.ubuild.exception.Severity;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class PropertyTemplateXMLImporterExporter extends XMLImporterExporter {
    /**
     * Version number written into each exported element through createPersistentDependentElement.
     */
    private static int CURRENT_VERSION = 2;
    
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        PropertyTemplate property = (PropertyTemplate) obj;
        Element element = createPersistentDependentElement(property, context, name, CURRENT_VERSION);
        // The template is recorded in the export context as exported before any of its child
        // elements are built.
        context.markAsExported(property);
        
        element.appendChild(createTextElement(context, "type", property.getInterfaceType().getName()));
        element.appendChild(createTextElement(context, "name", property.getName()));
        element.appendChild(createTextElement(context, "description", property.getDescription()));
        
        try {
            // For a secure value, getStoredValue already returns the encrypted stored form, and
            // the block below passes it once more through CryptStringUtil.encrypt; doImport
            // reverses this with two decrypt calls.
            String value = property.getPropertyValue().getStoredValue();
            
            if (property.getPropertyValue().isSecure()) {
                value = CryptStringUtil.encrypt(value);
            }
            
            Element valueElement = createTextElement(context, "value", value);
            
            element.appendChild(valueElement);
            
            element.appendChild(
                    createTextElement(
                            context,
                            "secure",
                            Boolean.toString(property.getPropertyValue().isSecure())));
        }
        catch (Exception e) {
            // Checked crypto and I/O exceptions from getStoredValue and the encryption are
            // wrapped, so the overridden doExport need not declare them.
            throw new RuntimeException(e);
        }
        element.appendChild(createTextElement(context, "label", property.getLabel()));
        
        element.appendChild(createTextElement(context, "required", property.isRequired()));
        
        // On export a value script excludes the job-execution settings: a scripted template writes
        // no agent filter or job config even if it has them, while import reads each element
        // independently.
        if (property.isScriptedValue()) {
            element.appendChild(createTextElement(context, "value-script", property.getValueScript()));
        }
        else if (property.isJobExecutionValue()) {
            AgentFilter filter = property.getJobExecutionAgentFilter();
            if (filter != null) {
                // The filter is exported as a nested element through the generic exportXML, so the
                // filter's own content is written by whatever exporter handles that type.
                element.appendChild(exportXML(filter, "job-exec-agent-filter", context));
            }
            
            JobConfig jobConfig = property.getJobExecutionJobConfig();
            if (jobConfig != null) {
                // The job config is written only as a handle, and import resolves it back through
                // the import context.
                element.appendChild(createHandleElement(context, "job-exec-job-config", Handle.valueOf(jobConfig)));
            }
        }
        
        String[] allowedValues = property.getAllowedValues();
        // The array must be non-null; an empty one writes no element, so import leaves the
        // template's allowed values unchanged.
        if (allowedValues.length > 0) {
            element.appendChild(createTextArrayElement(allowedValues, context,
                    "allowed-value-list", "allowed-value"));
        }
        
        // isNotEmpty skips both a null and an empty script.
        if (StringUtils.isNotEmpty(property.getAllowedValuesScript())) {
            appendChildTextElement(element, context, "allowed-values-script",
                    property.getAllowedValuesScript());
        }
        
        List<String> inputProperties = property.getInputProperties();
        if ((inputProperties != null) && !inputProperties.isEmpty()) {
            element.appendChild(createTextArrayElement(inputProperties, context,
                    "input-property-list", "input-property"));
        }
        
        return element;
    }
    
    @Override
    public Object doImport(Element element, XMLImportContext context) {
        // Name and type are read first because the PropertyTemplate constructor needs them;
        // everything else is set afterwards through setters.
        String name = unmarshalName(element);
        PropertyInterfaceTypeEnum type = unmarshalType(element);
        
        PropertyTemplate property = new PropertyTemplate(name, type);
        
        unmarshalCommonElements(element, context, property);
        
        return property;
    }
    
    protected String unmarshalName(Element element) {
        return DOMUtils.getFirstChildText(element, "name");
    }
    
    protected PropertyInterfaceTypeEnum unmarshalType(Element element) {
        String typeName = DOMUtils.getFirstChildText(element, "type");
        // Maps the stored type name, written from the interface type's getName() on export, back
        // to the enum.
        PropertyInterfaceTypeEnum type = PropertyInterfaceTypeEnum.getEnum(typeName);
        
        return type;
    }
    
    protected void unmarshalCommonElements(Element element, XMLImportContext context,
            PropertyTemplate property) {
        
        property.setDescription(DOMUtils.getFirstChildText(element, "description"));
        
        // Surrounding spaces are trimmed, and a blank or whitespace-only label becomes null.
        String label = StringUtils.trimToNull(DOMUtils.getFirstChildText(element, "label"));
        property.setLabel(label);
        
        PropertyValue propertyValue;
        try {
            boolean secure = false;
            String value;
            try {
                // The value always goes through CryptStringUtil.decrypt, whatever the secure flag
                // says, and is then decrypted again by the PropertyValue constructor called with
                // encrypted set to true.
                value = CryptStringUtil.decrypt(DOMUtils.getFirstChildText(element, "value"));
            }
            catch (GeneralSecurityException e) {
                // A decryption failure here surfaces as an unchecked SecurityException with its
                // own message, while one from the constructor below is wrapped in a
                // RuntimeException.
                throw new SecurityException("Unable to decrypt a secure workflow property value.", e);
            }
            
            // Missing text or any text other than "true" parses to false, so the value imports as
            // non-secure.
            secure = Boolean.parseBoolean(DOMUtils.getFirstChildText(element, "secure"));
            propertyValue = new PropertyValue(value, true, secure);
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        
        property.setPropertyValue(propertyValue);
        
        property.setRequired(DOMUtils.getFirstChildTextAsBoolean(element, "required"));
        
        Element valueScriptElement = DOMUtils.getFirstChild(element, "value-script");
        if (valueScriptElement != null) {
            property.setValueScript(DOMUtils.getChildText(valueScriptElement));
        }
        
        Element agentFilterElement = DOMUtils.getFirstChild(element, "job-exec-agent-filter");
        if (agentFilterElement != null) {
            try {
                AgentFilter filter = (AgentFilter) importXML(agentFilterElement, context);
                property.setJobExecutionAgentFilter(filter);
            }
            catch (ClassNotFoundException e) {
                // A ClassNotFoundException while importing the nested filter only adds a WARN
                // result to the context; the template is still returned, without an agent filter.
                context.addProcessResult(
                        "Unable to set workflow property agent filter: " + e.toString(),
                        Severity.WARN, e);
            }
        }
        
        Element jobConfigElement = DOMUtils.getFirstChild(element, "job-exec-job-config");
        if (jobConfigElement != null) {
            try {
                Handle oldJobConfigHandle = readHandle(jobConfigElement);
                // The handle read from the XML is mapped to a persistent object by the import
                // context rather than used directly.
                JobConfig jobConfig = (JobConfig) context.lookupPersistent(oldJobConfigHandle);
                property.setJobExecutionJobConfig(jobConfig);
            }
            catch (ClassNotFoundException e) {
                context.addProcessResult(
                        "Unable to set workflow property job config: " + e.toString(),
                        Severity.WARN, e);
            }
        }
        
        Element allowedValuesElement = DOMUtils.getFirstChild(element, "allowed-value-list");
        if (allowedValuesElement != null) {
            // readTextArray collects the text of each allowed-value child under the list element.
            property.setAllowedValues(readTextArray(allowedValuesElement, "allowed-value"));
        }
        
        Element allowedValuesScriptElement =
                DOMUtils.getFirstChild(element, "allowed-values-script");
        if (allowedValuesScriptElement != null) {
            property.setAllowedValuesScript(DOMUtils.getChildText(allowedValuesScriptElement));
        }
        
        Element inputPropertiesElement = DOMUtils.getFirstChild(element, "input-property-list");
        if (inputPropertiesElement != null) {
            // Arrays.asList yields a fixed-size list backed by the array that was read, and that
            // list is what the setter receives.
            property.setInputProperties(
                    Arrays.asList(
                            readTextArray(
                                    inputPropertiesElement, "input-property")));
        }
    }
}
