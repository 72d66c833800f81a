/*
 * Marshals only a ProjectTemplate's pre-process config into and out of a "project-template"
 * element, handing the config itself to PreProcessConfigXMLMarshaller. Name, description and
 * properties are neither written nor read here. unmarshal returns null for a null element or one
 * with a different tag, and wraps any failure in MarshallingException.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshals project templates to and from XML.
 */
public class ProjectTemplateXMLMarshaller extends AbstractXMLMarshaller<ProjectTemplate> {
    private static final String PROJECT_TEMPLATE = "project-template";
    private static final String PRE_PROCESS = "pre-process-config";

    /**
     * Constructor.
     */
    public ProjectTemplateXMLMarshaller() {
        super();
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller#marshal(com.torrotix.ubuild.domain.persistent.Persistent, org.w3c.dom.Document)
     */
    @Override
    public Element marshal(ProjectTemplate template,
            Document doc) throws MarshallingException {
        Element result = doc.createElement(PROJECT_TEMPLATE);

        PreProcessConfig preProcessConfig = template.getPreProcessConfig();
        // With no pre-process config, the result is an empty project-template element.
        if (preProcessConfig != null) {
            PreProcessConfigXMLMarshaller marshaller = new PreProcessConfigXMLMarshaller();
            Element selectorElement = marshaller.marshal(preProcessConfig, doc);
            result.appendChild(selectorElement);
        }
        return result;
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @Override
    public ProjectTemplate unmarshal(Element element)
    throws MarshallingException {
        ProjectTemplate result = null;

        try {
            // A null element or a different tag name yields null rather than an exception.
            if ((element != null) && element.getTagName().equals(PROJECT_TEMPLATE)) {
                // Built with the no-argument constructor, so the result carries no name and holds
                // only the config read below.
                result = new ProjectTemplate();

                Element selectorElement = DOMUtils.getFirstChild(element, PRE_PROCESS);
                if (selectorElement != null) {
                    PreProcessConfigXMLMarshaller marshaller = new PreProcessConfigXMLMarshaller();
                    PreProcessConfig preProcessConfig =
                        marshaller.unmarshal(selectorElement);
                    // The unmarshalled config gets the new template as its owner, then
                    // storeOriginalState records its state; both happen before it is attached to
                    // result.
                    preProcessConfig.setOwner(result);
                    preProcessConfig.storeOriginalState();

                    result.preProcessConfig = preProcessConfig;
                }

            }

        }
        catch (Exception e) {
            // Any exception, including one from the nested marshaller, is rethrown as a
            // MarshallingException with the original as its cause.
            throw new MarshallingException(e);
        }
        return result;
    }
}
