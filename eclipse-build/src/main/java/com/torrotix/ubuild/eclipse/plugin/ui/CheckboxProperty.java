/*
 * A property shown as a checkbox whose value travels as the text "true" or "false". The checkbox
 * sits between the shared label and description, so it fills the middle column.
 */
package com.torrotix.ubuild.eclipse.plugin.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A checkbox property.
 */
public class CheckboxProperty extends Property {
    /**
     * @see Property#Property(String, String, String, String, boolean)
     */
    public CheckboxProperty(String name, String description, String label, String defaultValue, boolean required) {
        super(name, description, label, defaultValue, required);
    }

    @Override
    public void generateUI(Composite parent) {
        generateLabelUI(parent);
        
        // Create the checkbox.
        Button widget = new Button(parent, SWT.LEFT | SWT.CHECK);
        // Boolean.valueOf gives true only for "true", ignoring case, so an empty or other default
        // leaves the box unchecked.
        widget.setSelection(Boolean.valueOf(getDefaultValue()));
        this.widget = widget;
        
        generateDescriptionUI(parent);
    }
    
    @Override
    public String getWidgetValue() {
        Button widget = (Button) this.widget;
        // Yields "true" or "false", the same form the default value is read from.
        return String.valueOf(widget.getSelection());
    }
}
