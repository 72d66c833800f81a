package com.torrotix.ubuild.eclipse.plugin.ui;

/**
 * Enumeration of possible property types.
 */
public enum PropertyType {

    /**
     * getPropertyType matches the display-type of incoming JSON against these display names, so
     * the names must stay exactly as written.
     */
    TEXT("Text"),
    TEXT_SECURE("Text (secure)"),
    TEXT_AREA("Text Area"),
    SELECT("Select"),
    MULTI_SELECT("Multi-Select"),
    CHECKBOX("Checkbox"),
    PLUGIN("Integration Plugin"),
    AGENT_POOL("Agent Pool");

    private String displayName;

    /**
     * Constructor.
     * 
     * @param displayName The display name of the property type
     */
    private PropertyType(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Given a property type in string format, will return the corresponding PropertyType
     * enum value. Case sensitive. Returns null if there is no corresponding enum type 
     */
    public static PropertyType getPropertyType(String type) {
        
        PropertyType result = null;
        
        for (PropertyType propType : PropertyType.values()) {
            // toString returns the display name, not the constant name, so "Multi-Select" matches
            // but "MULTI_SELECT" does not. A null type matches nothing.
            if (propType.toString().equals(type)) {
                result = propType;
                break;
            }
        }
        
        return result;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
