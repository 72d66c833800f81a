package com.torrotix.ubuild.eclipse.plugin.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

/**
 * Base class for properties.
 */
public abstract class Property {
    /**
     * Fields are package-private, so subclasses assign widget directly in generateUI.
     */
    String name;
    String description;
    String label;
    String defaultValue;
    boolean required = false;
    
    /**
     * Set by generateUI. Each getWidgetValue casts it to its own widget type, so getWidgetValue
     * must be called only after generateUI.
     */
    Widget widget;
    
    /**
     * Constructor.
     * 
     * @param name The property name
     * @param description The property description
     * @param label The property label
     * @param defaultValue The property default value
     * @param required True if the property value is required; otherwise false.
     */
    public Property(String name, String description, String label, String defaultValue, boolean required) {
        this.name = name;
        this.description = description;
        this.label = label;
        this.defaultValue = defaultValue;
        this.required = required;
    }
    
    /**
     * @return The name of the property
     */
    public String getName() {
        // The getters turn null into "", so callers can trim and compare without checking for
        // null.
        return (name == null) ? "" : name;
    }
    
    /**
     * @return The description of the property
     */
    public String getDescription() {
        return (description == null) ? "" : description;
    }
    
    /**
     * @return The label of the property
     */
    public String getLabel() {
        return (label == null) ? "" : label;
    }
    
    /**
     * @return The default value of the property
     */
    public String getDefaultValue() {
        return (defaultValue == null) ? "" : defaultValue;
    }
    
    /**
     * @return True if the property value is required; otherwise false.
     */
    public boolean isRequired() {
        return required;
    }
    
    /**
     * Generate and append UI elements to the specified parent composite.
     */
    public abstract void generateUI(Composite parent);
    
    /**
     * @return A value suitable for the property from the UI.
     */
    public abstract String getWidgetValue();
    
    /**
     * Generate and append property label UI elements to the specified parent composite.
     */
    protected void generateLabelUI(Composite parent) {
        // Create label.
        Label label = new Label(parent, SWT.LEFT);
        String propLabel = getLabel();
        // A blank or whitespace-only label falls back to the property name.
        if (!propLabel.trim().equals("")) {
            label.setText(propLabel);
        }
        else {
            label.setText(getName());
        }
        // 150 pixels wide, with the height left to SWT. The dialog gives the force label the same
        // width so the rows line up.
        label.setLayoutData(new GridData(150, SWT.DEFAULT));
    }
    
    /**
     * Generate and append property description UI elements to the specified parent composite.
     */
    protected void generateDescriptionUI(Composite parent) {
        // Create description.
        Label descLabel = new Label(parent, SWT.WRAP);
        descLabel.setText(getDescription());
        // WRAP with a 500-pixel width hint lets long descriptions wrap. The list and text area
        // subclasses use LEFT instead.
        descLabel.setLayoutData(new GridData(500, SWT.DEFAULT));
    }
}
