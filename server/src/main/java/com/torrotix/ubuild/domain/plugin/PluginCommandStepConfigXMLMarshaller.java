/*
 * Extends the common step config marshalling with the work dir offset and the environment
 * variables. The variables are written as an env-var-list of env-var elements, each holding a name
 * and a value. Unmarshal reads them back onto the config the superclass returns.
 */
package com.torrotix.ubuild.domain.plugin;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.step.StepConfigXMLMarshaller;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PluginCommandStepConfigXMLMarshaller extends StepConfigXMLMarshaller<PluginCommandStepConfig> {
    
    private static final long serialVersionUID = 1L;
    
    private static final String WORK_DIR_OFFSET = "work-dir-offset";
    private static final String ENV_VAR_LIST = "env-var-list";
    private static final String ENV_VAR = "env-var";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    
    

    @Override
    public Element marshal(PluginCommandStepConfig stepConfig, Document doc)
    throws MarshallingException {
        Element result = super.marshal(stepConfig, doc);
        
        appendChildTextElement(result, WORK_DIR_OFFSET, stepConfig.getWorkDirOffset());
        
        // Marshal the environment vars map
        Element envVarListElement = doc.createElement(ENV_VAR_LIST);
        
        // Iterates a copy of the variables in HashMap order, so element order is not fixed and
        // unmarshal relies only on names.
        for (Map.Entry<String, String> envVar : stepConfig.getEnvironmentVariables().entrySet()) {
            Element envVarElement = doc.createElement(ENV_VAR);
            appendChildTextElement(envVarElement, NAME, envVar.getKey());
            appendChildTextElement(envVarElement, VALUE, envVar.getValue());
            envVarListElement.appendChild(envVarElement);
        }
        
        result.appendChild(envVarListElement);
        
        return result;
    }

    
    @Override
    public PluginCommandStepConfig unmarshal(Element element) throws MarshallingException {
        PluginCommandStepConfig result = super.unmarshal(element);

        // Fields are set directly instead of through setWorkDirOffset and setEnvironmentVariable,
        // which would call setDirty on a config that has just been loaded.
        result.workDirOffset = DOMUtils.getFirstChildText(element, WORK_DIR_OFFSET);
        
        // build a env var map
        Element envVarListElement = DOMUtils.getFirstChild(element, ENV_VAR_LIST);
        // A missing env-var-list leaves the map untouched, so input without the list still
        // unmarshals.
        if (envVarListElement != null) {
            for (Element envVarElement : DOMUtils.getChildElementList(envVarListElement, ENV_VAR)) {
                String name = DOMUtils.getFirstChildText(envVarElement, NAME);
                String value = DOMUtils.getFirstChildText(envVarElement, VALUE);

                // A name repeated in the input keeps the value of its last env-var element.
                result.environmentMap.put(name, value);
            }
        }

        return result;
    }
    
    
}
