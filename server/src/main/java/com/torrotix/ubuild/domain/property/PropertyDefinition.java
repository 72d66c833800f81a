package com.torrotix.ubuild.domain.property;

import com.torrotix.ubuild.domain.persistent.Named;

/**
 * This interface represents the definition of a configurable property
 */
public interface PropertyDefinition extends Named {

    /**
     * Returns the name of the property
     * 
     * @return The name of the property
     */
    public String getName();

    /**
     * Sets the name of the property
     * 
     * @param name The name of the property
     */
    public void setName(String name);

    /**
     * Returns the description of the property
     * 
     * @return The description of the property
     */
    public String getDescription();

    /**
     * Sets the description of the property
     * 
     * @param description The description of the property
     */
    public void setDescription(String description);

    /**
     * 
     * @return The property type
     */
    public TYPE getType();

    /**
     * Sets the property type
     * 
     * @param type the property type
     */
    public void setType(TYPE type);

    /**
     * 
     * @return the property label
     */
    public String getLabel();

    /**
     * Sets the property label
     * 
     * @param label the property label
     */
    public void setLabel(String label);

    /**
     * 
     * @return the property's default value
     */
    public String getDefaultValue();

    /**
     * 
     * @return the list of the property's allowed values
     */
    public String[] getAllowedValues();

    /**
     * Sets the property's allowed values
     * 
     * @param allowedValues the list of the property's allowed values
     */
    public void setAllowedValues(String[] allowedValues);

    /**
     * 
     * @return the list of the property's allowed value labels
     */
    public String[] getAllowedValueLabels();

    /**
     * 
     * @return the property's required flag.
     */
    public boolean isRequired();

    /**
     * 
     * @param required
     */
    public void setRequired(boolean required);

    /**
     * 
     * @return The property's hidden flag.
     */
    public boolean isHidden();

    /**
     * 
     * @param hidden
     */
    public void setHidden(boolean hidden);

    /**
     * @return the property's pass-in-environment flag
     */
    public boolean isPassInEnv();

    /**
     * @param exposed the pass-in-environment flag
     */
    public void setPassInEnv(boolean exposed);

    /**
     * Set the scripting language that this property can be use in
     * @param scriptLanguage scripting language
     */
    public void setScriptLanguage(String scriptLanguage);

    /**
     * Retrieve the scripting language that this property can be use in
     * @return scriptLanguage scripting language
     */
    public String getScriptLanguage();

    /**
     * Kinds of property input. The helpers below derive secure, multi-valued and allowed-value
     * handling from the constant alone.
     */
    public enum TYPE {
        TEXT,
        TEXTAREA,
        CHECKBOX,
        SELECT,
        MULTI_SELECT,
        SECURE,
        PROPERTY_VALUE_GROUP,
        DYN_PROPERTY_VALUE_GROUP,
        SCRIPT;

        /**
         * Only SECURE counts as secure.
         */
        public boolean isSecure() {
            return SECURE.equals(this);
        }

        /**
         * Only MULTI_SELECT is multi-valued. SELECT has allowed values but holds a single value.
         */
        public boolean isMultiValued() {
            return MULTI_SELECT.equals(this);
        }

        /**
         * Only SELECT and MULTI_SELECT carry allowed values. CHECKBOX and every other type return
         * false.
         */
        public boolean hasAllowedValues() {
            return MULTI_SELECT.equals(this) || SELECT.equals(this);
        }
    }
}
