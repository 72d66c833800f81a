/*
 * Builds a preferences page with three text fields (server URL, user, password) that it lays out
 * by hand in a two-column grid instead of through field editors. Each field starts with the value
 * the plugin instance returns. If a field loses focus while blank, it pulls focus back and marks
 * the page invalid with an error message. The shared invalidField slot lets only one blank field
 * claim focus at a time, so two empty fields cannot keep taking focus from each other. Values
 * reach the plugin only when performOk runs, and they are trimmed first.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.ui.preferences;

import com.torrotix.ubuild.codestation.eclipse.plugin.CodestationPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CodestationPreferencePage extends FieldEditorPreferencePage
        implements IWorkbenchPreferencePage {

    /**
     * The text controls are created in addMainSection and stay null until the page contents are
     * built, so performOk depends on createContents having run first.
     */
    private Text urlField = null;
    private Text userField = null;
    private Text passwordField = null;
    /**
     * Holds the blank field that currently owns the forced focus, or null when none does. It is
     * read and written by mayForceFocus and by the three focus listeners.
     */
    private Text invalidField = null;
    
    public CodestationPreferencePage() {
        // GRID style arranges field editors in a grid, and the page is then tied to the plugin's
        // preference store.
        super(FieldEditorPreferencePage.GRID);
        this.setPreferenceStore(CodestationPlugin.getInstance().getPreferenceStore());
    }

    /**
     * Returns true if the given field may hold the focus, i.e. no other field already holds it.
     */
    private boolean mayForceFocus(Text field) {
        // Example: the URL field is blank and holds the claim, then the user field is blanked and
        // loses focus. invalidField is the URL field, so this returns false and the user field
        // does not steal focus. A repeat call for the URL field itself returns true.
        if (invalidField != null && invalidField != field) {
            return false;
        }
        // Claiming sets the slot, so a different blank field is refused until a non-empty field's
        // focus loss clears it again.
        invalidField = field;
        return true;
    }

    private void addMainSection(Composite parent) {

        // Two-column child composite; the order in which labels and fields are added below decides
        // their grid positions.
        Composite composite = createDefaultComposite(parent);
        CodestationPlugin plugin = CodestationPlugin.getInstance();
        
        // connection section header
        Label connnectionLabel = new Label(composite, SWT.NONE);
        connnectionLabel.setText("Connection Settings");
        Label sep1 = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        // Spanning both columns of the two-column grid makes the separator start a new row under
        // the header label and fill its width. The same span on each text field puts the field on
        // its own row beneath its label.
        sep1.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

        // url
        Label urlLabel = new Label(composite, SWT.NONE);
        urlLabel.setText("IBM TorroTix Build URL: ");
        urlField = new Text(composite, SWT.SINGLE | SWT.BORDER);
        // A null URL leaves the field empty rather than handing null to setText.
        String url = plugin.getUrl();
        if (url != null) {
            urlField.setText(url);
        }
        urlField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        urlField.addFocusListener(
            new FocusListener() {
                public void focusGained(FocusEvent e) {
                    // don't care
                }
                public void focusLost(FocusEvent e) {
                    String susp = urlField.getText();
                    // Whitespace-only input counts as blank, which matches the trim done in
                    // performOk.
                    if (susp == null || susp.trim().length() == 0) {
                        if (mayForceFocus(urlField)) {
                            // forceFocus pulls focus back to this field even though the user moved
                            // elsewhere. setValid(false) then lets the preference dialog hold back
                            // OK until the field is filled.
                            urlField.forceFocus();
                            CodestationPreferencePage.this.setValid(false);
                            CodestationPreferencePage.this.setErrorMessage(
                                "IBM TorroTix Build URL cannot be empty!");
                        }
                    } else { // else is now okay to stay here
                        // Any non-empty field that loses focus clears the claim and marks the
                        // whole page valid, without checking the other two fields.
                        invalidField = null;
                        CodestationPreferencePage.this.setValid(true);
                        CodestationPreferencePage.this.setErrorMessage(null);
                    }
                }
            });
        // Gives the URL field the initial keyboard focus.
        urlField.setFocus();

        // A filler that spans both columns leaves an empty row between the two sections.
        Label filler = new Label(composite, SWT.NONE);
        filler.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

        // security section header
        Label securityLabel = new Label(composite, SWT.NONE);
        securityLabel.setText("Security Settings");
        Label sep2 = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        sep2.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
        
        // user
        Label userLabel = new Label(composite, SWT.NONE);
        userLabel.setText("User: ");
        userField = new Text(composite, SWT.SINGLE | SWT.BORDER);
        String user = plugin.getUser();
        if (user != null) {
            userField.setText(user);
        }
        userField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        userField.addFocusListener(
            new FocusListener() {
                public void focusGained(FocusEvent e) {
                    // don't care
                }
                public void focusLost(FocusEvent e) {
                    String susp = userField.getText();
                    if (susp == null || susp.trim().length() == 0) {
                        if (mayForceFocus(userField)) {
                            userField.forceFocus();
                            CodestationPreferencePage.this.setValid(false);
                            CodestationPreferencePage.this.setErrorMessage(
                                "User cannot be empty!");
                        }
                    } else { // else is now okay to stay here
                        invalidField = null;
                        CodestationPreferencePage.this.setValid(true);
                        CodestationPreferencePage.this.setErrorMessage(null);
                    }
                }
            });

        filler = new Label(composite, SWT.NONE);
        filler.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
        
        // password 
        Label passwordLabel = new Label(composite, SWT.NONE);
        passwordLabel.setText("Password: ");
        passwordField = new Text(composite, SWT.SINGLE | SWT.BORDER);
        // Masks the typed characters on screen; getText still returns the real password.
        passwordField.setEchoChar('*');
        String password = plugin.getPassword();
        if (password != null) {
            passwordField.setText(password);
        }
        passwordField.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        passwordField.addFocusListener(
            new FocusListener() {
                public void focusGained(FocusEvent e) {
                    // don't care
                }
                public void focusLost(FocusEvent e) {
                    String susp = passwordField.getText();
                    if (susp == null || susp.trim().length() == 0) {
                        if (mayForceFocus(passwordField)) {
                            // Unlike the other two listeners, this one sets validity and the
                            // message before forcing focus back; the resulting state is the same.
                            CodestationPreferencePage.this.setValid(false);
                            CodestationPreferencePage.this.setErrorMessage(
                                "Password cannot be empty!");
                            passwordField.forceFocus();
                        }
                    } else { // else is now okay to stay here
                        invalidField = null;
                        CodestationPreferencePage.this.setValid(true);
                        CodestationPreferencePage.this.setErrorMessage(null);
                    }
                }
            });
    }

    /**
     * Overriding createContents replaces the field-editor layout of the base class. The page
     * therefore shows only these hand-built controls, and createFieldEditors contributes nothing.
     */
    protected Control createContents(Composite parent) {

        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        composite.setLayout(layout);
        // Outer single-column composite that holds the two-column section.
        GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
        data.grabExcessHorizontalSpace = true;
        composite.setLayoutData(data);

        addMainSection(composite);

        return composite;
    }
    
    protected void createFieldEditors() {
        // the controls are built in createContents
    }

    private Composite createDefaultComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.verticalAlignment = GridData.FILL;
        data.horizontalAlignment =  GridData.FILL;
        composite.setLayoutData(data);
        return composite;
    }

    /**
     * Called when the "OK" button is clicked. Stores the trimmed URL, user and
     * password in the plugin settings.
     */
    @Override
    public boolean performOk() {
        // result is never changed, so OK always succeeds and the dialog closes whatever the fields
        // hold.
        boolean result = true;
        CodestationPlugin plugin = CodestationPlugin.getInstance();

        // url
        plugin.setUrl(urlField.getText().trim());
        
        // user
        plugin.setUser(userField.getText().trim());
        
        // password
        plugin.setPassword(passwordField.getText().trim());

        return result;
    }

    /**
     * Required by IWorkbenchPreferencePage; the store is already set in the constructor, so
     * nothing here needs the workbench.
     */
    public void init(IWorkbench iWorkbench) {
    }
}
