package com.torrotix.ubuild.domain.property;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.persistent.Persistent;

/**
 * This class represents a configurable property
 */
@XMLSerializableElement(name = "property")
public class Property extends AbstractPersistentDependent
     implements Comparable<Property>,Named,IProperty {

    /**
     * default serializable UID
     */
    @SuppressWarnings("unused")
    private static final long serialVersionUID = 2645452966106129811L;

    /**
     * The name of the property
     */
    @XMLBasicElement(name = "name")
    private String name;

    /**
     * The description of the property
     */
    @XMLBasicElement(name = "description")
    private String description;

    /**
     * The value of the property
     */
    @XMLBasicElement(name = "value")
    private String value;

    /**
     * whether this property is secure
     */
    @XMLBasicElement(name = "secure")
    private boolean secure;

    /**
     * Constructs an empty Property
     */
    public Property(){}

    /**
     * Constructs a Property with the given fields
     * 
     * @param name
     */
    public Property(String name){
        // Only null is rejected. An empty string is accepted as a name.
        if (name == null) {
            throw new IllegalArgumentException("name can not be empty");
        }
        this.name = name;
    }

    /**
     * Constructs a property with the given fields
     * 
     * @param name
     * @param description
     * @param value
     * @param secure
     */
    public Property(String name, String description, String value, boolean secure){
        if (name == null) {
            throw new IllegalArgumentException("name can not be empty");
        }
        this.name = name;
        this.description = description;
        this.value = value;
        this.secure = secure;
    }

    /**
     * @see com.torrotix.ubuild.domain.property.IProperty#setName(java.lang.String)
     */
    public void setName(String newName) {
        if (newName == null) {
            throw new IllegalArgumentException("The new name can not be empty");
        }
        // The setters mark the object dirty only on an actual change, so assigning the same value
        // leaves it clean.
        if (!ObjectUtil.isEqual(name, newName)) {
            setDirty();
            name = newName;
        }
    }

    /**
     * @see com.torrotix.ubuild.domain.property.IProperty#getName()
     */
    public String getName() {
        return name;
    }

    /**
     * @see com.torrotix.ubuild.domain.property.IProperty#setDescription(java.lang.String)
     */
    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(description, this.description)) {
            setDirty();
            this.description = description;
        }
    }

    /**
     * @see com.torrotix.ubuild.domain.property.IProperty#getDescription()
     */
    public String getDescription() {
        return description;
    }

    /**
     * @see com.torrotix.ubuild.domain.property.IProperty#setValue(java.lang.String)
     */
    public void setValue(String value) {
        if (!ObjectUtil.isEqual(value, this.value)) {
            setDirty();
            this.value = value;
        }
    }

    /**
     * @see com.torrotix.ubuild.domain.property.IProperty#getValue()
     */
    public String getValue() {
        return value;
    }

    /**
     * test if name changed since load
     *
     * @return true if changed
     */
    public boolean isNameChanged() {
        // Returns false when no original name is recorded, because getOriginalName then returns
        // null.
        return getOriginalName() != null && !getOriginalName().equals(getName());
    }

    /**
     * get original name
     *
     * @return name as loaded from database
     */
    public String getOriginalName() {
        return (String) getOriginalState().get("name");
    }

    /**
     * get original value
     *
     * @return value as loaded from database
     */
    public String getOriginalValue() {
        return (String) getOriginalState().get("value");
    }

    /**
     * get the obscured value
     *
     * @return the value
     */
    public String getDisplayValue() {
        // Secure values are always shown as four asterisks. A non-secure property with a null
        // value returns null.
        return isSecure() ? "****" : getValue();
    }

    /**
     * @return the secure
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * @param secure the secure to set
     */
    public void setSecure(boolean secure) {
        if (this.secure != secure) {
            setDirty();
            this.secure = secure;
        }
    }

    /**
     * @return a copy of this property
     */
    public Property duplicate() {
        // The copy receives only name, description, value and secure. No owner is set on it.
        Property dupe = new Property();
        dupe.name = name;
        copyCommonAttributes(dupe);
        return dupe;
    }

    /**
     * Copy attributes unique to this class.
     *
     * @param prop A potentially unpopulated Property that will be the
     *        beneficiary of this method.
     */
    protected void copyCommonAttributes(Property prop) {
        // Fields are assigned directly, bypassing the setters, so this copy never calls setDirty
        // on the target.
        prop.name = getName();
        prop.description = getDescription();
        prop.value = getValue();
        prop.secure = isSecure();
    }

    /**
     * Orders by name, then value, then description, ignoring case.
     */
    public int compareTo(Property paramThat) {
        if (this == paramThat) {
            return 0;
        }

        Property that = paramThat;
        // Ordering and equality differ. equals compares only the name, case-sensitively, while
        // this compares name, then value, then description, ignoring case.
        int result = StringUtil.compareIgnoreCase(name, that.name);

        if (result == 0) {
            result = StringUtil.compareIgnoreCase(value, that.value);
        }

        if (result == 0) {
            result = StringUtil.compareIgnoreCase(description, that.description);
        }

        return result;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The hash uses only the name, matching equals. With a null name the result is 23 * 7 =
        // 161.
        int hash = 7;
        hash = 23 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof Property)) {
            return false;
        }

        Property that = (Property)o;

        // Two properties whose names are both null are equal, whatever their other fields hold.
        if (name == null && that.name == null) {
            return true;
        }
        else if (name != null && that.name != null) {
            return name.equals(that.name);
        }
        else {
            return false;
        }
    }
    
    /**
     * Create a duplicate property whose owner is the provided persistent object
     * This specialized duplicate is used for creating a cache of properties for
     * use in Hibernate defined relationships.
     * 
     * @param dupeOwner owner of the duplicated property.
     * @return a duplicated owned property
     */
    public Property duplicateForCache(Persistent dupeOwner) {
        // Unlike duplicate, this uses the no-argument constructor and sets the given owner on the
        // copy.
        Property duplicate = new Property();
        copyCommonAttributes(duplicate);
        duplicate.setOwner(dupeOwner);
        return duplicate;
    }
}
