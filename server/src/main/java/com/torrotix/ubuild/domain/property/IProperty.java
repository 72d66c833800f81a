package com.torrotix.ubuild.domain.property;

import com.torrotix.ubuild.domain.persistent.Named;

/**
 * Common contract for a named property with a description, a value and a secure flag. Every field
 * has both a getter and a setter.
 */
public interface IProperty extends Named {

    /**
     * @return the name
     */
    public String getName();

    /**
     * @return the description
     */
    public String getDescription();

    /**
     * @return the value
     */
    public String getValue();

    /**
     * @return the secure
     */
    public boolean isSecure();

    /**
     * @param name the name to set
     */
    public void setName(String name);

    /**
     * @param description the description to set
     */
    public void setDescription(String description);

    /**
     * @param value the value to set
     */
    public void setValue(String value);

    /**
     * @param secure the secure to set
     */
    public void setSecure(boolean secure);

}
