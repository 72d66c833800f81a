package com.torrotix.ubuild.domain.property;

import com.torrotix.commons.util.xml.HandleNonExistentElement;
import com.torrotix.commons.util.xml.ItemMarshallingStrategy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.enums.Enum;

/**
 * An enumeration that contains possible values for the user interface
 * of properties.
 *
 * Currently all possible elements are marked as multi-value or not.
 * Values to possible options, possible bind type, or even presentation
 * formats could be encapsulated in this enumeration if need be.
 */
public class PropertyInterfaceTypeEnum extends Enum implements Comparable {

    /**
     * Constant ids skip 2: TEXT is 0, SELECT is 1 and CHECKBOX is 3.
     */
    private static final long serialVersionUID = 1L;

    /** TEXT type */
    public static final PropertyInterfaceTypeEnum TEXT =
            new PropertyInterfaceTypeEnum("Text", 0, false);

    /** SELECT type */
    public static final PropertyInterfaceTypeEnum SELECT =
            new PropertyInterfaceTypeEnum("Select", 1, true);

    /** CHECKBOX type */
    public static final PropertyInterfaceTypeEnum CHECKBOX =
            new PropertyInterfaceTypeEnum("Checkbox", 3, false);

    /** MULTI_SELECT type */
    public static final PropertyInterfaceTypeEnum MULTI_SELECT =
            new PropertyInterfaceTypeEnum("Multi-Select", 4, true);

    /** TEXT_AREA type */
    public static final PropertyInterfaceTypeEnum TEXT_AREA =
            new PropertyInterfaceTypeEnum("Text Area", 5, false);
    
    /** SECURE type */
    public static final PropertyInterfaceTypeEnum TEXT_SECURE =
            new PropertyInterfaceTypeEnum("Text (secure)", 6, false);

    /** Integration Plugin Enum type */
    public static final PropertyInterfaceTypeEnum PLUGIN = 
            new PropertyInterfaceTypeEnum("Integration Plugin", 7, false);
    
    /** Agent Pool Enum type */
    public static final PropertyInterfaceTypeEnum AGENT_POOL = 
            new PropertyInterfaceTypeEnum("Agent Pool", 8, false);
    
    /** The database identifier for this object */
    private int id;

    /** Defines whether this type is a multi-select type */
    private boolean multiValued;

    /**
     * Gets an enum from the given name.
     * @param name The Enum to return
     * @return The enum.
     */
    public static PropertyInterfaceTypeEnum getEnum(String name) {
        // Looks up by display name, such as "Multi-Select", not by the field name. An unknown name
        // returns null.
        return (PropertyInterfaceTypeEnum)getEnum(PropertyInterfaceTypeEnum.class, name);
    }

    /**
     * @param id
     * @return the Enum with the given id
     */
    public static PropertyInterfaceTypeEnum getEnum(int id) {
        // Linear scan over all constants. Returns null when no id matches, for example getEnum(2).
        PropertyInterfaceTypeEnum type = null;

        List<PropertyInterfaceTypeEnum> typeList = getEnumList(PropertyInterfaceTypeEnum.class);

        for (int i = 0; i < typeList.size(); i++) {
            type = typeList.get(i);
            if (id == type.getId()) {
               return type;
            }
        }

        return null; // No match
    }

    /**
     * @return List of enums
     */
    public static List<PropertyInterfaceTypeEnum> getEnumList() {
        // Copies into a new list so callers can modify the result. The list returned by
        // commons-lang is unmodifiable.
        List<PropertyInterfaceTypeEnum> enumList = new ArrayList<PropertyInterfaceTypeEnum>();
        enumList.addAll(getEnumList(PropertyInterfaceTypeEnum.class));
        return enumList;
    }

    /**
     * Marshalling strategy converting property interface types to and from their names.
     */
    public static class WorkflowPropertyTypeEnumItemMarshallingStrategy
                implements ItemMarshallingStrategy<PropertyInterfaceTypeEnum>,
                           HandleNonExistentElement {

        /**
         * {@inheritDoc}
         */
        public PropertyInterfaceTypeEnum convertToObject(Class<PropertyInterfaceTypeEnum> convertTo,
                                                String value) {
            if (convertTo == null) {
                throw new IllegalArgumentException("The parameter convertTo must be non-null.");
            }

            // A null or unknown name falls back to TEXT instead of failing, so an unrecognised
            // stored value reads back as TEXT.
            if (value == null || PropertyInterfaceTypeEnum.getEnum(value) == null) {
                return PropertyInterfaceTypeEnum.TEXT;
            }
            else {
                return PropertyInterfaceTypeEnum.getEnum(value);
            }
        }


        /**
         * {@inheritDoc}
         */
        public String convertToString(PropertyInterfaceTypeEnum value) {
            if (value != null) {
                // Writes the display name, which convertToObject reads back, so a known type
                // survives the round trip.
                return ((Enum)value).getName();
            }
            else {
                return null;
            }
        }
    }


    /**
     * Constructor
     * @param name The name of the enumeration
     * @param id The database id for the enumeration
     * @param multiValued Is this type of property capable of multiple values?
     */
    protected PropertyInterfaceTypeEnum(String name, int id, boolean multiValued) {
        super(name);
        this.id = id;
        // Only SELECT and MULTI_SELECT pass true. SELECT therefore counts as multi-valued here,
        // unlike PropertyDefinition.TYPE, where only MULTI_SELECT does.
        this.multiValued = multiValued;
    }


    /**
     * @return whether this is the TEXT type
     */
    public boolean isText() {
        // Each is* check compares against a single constant with equals.
        return this.equals(TEXT);
    }


    /**
     * @return whether this is the TEXT_AREA type
     */
    public boolean isTextArea() {
        return this.equals(TEXT_AREA);
    }


    /**
     * @return whether this is the SELECT type
     */
    public boolean isSelect() {
        return this.equals(SELECT);
    }


    /**
     * @return whether this is the MULTI_SELECT type
     */
    public boolean isMultiSelect() {
        return this.equals(MULTI_SELECT);
    }


    /**
     * @return whether this is the CHECKBOX type
     */
    public boolean isCheckbox() {
        return this.equals(CHECKBOX);
    }
    
    /**
     * @return whether this is the PLUGIN type
     */
    public boolean isIntegrationPlugin() {
        return this.equals(PLUGIN);
    }

    /**
     * @return whether this is the AGENT_POOL type
     */
    public boolean isAgentPool() {
        return this.equals(AGENT_POOL);
    }
    
    /**
     * @return whether this is the TEXT_SECURE type
     */
    public boolean isTextSecure() {
        return this.equals(TEXT_SECURE);
    }

    /**
     * Returns the int id associated with this enum
     * @return The int id associated with this enum
     */
    public int getId() {
        return this.id;
    }


    /**
     * natural order is by name
     *
     * @param obj the object to compare to
     * @return the order
     */
    public int compareTo(Object obj) {
        // Null or a different type compares as 0. Otherwise the order is by display name, not by
        // id, so "Agent Pool" sorts before "Checkbox".
        int result = 0;
        if (obj != null && obj instanceof PropertyInterfaceTypeEnum) {
            PropertyInterfaceTypeEnum type = (PropertyInterfaceTypeEnum)obj;
            result = this.getName().compareTo(type.getName());
        }
        return result;
    }


    /**
     * Returns whether this type of property interface is a multi-value type.
     * @return whether this type of property interface is a multi-value type.
     */
    public boolean isMultiValued() {
        // Fixed per constant by the constructor.
        return multiValued;
    }
}
