/*
 * Converts a BuildLifeLinkStepConfig to and from a DOM element by adding its three link fields to
 * the common step element that the parent marshaller handles. marshal builds on super.marshal's
 * element and adds one child per non-null field. unmarshal builds on super.unmarshal's object and
 * injects each child's text found into the matching private field through field metadata, not
 * through the setters.
 */
package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.step.StepConfigXMLMarshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stores link fields as CDATA child elements. Element names here are hyphenated, unlike the
 * importer/exporter's names.
 */
public class BuildLifeLinkStepConfigXMLMarshaller
extends StepConfigXMLMarshaller<BuildLifeLinkStepConfig> {
    private static final long serialVersionUID = 1L;

    // XML elements names.
    protected static final String LINK_NAME = "link-name";
    protected static final String LINK_DESC = "link-desc";
    protected static final String LINK_URL_SCRIPT = "link-url-script";


    @Override
    public Element marshal(BuildLifeLinkStepConfig o, Document doc) throws MarshallingException {
        Element result = null;
        // A null argument fails this instanceof test, so marshal returns null without calling the
        // parent.
        if (o instanceof BuildLifeLinkStepConfig) {
            BuildLifeLinkStepConfig stepConfig = o;
            result = super.marshal(stepConfig, doc);

            // The element is always created but appended only for a non-null value. A null field
            // therefore leaves no element, and unmarshal keeps the default.
            Element nameElement = doc.createElement(LINK_NAME);
            // For example, a config named "Docs" with a null description and a null URL script
            // yields only a link-name child holding CDATA "Docs".
            if (stepConfig.getLinkName() != null) {
                nameElement.appendChild(doc.createCDATASection(stepConfig.getLinkName()));
                result.appendChild(nameElement);
            }

            Element descElement = doc.createElement(LINK_DESC);
            if (stepConfig.getLinkDescription() != null) {
                descElement.appendChild(doc.createCDATASection(stepConfig.getLinkDescription()));
                result.appendChild(descElement);
            }

            Element urlScriptElement = doc.createElement(LINK_URL_SCRIPT);
            if (stepConfig.getLinkUrlScript() != null) {
                urlScriptElement.appendChild(doc.createCDATASection(stepConfig.getLinkUrlScript()));
                result.appendChild(urlScriptElement);
            }
        }
        return result;
    }

    @Override
    public BuildLifeLinkStepConfig unmarshal(Element element) throws MarshallingException {
        BuildLifeLinkStepConfig result = null;

        Element child = null;
        // The metadata is fetched before the null check, so it is looked up even when element is
        // null.
        ClassMetaData md = ClassMetaData.get(BuildLifeLinkStepConfig.class);
        FieldMetaData fmd = null;
        // A null element returns null and the parent unmarshal is never called.
        if (element != null) {
            result = super.unmarshal(element);

            child = DOMUtils.getFirstChild(element, LINK_NAME);
            // A missing link-name element leaves the field as super.unmarshal created it. The
            // other two fields follow the same rule, so each one is optional in the XML.
            if (child != null) {
                // The names passed to getFieldMetaData must match the private field names exactly.
                // Renaming a field breaks this lookup.
                fmd = md.getFieldMetaData("linkName");
                fmd.injectValue(result, DOMUtils.getChildText(child));
            }
            child = DOMUtils.getFirstChild(element, LINK_DESC);
            if (child != null) {
                fmd = md.getFieldMetaData("linkDesc");
                fmd.injectValue(result, DOMUtils.getChildText(child));
            }
            child = DOMUtils.getFirstChild(element, LINK_URL_SCRIPT);
            if (child != null) {
                fmd = md.getFieldMetaData("linkUrlScript");
                fmd.injectValue(result, DOMUtils.getChildText(child));
            }
        }
        // The result carries the parent's common attributes plus whichever link fields were
        // present.
        return result;
    }
}
