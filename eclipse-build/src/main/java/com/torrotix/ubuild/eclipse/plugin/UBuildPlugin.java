/*
 * Acts as the Eclipse UI plugin for the build integration, with a static reference to the running
 * instance, preference-backed connection settings, and wrappers around the REST calls of
 * UBuildIntegration. Each wrapper calls the integration and turns a malformed URL, or an
 * "unsupported protocol" IllegalStateException, into a URL error dialog. Any other failure becomes
 * a general error dialog plus an Eclipse log entry, and the wrapper returns an empty list instead
 * of throwing. buildWorkflow first collects options in a modal dialog and calls the server only
 * when that dialog was not canceled. The password is encrypted when it is stored and decrypted
 * when it is read back.
 */
package com.torrotix.ubuild.eclipse.plugin;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ubuild.eclipse.plugin.ui.BuildWorkflowInputDialog;
import com.torrotix.ubuild.eclipse.plugin.ui.Property;
import com.torrotix.ubuild.eclipse.plugin.views.Project;
import com.torrotix.ubuild.eclipse.plugin.views.Workflow;
import com.torrotix.ubuild.eclipse.plugin.views.WorkflowActivity;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * IBM TorroTix Build plugin class
 */
public class UBuildPlugin extends AbstractUIPlugin {
    
    /**
     * Set by the constructor and cleared in stop, so getInstance returns null before the platform
     * creates the plugin and after it stops.
     */
    private static UBuildPlugin plugin;
    
    public static UBuildPlugin getInstance() {
        return plugin;
    }

    public UBuildPlugin() {
        super();
        plugin = this;
    }

