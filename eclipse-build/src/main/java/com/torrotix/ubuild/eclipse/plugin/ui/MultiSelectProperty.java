/*
 * A property shown as a scrolling list that allows several selections, whose value is the selected
 * items joined with commas. The default value is split on commas to choose the initial selections,
 * so both directions use the same form. It overrides the label and description builders; the
 * description here is a left-aligned label without wrapping.
 */
package com.torrotix.ubuild.eclipse.plugin.ui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A multiselect property.
 */
public class MultiSelectProperty extends SelectProperty {
    /**
     * @see SelectProperty#SelectProperty(String, String, String, String, List, boolean)
     */
    public MultiSelectProperty(String name, String description, String label, String defaultValue,
            List<String> allowedValues, boolean required) {
        super(name, description, label, defaultValue, allowedValues, required);
    }

    @Override
    public void generateUI(Composite parent) {
        generateLabelUI(parent);
     
        // Create the multiselectable list.
        org.eclipse.swt.widgets.List widget = new org.eclipse.swt.widgets.List(parent,
                SWT.LEFT | SWT.MULTI | SWT.V_SCROLL);
        // allowedValues must not be null at this point, because toArray is called on it directly.
        widget.setItems(allowedValues.toArray(new String[0]));
        
        String defaultValue = getDefaultValue();
        // An empty or blank default selects nothing.
        if (!defaultValue.trim().equals("")) {
            // NOTE: We assume that the allowed values are comma-separated.
            String[] values = defaultValue.split(",");       
            
            for (String val : values) {
                // Each piece must match an item exactly, spaces included. For default "a,b" with
                // items a, b, c, indexes 0 and 1 are selected. A piece with no match gives -1,
                // which SWT ignores as out of range.
                int selection = widget.indexOf(val);
                widget.select(selection);
            }
        }        
        
        // Fixes the list height at 100 pixels, so longer lists scroll through V_SCROLL.
        widget.setLayoutData(new GridData(SWT.DEFAULT, 100));
        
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
        org.eclipse.swt.widgets.List widget = (org.eclipse.swt.widgets.List) this.widget;
        String[] selections = widget.getSelection();
        // No selection yields an empty string rather than null.
        if (selections.length == 0) {
            return "";
        }
        // NOTE: We assume that the allowed values are comma-separated.        
        String result = selections[0];
        // For selections a and c, result grows from "a" to "a,c".
        for (int i = 1; i < selections.length; i++) {
            result += "," + selections[i];
        }
        return result;
    }
}
