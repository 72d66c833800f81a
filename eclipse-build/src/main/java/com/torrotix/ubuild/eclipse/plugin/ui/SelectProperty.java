package com.torrotix.ubuild.eclipse.plugin.ui;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A drop down select combobox for a property.
 */
public class SelectProperty extends Property {
    
    protected List<String> allowedValues;
    
    /**
     * @see Property#Property(String, String, String, String, boolean)
     */
    public SelectProperty(String name, String description, String label, String defaultValue,
            List<String> allowedValues, boolean required) {
        super(name, description, label, defaultValue, required);
        this.allowedValues = allowedValues;
    }
    
    /**
     * @return The allowed values for this select property
     */
    public List<String> getAllowedValues() {
        return allowedValues;
    }
    
    @Override
    public void generateUI(Composite parent) {
        generateLabelUI(parent);
        
        // NOTE: We assume the allowed values are in a set order (DropDown).      
        Combo widget = new Combo(parent, SWT.READ_ONLY | SWT.LEFT);
        // The read-only combo lets the user pick only one of the allowed values, shown in list
        // order.
        widget.setItems(allowedValues.toArray(new String[0]));

        String defaultValue = getDefaultValue();
        // A blank default leaves nothing selected. The default must equal an item exactly to be
        // chosen.
        if (!defaultValue.trim().equals("")) {
            widget.select(widget.indexOf(defaultValue));
        }
        
        this.widget = widget;
        
        // Create the description.
        generateDescriptionUI(parent);
    }
    
    @Override
    public String getWidgetValue() {
        Combo widget = (Combo) this.widget;
            
        // NOTE: We assume the allowed values are in a set order (DropDown).
        int selection = widget.getSelectionIndex();
        // No selection gives an empty string, the same as a blank default.
        if (selection < 0) {
            return "";
        }
        return widget.getItem(selection);   
    }
}
