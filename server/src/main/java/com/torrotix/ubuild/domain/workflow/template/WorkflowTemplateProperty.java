/*
 * Represents one property of a workflow template, written to XML as a "property" element. On top
 * of the process-level property it extends, it carries a single flag asking for the default value
 * to be updated.
 */
package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;
import com.torrotix.ubuild.domain.workflow.ProcessLevelPropertyTemplate;

@XMLSerializableElement(name = "property")
public class WorkflowTemplateProperty extends ProcessLevelPropertyTemplate {
    private static final long serialVersionUID = 1L;

    /**
     * The flag starts false. It only ever goes from false to true, through updateDefaultValue, and
     * nothing in this class resets it.
     */
    private boolean updateDefaultValue = false;

    /*
     * Internal API
     */
    WorkflowTemplateProperty() {}

    /**
     * Construct a new WorkflowTemplateProperty
     */
    public WorkflowTemplateProperty(String name,
            PropertyInterfaceTypeEnum type) {
        super(name, type);
    }

    /**
     * Returns a duplicate instance of this WorkflowTemplateProperty with the
     * same name, interface type and common attributes.
     */
    @Override
    public WorkflowTemplateProperty duplicate() {
        // The copy is built from name and interface type, and copyCommonAttributes then fills in
        // the remaining shared fields.
        WorkflowTemplateProperty dupe = new WorkflowTemplateProperty(
                getName(), getInterfaceType());
        super.copyCommonAttributes(dupe);
        return dupe;
    }

    public void updateDefaultValue() {
        updateDefaultValue = true;
    }

    /**
     * This accessor is package-private, so only code in this package can read the flag.
     */
    boolean shouldUpdateDefaultValue() {
        return updateDefaultValue;
    }
}
