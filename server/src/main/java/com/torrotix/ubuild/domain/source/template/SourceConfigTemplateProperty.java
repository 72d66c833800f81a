package com.torrotix.ubuild.domain.source.template;

import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.property.PropertyInterfaceTypeEnum;
import com.torrotix.ubuild.domain.property.PropertyTemplate;

/**
 * Serialized under the element name property-template.
 */
@XMLSerializableElement(name="property-template")
public class SourceConfigTemplateProperty extends PropertyTemplate {
    
    /** Serialization version */
    private static final long serialVersionUID = 1L;

    /** should default value be replaced with new property */
    private boolean updateDefaultValue = false;
    
    /**
     * Constructor
     */
    protected SourceConfigTemplateProperty() {
        super();
    }
    /**
     * Constructor
     * @param name
     */
    public SourceConfigTemplateProperty(String name, PropertyInterfaceTypeEnum type) {
        super(name, type);
    }
    
    /**
     * @see com.torrotix.ubuild.domain.property.PropertyTemplate#duplicate()
     */
    @Override
    public SourceConfigTemplateProperty duplicate() {
        // Only the name, the type and the attributes copied by copyCommonAttributes carry over.
        // The updateDefaultValue flag is not copied, so the duplicate starts with it false.
        SourceConfigTemplateProperty dupe = 
                new SourceConfigTemplateProperty(getName(), getInterfaceType());
        
        super.copyCommonAttributes(dupe);
        
        return dupe;
    }
    
    /**
     * Set the flag for updating the default value
     */
    public void updateDefaultValue() {
        // The flag only turns on. Nothing in this class clears it, and only package code can read
        // it.
        this.updateDefaultValue = true;
    }
    
    /**
     * Whether the default value should be updated
     */
    boolean shouldUpdateDefaultValue() {
        return this.updateDefaultValue;
    }
}
