package com.torrotix.ubuild.eclipse.plugin.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A text property (secure or unsecure).
 */
public class TextProperty extends Property {
    /**
     * Secure masks the field here, and PropertyHelper adds "secure": true to the JSON for this
     * property.
     */
    protected boolean secure = false;
    
    /**
     * @see Property#Property(String, String, String, String, boolean)
     */
    public TextProperty(String name, String description, String label, String defaultValue,
            boolean required, boolean secure) {
        super(name, description, label, defaultValue, required);
        this.secure = secure;
    }
    
    /**
     * @return True if the property is a secure property; otherwise false.
     */
    public boolean isSecure() {
        return secure;
    }
    
    @Override
    public void generateUI(Composite parent) {
        generateLabelUI(parent);
        
        // Create the text field.
        Text widget = new Text(parent, SWT.LEFT | SWT.SINGLE);
        // The default is filled in even when the field is secure; it is then shown masked.
        widget.setText(getDefaultValue());
        if (isSecure()) {
            // Set the echo character to *.
            widget.setEchoChar('*');
        }
        // 175 pixels wide, with the height left to SWT.
        widget.setLayoutData(new GridData(175, SWT.DEFAULT));
        this.widget = widget;
        
        // Create the description.
        generateDescriptionUI(parent);
    }
    
    @Override
    public String getWidgetValue() {
        Text widget = (Text ) this.widget;

        // Returns the actual text, not the echo characters, and untrimmed.
        return widget.getText();
    }
}
