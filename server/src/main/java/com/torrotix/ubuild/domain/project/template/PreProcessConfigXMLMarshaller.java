/*
 * Converts a PreProcessConfig to and from a DOM element tagged pre-process-config. marshal writes
 * the children in a fixed order: an optional agent filter built by the marshaller the factory
 * picks for that filter object, optional agent-prop text, the cleanup flag, an optional
 * precondition script handle, repeated stamp and label values, and then merge period, quiet period
 * and timeout text. unmarshal looks each child up by tag name, so it does not rely on that order,
 * and it picks the filter's marshaller from the element's class attribute. Both directions call
 * storeOriginalState on the agent filter after writing or reading it, which records its current
 * state as the baseline.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.persistent.XMLMarshaller;
import com.torrotix.ubuild.domain.persistent.XMLMarshallerFactory;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds no state; the tag names below are the XML contract shared by marshal and unmarshal, so
 * renaming one stops unmarshal from finding elements written under the old name.
 */
public class PreProcessConfigXMLMarshaller extends AbstractXMLMarshaller<PreProcessConfig> {
    private static final String PRECONDITION_SCRIPT_HANDLE = "precondition-script-handle";
    private static final String MY_ELEMENT = "pre-process-config";
    private static final String CLASS = "class";
    private static final String AGENT_FILTER = "agent-filter";
    private static final String AGENT_PROP = "agent-prop";
    private static final String SHOULD_CLEANUP = "should-cleanup";
    private static final String STAMP_VALUE = "stamp-value";
    private static final String LABEL_VALUE = "label-value";
    private static final String MERGE_PERIOD = "merge-period";
    private static final String QUIET_PERIOD = "quiet-period";
    private static final String TIMEOUT = "timeout";
    
    @Override
    public Element marshal(PreProcessConfig o, Document doc) throws MarshallingException {    
        Element result = null;
        // The instanceof test is false only when o is null, so a null config returns a null
        // element instead of throwing.
        if (o instanceof PreProcessConfig) {
            PreProcessConfig preProcessConfig = o;
            result = doc.createElement(MY_ELEMENT);
            
            AgentFilter agentFilter = preProcessConfig.getAgentFilter();
            if (agentFilter != null) {
                Element agentFilterElement = null;
                // The marshaller is chosen from the filter object itself, so each filter type
                // writes its own element; unmarshal only finds it again if that element is named
                // agent-filter and carries a class attribute that the factory can resolve.
                XMLMarshaller marshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(agentFilter);
                agentFilterElement = marshaller.marshal(agentFilter, doc);
                result.appendChild(agentFilterElement);

                // marked as original
                agentFilter.storeOriginalState();
            }
            
            String agentProp = preProcessConfig.getAgentProp();
            if (agentProp != null) {
                Element agentPropElement = doc.createElement(AGENT_PROP);
                agentPropElement.appendChild(doc.createTextNode(agentProp));
                result.appendChild(agentPropElement);
            }
            
            // Written every time as the String.valueOf text of the flag and parsed back with
            // Boolean.valueOf, so any text other than a case-insensitive "true" reads back as
            // false.
            Element cleanupElement = doc.createElement(SHOULD_CLEANUP);
            cleanupElement.appendChild(doc.createTextNode(String.valueOf(preProcessConfig.getShouldCleanup())));
            result.appendChild(cleanupElement);
            
            // The field is read directly; the element is written only when a handle is set, and
            // unmarshal leaves the field alone when the element is absent.
            Handle preConditionHandle = preProcessConfig.preConditionScriptHandle;
            if (preConditionHandle != null) {
                Element handleElem = createHandleElement(doc, 
                        PRECONDITION_SCRIPT_HANDLE, preConditionHandle);
                result.appendChild(handleElem);
            }
            
            String[] stampValues = preProcessConfig.getStampValues();
            // Each value goes under its own repeated tag; unmarshal gathers every child with that
            // tag back into an array.
            appendChildTextArrayElement(result, STAMP_VALUE, stampValues);
            
            String[] labelValues = preProcessConfig.getLabelValues();
            appendChildTextArrayElement(result, LABEL_VALUE, labelValues);
            
            Element mergePeriodElement = doc.createElement(MERGE_PERIOD);
            // The three period elements are written without a null check, unlike agent-prop; on
            // read, each setter runs only when the lookup returns non-null text.
            mergePeriodElement.appendChild(doc.createTextNode(preProcessConfig.getMergePeriod()));
            result.appendChild(mergePeriodElement);

            Element quietPeriodElement = doc.createElement(QUIET_PERIOD);
            quietPeriodElement.appendChild(doc.createTextNode(preProcessConfig.getQuietPeriod()));
            result.appendChild(quietPeriodElement);
            
            Element timeoutElement = doc.createElement(TIMEOUT);
            timeoutElement.appendChild(doc.createTextNode(preProcessConfig.getTimeout()));
            result.appendChild(timeoutElement);
        }

        return result;
    }