    @Override
    public void start(final BundleContext context) throws Exception {
        super.start(context);
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * Retrieve a list of projects to display in the Projects view
     * 
     * @return list of projects
     */
    public List<Project> getProjects() {
        // Starts empty so that any failure below still returns an empty list, never null.
        List<Project> result = new ArrayList<Project>();
        try {
            UBuildIntegration integration = UBuildIntegration.getInstance();
            
            // Read here only for the error message; configure inside the integration reads it
            // again.
            String url = getUrl();
            try {
                result = integration.getProjects();
            }
            catch (MalformedURLException e) {
                displayUrlError(url, e);
            }
            catch (IllegalStateException e) {
                // Only the "unsupported protocol" message is treated as a bad URL; other
                // IllegalStateExceptions are rethrown and the outer catch reports them as a
                // general error. A null message makes indexOf throw a NullPointerException, which
                // the outer catch also reports.
                if (e.getMessage().indexOf("unsupported protocol") == -1) {
                    throw e;
                }
                displayUrlError(url, e);
            }
        }
        catch (Exception e) {
            String error = "Unable to retrieve user projects";
            displayError(error, e);
        }
        
        return result;
    }

    /**
     * Retrieve a list of workflows for the given project
     * 
     * @param projectId
     * @param projectName
     * @return list of workflows for given project
     */
    public List<Workflow> getWorkflows(String projectId, String projectName) {
        
        List<Workflow> workflows = new ArrayList<Workflow>();
        try {
            UBuildIntegration integration = UBuildIntegration.getInstance();
            
            String url = getUrl();
            try {
                workflows = integration.getWorkflows(projectId);
            }
            catch (MalformedURLException e) {
                displayUrlError(url, e);
            }
            catch (IllegalStateException e) {
                if (e.getMessage().indexOf("unsupported protocol") == -1) {
                    throw e;
                }
                displayUrlError(url, e);
            }
        }
        catch (Exception e) {
            String error = "Error retrieving processes for project " + projectName;
            displayError(error, e);
        }
        return workflows;
    }
    
    public List<WorkflowActivity> getActivities(
            String projectId, String workflowId, int page) {
        
        List<WorkflowActivity> activities = new ArrayList<WorkflowActivity>();
        try {
            UBuildIntegration integration = UBuildIntegration.getInstance();
            String url = getUrl();
            // An unset "activity-count" preference reads as 0, and that 0 is passed on as the page
            // size.
            int activityCount = getNumberOfActivities();
            try {
                activities = integration.getActivities(
                            activityCount, page, projectId, workflowId);
            }
            catch (MalformedURLException e) {
                displayUrlError(url, e);
            }
            catch (IllegalStateException e) {
                if (e.getMessage().indexOf("unsupported protocol") == -1) {
                    throw e;
                }
                displayUrlError(url, e);
            }
        }
        catch (Exception e) {
            String error = "Error retrieving activities for process";
            displayError(error, e);
        }
        return activities;
    }
    
    /**
     * Asks for the build options and then starts the workflow through the REST call
     * 
     * @param projectId
     * @param workflowId
     * @param workflowName
     * @param isOriginating
     */
    public void buildWorkflow(
            String projectId, String workflowId, String workflowName,
            boolean isOriginating) {
        
        Map<Property, String> propToValue = new HashMap<Property, String>();
        // A separate Shell parents the dialog and is disposed in finally even if open throws. The
        // dialog's canceled and forced flags are still read after that.
        Shell dialogShell = new Shell();
        BuildWorkflowInputDialog dialog = new BuildWorkflowInputDialog(
                            projectId, workflowId, dialogShell, null, propToValue);
        // Blocking makes open return only after the dialog closes, so the map handed to the dialog
        // is read and sent only once the dialog is done with it.
        dialog.setBlockOnOpen(true);
        try {
            dialog.open();
        }
        finally {
            dialogShell.dispose();
        }
        if (!dialog.getCanceled()) {
            
            try {
                UBuildIntegration integration = UBuildIntegration.getInstance();
                
                String url = getUrl();
                boolean forced = dialog.getForced();
                try {
                    integration.buildWorkflow(projectId, workflowId, forced, propToValue);
                }
                catch (MalformedURLException e) {
                    displayUrlError(url, e);
                }
                catch (IllegalStateException e) {
                    if (e.getMessage().indexOf("unsupported protocol") == -1) {
                        throw e;
                    }
                    displayUrlError(url, e);
                }
            }
            catch (Exception e) {
                String error = "Error attempting to run " + workflowName;
                displayError(error, e);
            }
        }
    }

    // **********************************************************************
    // Local Helpers
    // **********************************************************************
    String getUrl() {
        // Adds a missing trailing slash and writes the corrected value back to the store, so later
        // reads find it already there. An unset URL comes back as "" and is stored as "/".
        String result = getPreferenceStore().getString("url").trim();
        if (!result.endsWith("/")) {
            result += "/";
            getPreferenceStore().setValue("url", result);
        }
        
        return result;
    }

    String getUser() {
        return getPreferenceStore().getString("username").trim();
    }

    public String getPassword() {
        // The stored value is assumed to be encrypted. If decryption throws, a warning is logged
        // and the stored text is returned unchanged, which covers passwords saved in cleartext.
        String result = getPreferenceStore().getString("password").trim();
        
        // get the decrypted value
        try {
            result = CryptStringUtil.decrypt(result);
        }
        catch (Exception e) {
            getLog().log(new Status(Status.WARNING, 
                "IBM TorroTix Build plugin unable to decrypt password", 0,
                "Assuming the password is stored in cleartext.....you may need " +
                "to reset your CodeStation password.", e));
            
        }
        
        return result;
    }
    
    public void setPassword(String value) {
        // Only non-null values are trimmed; null goes to encryption as it is.
        if (value != null) {
            value = value.trim();
        }

        // encrypt the user password before storing it...
        String encryptedValue = value;
        try {
            // If encryption throws, encryptedValue still holds the trimmed input, so the plain
            // value is what gets stored.
            encryptedValue = CryptStringUtil.encrypt(value);
        }
        catch (Exception e) {
            getLog().log(new Status(Status.WARNING, 
                "IBM TorroTix Build plugin unable to encrypt password", 0,
                "Storing the password in cleartext!", e));
        }
        getPreferenceStore().setValue("password", encryptedValue);
    }

    private int getNumberOfActivities() {
        return getPreferenceStore().getInt("activity-count");
    }
    
    private void displayUrlError(String url, Exception e) {
        String error = "The IBM TorroTix Build server URL (" + url + ") is not valid.";
        String symbolicName = getBundle().getSymbolicName();
        // Logged with code 1 under this bundle's symbolic name before the dialog is shown.
        Status status = new Status(Status.ERROR, symbolicName, 1, error, e);
        getLog().log(status);
        
        // The dialog is parented on the active workbench window rather than on a temporary shell.
        // Its message adds the exception's message and points to the preferences page.
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        String dialogMessage = error + "\nReason: " +  e.getMessage();
        dialogMessage += "\nCheck your IBM TorroTix Build connection setting on the preferences page.";
        
        MessageDialog.openError(
                shell, "IBM TorroTix Build Plugin Error", dialogMessage);
    }

    public void displayError(String error, Throwable e) {
        // A temporary Shell parents the blocking dialog and is disposed once the dialog closes, so
        // the log entry is written only after the user dismisses it.
        Shell errorShell = new Shell();
        try {
            MessageDialog.openError(
                    errorShell, "IBM TorroTix Build Plugin Error", 
                    error + " (see Eclipse error log)");
        }
        finally {
            errorShell.dispose();
        }
        Status status = new Status(
                Status.ERROR, getBundle().getSymbolicName(), 1, error, e);
        getLog().log(status);
    }
}
