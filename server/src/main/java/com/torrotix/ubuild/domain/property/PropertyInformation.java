package com.torrotix.ubuild.domain.property;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;

import java.io.Serializable;

/**
 * Property information is referenced by a name value pair and contains
 * additional option meta data not related to the name value pair's
 * ubiquitous or authoritative sense sake.  It is additional information that
 * is required for transmission across middle layers. This information describes
 * values for use in the UI and / or policy.
 */
public class PropertyInformation extends AbstractPersistentDependent implements Serializable {


    /**
     * default serializable UID
     */
    private static final long serialVersionUID = 1L;

    /** the value name of the property */
    private PropertyValue propertyValue = null;

    /** the description of the property */
    private String description = null;

    /**
     * This class describes information and possible configuration
     * variance of a property.  The information is additional information related
     * to the property. In essence the mapped property and the meta data attached
     * form the property information.
     * @param propertyValue The mapped property.
     * @param description The option information about the property.
     */
    public PropertyInformation(PropertyValue propertyValue, String description) {
        // The constructor assigns the fields directly and does not mark the object dirty.
        this.propertyValue = propertyValue;
        this.description = description;
    }


    /**
     * @return the propertyValue.
     */
    public PropertyValue getPropertyValue() {
        return propertyValue;
    }


    /**
     * @param propertyValue The propertyValue to set.
     */
    public void setPropertyValue(PropertyValue propertyValue) {
        // Marks dirty and replaces the value only when it differs from the current one.
        if (!ObjectUtil.isEqual(propertyValue, getPropertyValue())) {
            this.setDirty();
            this.propertyValue = propertyValue;
        }
    }


    /**
     * @return the description.
     */
    public String getDescription() {
        return description;
    }


    /**
     * @param description The description to set.
     */
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(description, getDescription())) {
            this.setDirty();
            this.description = description;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof PropertyInformation) {
            PropertyInformation rhs = (PropertyInformation)obj;
            // Equality covers both the property value and the description, the same two fields
            // that hashCode uses.
            result = ObjectUtil.isEqual(this.getPropertyValue(), rhs.getPropertyValue());
            result = result && ObjectUtil.isEqual(this.getDescription(), rhs.getDescription());
        }
        return result;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The field hashes are XORed onto a seed, so with both fields null the result is 1923. The
        // order of the two fields does not affect the result.
        int hashcode = 1923;
        hashcode ^= (this.description == null) ? 0 : this.description.hashCode();
        hashcode ^= (this.propertyValue == null) ? 0 : this.propertyValue.hashCode();
        return hashcode;
    }
}
