/*
 * Checked exception that pairs a message with the name of the property template whose value could
 * not be validated or evaluated.
 */
package com.torrotix.ubuild.domain.property;

public class PropertyTemplateValueException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String propName;

    public PropertyTemplateValueException(String propName, String message) {
        super(message);
        this.propName = propName;
    }

    /**
     * @return the propName
     */
    public String getPropertyName() {
        return propName;
    }

}
