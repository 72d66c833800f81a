/*
 * PropertyTemplate for project templates, serialized under the "property-template" element, adding
 * one flag that marks the default value for update. updateDefaultValue sets the flag to true, and
 * package code reads it through shouldUpdateDefaultValue.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;
import com.torrotix.ubuild.domain.property.PropertyTemplate;

@XMLSerializableElement(name = "property-template")
public class ProjectTemplateProperty extends PropertyTemplate {

    private static final long serialVersionUID = 1L;

    /**
     * Starts false; only updateDefaultValue changes it, and nothing in this class sets it back.
     */
    private boolean updateDefaultValue = false;

    /**
     * Constructor.
     */
    protected ProjectTemplateProperty() {
        super();
    }

    /**
     * Constructor.
     */
    public ProjectTemplateProperty(String name, PropertyInterfaceTypeEnum interfaceType) {
        super(name, interfaceType);
    }

    /**
     * @see com.torrotix.ubuild.domain.property.PropertyTemplate#duplicate()
     */
    @Override
    public ProjectTemplateProperty duplicate() {
        // Copies name, interface type and the superclass's common attributes; updateDefaultValue
        // is not copied, so the duplicate starts with the flag false.
        ProjectTemplateProperty dupe = new ProjectTemplateProperty(
                getName(), getInterfaceType());
        super.copyCommonAttributes(dupe);
        return dupe;
    }

    public void updateDefaultValue() {
        updateDefaultValue = true;
    }

    boolean shouldUpdateDefaultValue() {
        return updateDefaultValue;
    }
}
