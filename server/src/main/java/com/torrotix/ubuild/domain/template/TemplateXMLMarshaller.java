/*
 * Converts a Template to and from a compact XML form: a template element with name, template-text
 * and description children. Marshalling writes the text as a CDATA section and refuses a null
 * text. Unmarshalling builds a Template marked not new and sets its fields by name through
 * ClassMetaData.
 */
package com.torrotix.ubuild.domain.template;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateXMLMarshaller extends AbstractXMLMarshaller {
    private static final String TEMPLATE = "template";
    private static final String NAME = "name";
    private static final String TEMPLATE_TEXT = "template-text";
    private static final String CONTEXT_SCRIPT = "context-script";
    private static final String DESCRIPTION = "description";


    @Override
    public Element marshal(Object o, Document doc) {

        Element result = null;

        // Any other object yields null instead of an exception.
        if (o instanceof Template) {

            Template template = (Template) o;
            result = doc.createElement(TEMPLATE);

            Element nameElement = doc.createElement(NAME);
            // A null name still produces an empty name element, so the element layout stays fixed.
            if (template.getName() != null) {
                nameElement.appendChild(doc.createTextNode(template.getName()));
            }

            Element templateTextElement = doc.createElement(TEMPLATE_TEXT);
            // Checked before anything is appended to result, so a null text throws and no partial
            // element is returned.
            if (template.getTemplateText() == null) {
                throw new IllegalArgumentException("Template text cannot be null");
            }
            templateTextElement.appendChild(doc.createCDATASection(template.getTemplateText()));

            Element descriptionElement = doc.createElement(DESCRIPTION);
            if (template.getDescription() != null) {
                descriptionElement.appendChild(doc.createTextNode(template.getDescription()));
            }

            // Children are always written in the order name, template-text, description.
            result.appendChild(nameElement);
            result.appendChild(templateTextElement);
            result.appendChild(descriptionElement);
        }

        return result;
    }


    @Override
    public Object unmarshal(Element element) {

        Template result = null;

        ClassMetaData cmd = ClassMetaData.get(Template.class);

        FieldMetaData fmd = null;

        // A null element returns null.
        if (element != null) {

            // The false flag builds the template as an existing persistent object, not a new one.
            result = new Template(false);

            Element nameElement = DOMUtils.getFirstChild(element, NAME);
            String name = DOMUtils.getChildText(nameElement);
            // NAME and DESCRIPTION serve as both element names and field names; the text element
            // is called template-text but the field is templateText, so a literal is used there.
            fmd = cmd.getFieldMetaData(NAME);
            fmd.injectValue(result, name);

            Element templateTextElement = DOMUtils.getFirstChild(element, TEMPLATE_TEXT);
            String templateText = DOMUtils.getChildText(templateTextElement);
            fmd = cmd.getFieldMetaData("templateText");
            fmd.injectValue(result, templateText);

            Element descriptionElement = DOMUtils.getFirstChild(element, DESCRIPTION);
            // With no description element, the field is set to null explicitly.
            if (descriptionElement != null) {
                String description = DOMUtils.getChildText(descriptionElement);
                fmd = cmd.getFieldMetaData(DESCRIPTION);
                fmd.injectValue(result, description);
            }
            else {
                fmd = cmd.getFieldMetaData(DESCRIPTION);
                fmd.injectValue(result, null);
            }
        }

        return result;
    }


    /**
     * Has no effect; this marshaller always produces Template.
     */
    public void setTargetClass(Class targetClass) {
        // Nothing to do.
    }
}
