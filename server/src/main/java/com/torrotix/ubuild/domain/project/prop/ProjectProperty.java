/*
 * A property belonging to a project, serialized as an XML element named `property`. `duplicate`
 * keeps the subtype by creating a new `ProjectProperty` with the same name, then copies the shared
 * attributes through the base class.
 */
package com.torrotix.ubuild.domain.project.prop;

import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.property.Property;

@XMLSerializableElement(name = "property")
public class ProjectProperty extends Property {
    private static final long serialVersionUID = 1L;

    public ProjectProperty(String name) {
        super(name);
    }
    
    @Override
    public Property duplicate() {
        ProjectProperty dupe = new ProjectProperty(getName());
        super.copyCommonAttributes(dupe);
        return dupe;
    }
}
