/*
 * Builds a preference page by hand from SWT widgets, not field editors, for a server URL, a user
 * and a password. createContents makes a one-column outer composite and calls addMainSection,
 * which fills a two-column grid, loads each field from the CodestationPlugin singleton and
 * attaches focus-lost checks. A blank field forces focus back to itself and marks the page
 * invalid, with invalidField recording which field owns the error. performOk writes the trimmed
 * texts back through the plugin's setters.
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

/**
 * A preference page that captures the IBM TorroTix Build information.  
 */
public class CodestationPreferencePage 
extends FieldEditorPreferencePage 
implements IWorkbenchPreferencePage {

    /**
     * Created in addMainSection; performOk reads all three, so it relies on createContents having
     * run first.
     */
    private Text urlField = null;
    private Text userField = null;
    private Text passwordField = null;
    /**
     * The blank field that currently holds the forced focus and the error message, or null when no
     * field is flagged.
     */
    private Text invalidField = null;

    /**
     * Constructor
     */
    public CodestationPreferencePage() {
        // GRID style still applies, though createFieldEditors adds no editors because
        // createContents is overridden.
        super(GRID);
        // This is the same store PreferenceInitializer fills with default values.
        setPreferenceStore(CodestationPlugin.getInstance().getPreferenceStore());
    }

    /**
     * Returns true if the given field may hold the focus, i.e. no other field already holds it.
     */
    private boolean mayForceFocus(Text field) {
        // Example: URL is blank and flagged, then the user field is emptied and loses focus;
        // invalidField is urlField, so the user field returns false and does not also grab focus,
        // which stops two listeners pulling focus back and forth.
        if (invalidField != null && invalidField != field) {
            return false;
        }
        // A repeat call for the already flagged field also returns true.
        invalidField = field;
        return true;
    }
    
    /**
     * Add the main section of the preference page
     * @param parent
     */
    private void addMainSection(Composite parent) 
    {
        Composite composite = createDefaultComposite(parent);
        
        CodestationPlugin plugin = CodestationPlugin.getInstance();
        Label label;

        label = new Label(composite, SWT.NONE);
        label.setText("Connection Settings");

        label = new Label(composite,SWT.SEPARATOR| SWT.HORIZONTAL);
        // A horizontal span of 2 lets the separator fill the whole row of the two-column grid.
        label.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false,2,1));

        
        label = new Label(composite,SWT.NONE);
        label.setText("IBM TorroTix Build URL: ");
        
        // With a span of 2 the text cannot fit beside its label, so GridLayout moves it to the
        // next row.
        urlField = new Text(composite, SWT.BORDER | SWT.SINGLE);
        // SWT Text.setText rejects null, hence the check; a null stored URL leaves the field
        // empty.
        String url = plugin.getUrl();
        if (url != null) {
            urlField.setText(url);
        }
        urlField.setLayoutData(new GridData(GridData.FILL,SWT.BEGINNING,true,false,2,1));
        urlField.addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                // Whitespace-only text counts as empty because of the trim.
                if (urlField.getText() == null || 
                        urlField.getText().trim().length() == 0) {
                        if (mayForceFocus(urlField)) {
                            urlField.forceFocus();
                            // An invalid preference page has its OK and Apply buttons disabled
                            // until setValid(true).
                            setValid(false);
                            setErrorMessage("IBM TorroTix Build URL cannot be empty!");
                        }
                    }
                else {
                    // Any non-blank field clears the shared state, including an error raised
                    // earlier by another field.
                    invalidField = null;
                    setValid(true);
                    setErrorMessage(null);
                }
            }
        });
        urlField.setFocus();
        
        // Empty label spanning both columns, used as vertical spacing between sections.
        label = new Label(composite,SWT.NONE);
        label.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false,2,1));
        
        label = new Label(composite, SWT.NONE);
        label.setText("Security Settings");

        label = new Label(composite,SWT.SEPARATOR| SWT.HORIZONTAL);
        label.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false,2,1));


        label = new Label(composite,SWT.NONE);
        label.setText("User: ");
        
        userField = new Text(composite, SWT.BORDER | SWT.SINGLE);
        
        String user = plugin.getUser();
        if (user != null) {
            userField.setText(user);
        }
        
        userField.setLayoutData(new GridData(GridData.FILL,SWT.BEGINNING,true,false,2,1));
        userField.addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                // Same blank check and focus rule as the URL field, with its own message.
                if (userField.getText() == null || 
                        userField.getText().trim().length() == 0) {
                        if (mayForceFocus(userField)) {
                            userField.forceFocus();
                            setValid(false);
                            setErrorMessage("User cannot be empty!");
                        }
                    }
                else {
                    invalidField = null;
                    setValid(true);
                    setErrorMessage(null);
                }
            }
        });

        // spacer label
        label = new Label(composite,SWT.NONE);
        label.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false,2,1));
        
        label = new Label(composite,SWT.NONE);
        label.setText("Password: ");
        
        passwordField = new Text(composite, SWT.BORDER | SWT.SINGLE);
        // Masks typed characters; the text itself is unchanged.
        passwordField.setEchoChar('*');

        String password = plugin.getPassword();
        if (password != null) {
            passwordField.setText(password);
        }
        
        passwordField.setLayoutData(new GridData(GridData.FILL,SWT.BEGINNING,true,false,2,1));
        passwordField.addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                if (passwordField.getText() == null || 
                        passwordField.getText().trim().length() == 0) {
                        // Flags the page before forcing focus, unlike the other two fields; the
                        // end state is the same.
                        if (mayForceFocus(passwordField)) {
                            setValid(false);
                            setErrorMessage("Password cannot be empty!");
                            passwordField.forceFocus();
                        }
                    }
                else {
                    invalidField = null;
                    setValid(true);
                    setErrorMessage(null);
                }
            }
        });
    }
    
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.FieldEditorPreferencePage#createContents(org.eclipse.swt.widgets.Composite)
     */
    protected Control createContents(Composite parent) {

        Composite composite = new Composite(parent, SWT.NONE);
        
        GridLayout layout = new GridLayout(1, false);
        composite.setLayout(layout);
        // Centers the outer composite vertically while letting it take spare horizontal width.
        GridData data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
        
        data.grabExcessHorizontalSpace = true;
        composite.setLayoutData(data);
        
        //----------------------------------------
        // Add the main section 
        addMainSection(composite);
        
        // This composite becomes the page control; the base class's own field-editor area is never
        // built.
        return composite;
    }

    /**
     * Overridden because we have our own widgets
     * @see FieldEditorPreferencePage#createFieldEditors()
     */
    protected void createFieldEditors() {
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    public void init(IWorkbench workbench) {
    }


    /**
     * Convenience method to create composites
     */
    private Composite createDefaultComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);
    
        //GridLayout
        GridLayout layout = new GridLayout();
        // Labels, separators and spacers span both columns, so each widget ends up on its own row.
        layout.numColumns = 2;
        composite.setLayout(layout);
    
        //GridData
        GridData data = new GridData();
        data.grabExcessHorizontalSpace = true;
        data.verticalAlignment = GridData.FILL;
        data.horizontalAlignment = GridData.FILL;
        composite.setLayoutData(data);
        return composite;
    }

    /**
     * Stores the entered values in the plugin.
     * @return always true
     */
    public boolean performOk() {
        // Always true, so the page accepts the values whenever OK is enabled; blank-field blocking
        // relies on setValid.
        boolean result = true;
        
        CodestationPlugin codestation = CodestationPlugin.getInstance();
        
        // Saved values lose surrounding whitespace, so a field holding only spaces is stored as an
        // empty string.
        codestation.setUrl(urlField.getText().trim());
        codestation.setUser(userField.getText().trim());
        codestation.setPassword(passwordField.getText().trim());
        
        return result;
    }
}