    @Override
    public PreProcessConfig unmarshal(Element element) throws MarshallingException {
        PreProcessConfig result = null;
        try {
            // A null element or a different tag name yields null instead of an exception.
            if (element != null && element.getTagName().equals(MY_ELEMENT)) {
                result = new PreProcessConfig();
    
                Element filterElement = DOMUtils.getFirstChild(element, AGENT_FILTER);
                if (filterElement != null) {
                    String className = filterElement.getAttribute(CLASS);
                    // The class attribute picks the marshaller; if the result is not an
                    // AgentFilter, the cast throws and the catch below rethrows it as a
                    // MarshallingException.
                    XMLMarshaller filterMarshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(className);
                    AgentFilter filter = (AgentFilter) filterMarshaller.unmarshal(filterElement);
                    if (filter != null) {
                        result.agentFilter = filter;
                        // The filter is attached to the new config as owner and its freshly read
                        // state is recorded as original, matching what marshal does after writing.
                        filter.setOwner(result);
                        filter.storeOriginalState();
                    }
                }
                
                String agentPropElement = DOMUtils.getFirstChildText(element, AGENT_PROP);
                if (agentPropElement != null) {
                    result.setAgentProp(agentPropElement);
                }
                
                Element cleanupElement = DOMUtils.getFirstChild(element, SHOULD_CLEANUP);
                if (cleanupElement != null) {
                    // Boolean.valueOf turns text such as "yes" or "1" into false.
                    result.shouldCleanup = Boolean.valueOf(DOMUtils.getChildText(cleanupElement));
                }
                
                Element handleElem = DOMUtils.getFirstChild(element, PRECONDITION_SCRIPT_HANDLE);
                if (handleElem != null) {
                    result.preConditionScriptHandle = unmarshalHandle(handleElem);
                }
                
                List<String> stampValues = DOMUtils.getChildElementValues(element, STAMP_VALUE);
                // Unlike the other fields, the stamp and label arrays are always replaced, and
                // become empty when the element has no such children.
                result.stampValues = stampValues.toArray(new String[stampValues.size()]);
                
                List<String> labelValues = DOMUtils.getChildElementValues(element, LABEL_VALUE);
                result.labelValues = labelValues.toArray(new String[labelValues.size()]);
                
                String mergePeriodElement = DOMUtils.getFirstChildText(element, MERGE_PERIOD);
                if (mergePeriodElement != null) {
                    result.setMergePeriod(mergePeriodElement);
                }
                
                
                String quietPeriodElement = DOMUtils.getFirstChildText(element, QUIET_PERIOD);
                if (quietPeriodElement != null) {
                    result.setQuietPeriod(quietPeriodElement);
                }
                
                String timeoutElement = DOMUtils.getFirstChildText(element, TIMEOUT);
                if (timeoutElement != null) {
                    result.setTimeout(timeoutElement);
                }
            }

        } catch (Exception e) {
            // Every failure is wrapped, including an unknown class name or a bad cast, so callers
            // see one checked type; a MarshallingException from the filter's marshaller ends up
            // wrapped a second time.
            throw new MarshallingException(e);
        }

        return result;
    }
}
