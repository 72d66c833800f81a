package com.torrotix.ubuild.domain.property;

/**
 * The computed state of one property template field: its value (a String, or a Boolean for a
 * checkbox), its allowed values and any error met while computing them.
 */
public class ComputedPropertyTemplateState {

    private final PropertyTemplate propertyTemplate;
    private Object value;
    private String[] allowedValues = new String[0];
    private Exception exception;

    public ComputedPropertyTemplateState(PropertyTemplate propertyTemplate) {
        this.propertyTemplate = propertyTemplate;
    }

    public PropertyTemplate getPropertyTemplate() {
        return propertyTemplate;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String[] getAllowedValues() {
        return allowedValues;
    }

    /**
     * @param allowedValues the allowed values; null is kept as none
     */
    public void setAllowedValues(String[] allowedValues) {
        this.allowedValues = allowedValues == null ? new String[0] : allowedValues;
    }

    /**
     * @return the error met while computing the state, or null
     */
    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
