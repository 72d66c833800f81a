/*
 * Shows a form for starting a process: a Force Build checkbox followed by one row of widgets per
 * process property, fetched from the integration for the given project and workflow ids. When OK
 * is pressed, the checkbox state and each property's widget value are copied out before the dialog
 * closes. The values go into the map the caller passed in. Cancel or closing the window leaves
 * canceled true and the map untouched. Callers read getCanceled and getForced after the dialog
 * returns.
 */
package com.torrotix.ubuild.eclipse.plugin.ui;

import com.torrotix.ubuild.eclipse.plugin.UBuildIntegration;
import com.torrotix.ubuild.eclipse.plugin.UBuildPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class BuildWorkflowInputDialog extends Dialog {    
        
    private String title = "Run Process";
    private String message = "Build Properties:";
    
    private IInputValidator validator;
    private Button okButton;

    /**
     * Starts true, so any way of closing other than OK counts as canceled. buttonPressed clears it
     * only for OK.
     */
    private boolean canceled = true;
    /**
     * Starts true to match the checkbox's initial selection, and is read from the checkbox only on
     * OK.
     */
    private boolean forced = true;
    private String projectId;
    private String workflowId;
    
    private Button checkbox;

    private List<Property> properties;
    /**
     * Owned by the caller. This dialog only adds entries, keyed by the property objects it
     * created.
     */
    private Map<Property, String> propToValue;

    public BuildWorkflowInputDialog(String projectId, String workflowId, Shell parentShell, 
            IInputValidator validator, Map<Property, String> propToValue) {
        super(parentShell);
        this.validator = validator;
        this.projectId = projectId;
        this.workflowId = workflowId;
        this.properties = new ArrayList<Property>();
        this.propToValue = propToValue;
    }
    
    @Override
    protected void buttonPressed(int buttonId) {
        // Widget values are read here because super closes the dialog on OK, which disposes the
        // widgets.
        if (buttonId == IDialogConstants.OK_ID) {
            canceled  = false;
            forced = checkbox.getSelection();
            getPropertyValues();
        }
        super.buttonPressed(buttonId);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (title != null) {
            shell.setText(title);
        }
    }

    protected void createButtonsForButtonBar(Composite parent) {
        // create OK and Cancel buttons by default
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The three columns hold each property's label, input widget and description, in the order
        // generateUI creates them.
        int numColumns = 3;
        // create composite
        Composite composite = (Composite) super.createDialogArea(parent);
        // create message
        composite.setLayout(new GridLayout(numColumns, false));
        Label label = new Label(composite, SWT.WRAP);
        label.setText(message);
        GridData data = new GridData(GridData.GRAB_HORIZONTAL
                | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_CENTER);
        data.horizontalSpan = numColumns;
        data.widthHint = convertHorizontalDLUsToPixels(300);
        label.setLayoutData(data);
        label.setFont(parent.getFont());
        
        // The Force Build label, the checkbox and an empty label fill one three-column row, so
        // property rows start aligned below it.
        Label forcedLabel = new Label(composite, SWT.LEFT);
        forcedLabel.setText("Force Build");
        
        checkbox = new Button(composite, SWT.CHECK | SWT.LEFT);
        checkbox.setSelection(true);
        
        Label emptyLabel = new Label(composite, SWT.LEFT);
        forcedLabel.setLayoutData(new GridData(150, SWT.DEFAULT));
        emptyLabel.setLayoutData(new GridData(150, SWT.DEFAULT));
        
        // If fetching the properties throws, the error is shown and the list stays empty. The
        // dialog then opens with just the checkbox, and OK adds nothing to the map.
        try {
            properties.addAll(UBuildIntegration.getInstance().getProcessProperties(projectId,
                    workflowId));
            
            for (Property property : properties) {
                property.generateUI(composite);
            }
        }
        catch (Exception e) {
            UBuildPlugin.getInstance().displayError(e.getMessage(), e);
        }
        
        applyDialogFont(composite);
        return composite;
    }
    
    protected Button getOkButton() {
        return okButton;
    }

    protected IInputValidator getValidator() {
        return validator;
    }
    
    public boolean getForced() {
        return forced;
    }

    public boolean getCanceled() {
        return canceled;
    }
    
    /**
     * Called only from buttonPressed on OK, while the widgets still exist. put replaces any
     * earlier value for the same property object.
     */
    private void getPropertyValues() {      
        for (Property property : this.properties) {
            propToValue.put(property, property.getWidgetValue());
        }
    }
}
