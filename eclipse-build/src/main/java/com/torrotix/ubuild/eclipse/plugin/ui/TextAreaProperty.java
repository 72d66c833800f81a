/*
 * A property shown as a multi-line text box with both scrollbars, 300 by 100 pixels. Its value is
 * the box's full text, line breaks included. It replaces the base description with a left-aligned
 * label that does not wrap.
 */
package com.torrotix.ubuild.eclipse.plugin.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A text area property.
 */
public class TextAreaProperty extends Property {
    /**
     * @see Property#Property(String, String, String, String, boolean)
     */
    public TextAreaProperty(String name, String description, String label, String defaultValue,
            boolean required) {
        super(name, description, label, defaultValue, required);
    }

    @Override
    public void generateUI(Composite parent) {
        generateLabelUI(parent);
        
        // Create the text area.
        Text widget = new Text(parent, SWT.LEFT | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
        // getDefaultValue turns a null default into an empty string, so the box always receives a
        // string.
        widget.setText(getDefaultValue());       
        widget.setLayoutData(new GridData(300, 100));
        this.widget = widget;
        
        // Create the description.
        generateDescriptionUI(parent);
    }
    
    @Override
    protected void generateLabelUI(Composite parent) {
        // Create label.
        Label label = new Label(parent, SWT.LEFT);
        String propLabel = getLabel();
        if (!propLabel.trim().equals("")) {
            label.setText(propLabel);
        }
        else {
            label.setText(getName());
        }
        label.setLayoutData(new GridData(150, SWT.DEFAULT));
    }
    
    @Override
    protected void generateDescriptionUI(Composite parent) {
        // Create description.
        Label descLabel = new Label(parent, SWT.LEFT);
        descLabel.setText(getDescription());
        descLabel.setLayoutData(new GridData(500, SWT.DEFAULT));
    }
    
    @Override
    public String getWidgetValue() {
        Text widget = (Text )this.widget;

        // Returned untrimmed, so an empty box yields an empty string and typed whitespace is kept.
        return widget.getText();
    }
}
