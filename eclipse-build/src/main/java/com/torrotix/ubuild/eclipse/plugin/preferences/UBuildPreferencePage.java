/*
 * Builds the plugin's preference page as a two-column grid of field editors bound to the plugin's
 * preference store. The editors are grouped under connection, security and user headings,
 * separated by blank spacer labels and horizontal separator lines. The URL, user and password
 * editors reject empty text, and the activity count editor accepts whole numbers from 1 to 999.
 * The password field loads the plugin's decrypted password rather than the stored value. After the
 * base class saves, performOk hands the trimmed field text to the plugin.
 */
package com.torrotix.ubuild.eclipse.plugin.preferences;

import com.torrotix.ubuild.eclipse.plugin.UBuildPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Class that displays the uBuild plugin preferences.
 */
public class UBuildPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
    /**
     * Kept as a field because performOk reads its text after the base class has stored every
     * editor. It stays null until createFieldEditors runs.
     */
    private StringFieldEditor passwordEditor = null;
    
    /**
     * Constructor.
     */
    public UBuildPreferencePage() {
        // GRID style lays each field editor across the parent's columns, so every heading, spacer
        // and separator spans two columns to fill a full row.
        super(FieldEditorPreferencePage.GRID);
        // Set before any editor is added, so the editors load from and save to the plugin's store.
        setPreferenceStore(UBuildPlugin.getInstance().getPreferenceStore());
    }
    
    @Override
    public void createFieldEditors() {
        Composite fieldParent = getFieldEditorParent();
        
        // One spacer layout spans a single row and the other spans two rows; later spacer labels
        // get their own layouts with the same settings.
        GridData spacerData1 = new GridData();
        spacerData1.horizontalSpan = 2;
        
        GridData spacerData2 = new GridData();
        spacerData2.horizontalSpan = 2;
        spacerData2.verticalSpan = 2;
        
        // A label with no text spanning two rows leaves blank space above the first heading.
        Label spacer1 = new Label(fieldParent, SWT.NONE);
        spacer1.setLayoutData(spacerData2);
        
        Label label = new Label(fieldParent, SWT.NONE);
        GridData labelData = new GridData();
        labelData.horizontalSpan = 2;
        label.setLayoutData(labelData);
        label.setText("Connection Settings");
        
        // HORIZONTAL with SEPARATOR draws a line, and the FILL alignment with horizontal grab
        // stretches it across both columns.
        Label spacer2 = new Label(fieldParent, SWT.HORIZONTAL | SWT.SEPARATOR);
        spacer2.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
        
        // Because empty text is not allowed, clearing this field marks the page invalid and shows
        // an error until a URL is entered.
        StringFieldEditor urlEditor = new StringFieldEditor("url", "&URL:", fieldParent);
        urlEditor.setEmptyStringAllowed(false);
        urlEditor.setFocus();
        addField(urlEditor);
        
        Label spacer4 = new Label(fieldParent, SWT.NONE);
        spacer4.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 2));
        
        Label spacer6 = new Label(fieldParent, SWT.NONE);
        spacer6.setLayoutData(spacerData1);
              
        label = new Label(fieldParent, SWT.NONE);
        labelData = new GridData();
        labelData.horizontalSpan = 2;
        label.setLayoutData(labelData);
        label.setText("Security Settings");
        
        Label spacer5 = new Label(fieldParent, SWT.HORIZONTAL | SWT.SEPARATOR);
        spacer5.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
        
        // The 15 is the width of the text field in characters.
        StringFieldEditor usernameEditor = new StringFieldEditor("username", "&User:", 15, fieldParent);
        usernameEditor.setEmptyStringAllowed(false);
        addField(usernameEditor);
        
        // Only doLoad is overridden. Restore Defaults still goes through doLoadDefault and shows
        // the store default, the empty string set by the initializer.
        passwordEditor = new StringFieldEditor("password",  "&Password:", 15, fieldParent) {
            @Override
            protected void doLoad() {
                // The store holds the password encrypted, so the field shows the plugin's decrypted
                // one; performOk encrypts it again.
                setStringValue(UBuildPlugin.getInstance().getPassword());
            }
        };
        // The echo character masks each typed character as '*' in the text control.
        passwordEditor.getTextControl(getFieldEditorParent()).setEchoChar('*');
        passwordEditor.setEmptyStringAllowed(false);
        
        addField(passwordEditor);
        
        Label spacer8 = new Label(fieldParent, SWT.NONE);
        spacer8.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 2));
        
        Label spacer10 = new Label(fieldParent, SWT.NONE);
        spacer10.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1));
        
        label = new Label(fieldParent, SWT.NONE);
        labelData = new GridData();
        labelData.horizontalSpan = 2;
        label.setLayoutData(labelData);
        label.setText("User Settings");
        
        Label spacer9 = new Label(fieldParent, SWT.HORIZONTAL | SWT.SEPARATOR);
        spacer9.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
        
        // The text limit of 3 matches the upper bound 999. The newline in the caption splits it
        // over two lines.
        IntegerFieldEditor numberEditor = new IntegerFieldEditor("activity-count", "Recent Process \nActivities Displayed:", fieldParent, 3);
        numberEditor.setValidRange(1, 999);
        addField(numberEditor);
        
    }

    /**
     * Nothing to do here, because the preference store is already set in the constructor.
     */
    @Override
    public void init(IWorkbench workbench) {
    }
    
    @Override
    public boolean performOk() {
        // The base call saves every field editor, the password editor included, before the plugin
        // is given the password.
        boolean result = super.performOk();
        
        // Hand the password to the plugin.
        UBuildPlugin plugin = UBuildPlugin.getInstance();
        // Leading and trailing spaces are dropped, so " pw " reaches the plugin as "pw".
        plugin.setPassword(passwordEditor.getStringValue().trim());
        
        return result;
    }
}
