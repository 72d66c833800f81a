/*
 * Converts an AssignLabelStepConfig to and from an XML element on top of the common step-config
 * fields. Export writes the free-text label name, the referenced label's name as handleName, and
 * the cascade mode's constant name. Import reads these back. For handleName it looks the label up
 * by name and creates and stores a new one when none exists, so importing can write to the
 * database.
 */
package com.torrotix.ubuild.domain.label;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.step.StepConfigXMLImporterExporter;
import com.torrotix.ubuild.domain.xml.XMLExportContext;
import com.torrotix.ubuild.domain.xml.XMLImportContext;

import org.w3c.dom.Element;

public class AssignLabelStepConfigXMLImporterExporter extends StepConfigXMLImporterExporter {
    @Override
    public Element doExport(Object obj, String name, XMLExportContext context) {
        AssignLabelStepConfig stepConfig = (AssignLabelStepConfig) obj;
        context.getDocument();

        Element element = super.doExport(stepConfig, name, context);

        if (stepConfig.getLabelName() != null) {
            element.appendChild(createTextElement(context, "name", stepConfig.getLabelName()));
        }

        // getLabel() dereferences the stored handle when no Label is cached, so this child appears
        // whenever a handle or label is set.
        if (stepConfig.getLabel() != null) {
            element.appendChild(createTextElement(context, "handleName", stepConfig.getLabel().getName()));
        }

        // name() gives the constant, e.g. DEPENDENCIES_DIRECT rather than "Direct dependencies",
        // because import turns it back with valueOf.
        appendChildTextElement(element, context, "cascadeMode", stepConfig.getCascadeMode().name());

        return element;
    }

    @Override
    public AssignLabelStepConfig doImport(Element element, XMLImportContext context) {
        getPersistentVersion(element);
        AssignLabelStepConfig stepConfig = (AssignLabelStepConfig) super.doImport(element, context);

        try {
            Element nameElement = DOMUtils.getFirstChild(element, "name");
            if (nameElement != null) {
                stepConfig.setLabelName(DOMUtils.getChildText(nameElement));
            }

            Element handleNameElement = DOMUtils.getFirstChild(element, "handleName");
            if (handleNameElement != null) {
                String handleName = DOMUtils.getChildText(handleNameElement);

                // create the label if it does not exist yet
                Label label = LabelFactory.getInstance().restoreForName(handleName);
                // A null result means no label has that name. A new one is stored first so that
                // setLabel can hold a handle to a persisted label.
                if (label == null) {
                    label = new Label(handleName);
                    label.store();
                }
                stepConfig.setLabel(label);
            }

            // A missing or empty cascadeMode keeps the config's current mode. An unknown name
            // makes valueOf throw IllegalArgumentException.
            String cascadeModeName = DOMUtils.getFirstChildText(element, "cascadeMode");
            if (!StringUtil.isEmpty(cascadeModeName)) {
                stepConfig.setCascadeMode(AssignLabelCascadeMode.valueOf(cascadeModeName));
            }

        } catch (Exception e) {
            // Every failure, including a failed label store or a bad cascade name, is rethrown
            // unchecked, so doImport declares no exceptions.
            throw new RuntimeException(e);
        }

        return stepConfig;
    }
}
