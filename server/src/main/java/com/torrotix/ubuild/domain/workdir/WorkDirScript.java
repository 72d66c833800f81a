/*
 * Persistent, named working-directory script holding a name, a description and a path script,
 * which getResolvedPath expands through ParameterResolver. Both public constructors, and every
 * change that marks it dirty, assert the SCRIPT_ADMINISTRATION permission: setDirty is overridden
 * to check it, and each setter calls setDirty only when the value changes. duplicate builds a new
 * script with the same path and description under a name that no stored script uses. delete
 * refuses while the script is marked undeletable or is still used by projects or active library
 * jobs, and lists those users in the message.
 */
package com.torrotix.ubuild.domain.workdir;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;

public class WorkDirScript extends AbstractPersistent
implements Named {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************

    //----------------------------------------------------------------------------------------------
    private static final long serialVersionUID = -3552654431038712357L;

    //----------------------------------------------------------------------------------------------
    private String name;
    private String description;
    private String workDirPath;
    /**
     * Set true by each constructor here and read by isDeletable and delete.
     */
    private boolean canDelete;

    //----------------------------------------------------------------------------------------------
    /**
     * Constructor
     * @param workDir The path to work within
     */
    public WorkDirScript(String workDir) {
        // Creating a script through this public constructor fails at once for a user without
        // script administration rights.
        Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);

        this.name = null;
        this.description = null;
        this.workDirPath = workDir;
        this.canDelete = true;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Constructor
     */
    public WorkDirScript() {
        Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);

        this.name = null;
        this.description = null;
        this.workDirPath = null;
        this.canDelete = true;
    }

    /**
     * Unlike the public constructors, this one asserts no permission and sets only canDelete,
     * leaving name, description and path null.
     */
    protected WorkDirScript(boolean isNew) {
        super(isNew);

        this.canDelete = true;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Set the name of the script.
     *
     * @param name The new name.
     */
    @Override
    public void setName(String name) {
        // Null-safe change test: null to null and "a" to "a" are no-ops, while null to "a" or "a"
        // to null marks the object dirty.
        if ((this.name == null) ? name != null : !this.name.equals(name)) {
            // setDirty runs before the assignment, so a failed permission check leaves the old
            // value in place.
            setDirty();
            this.name = name;
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Return the name of the script.
     *
     * @return The name.
     */
    @Override
    public String getName() {
        return this.name;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Set the description of the script.
     *
     * @param description The new description.
     */
    public void setDescription(String description) {
        // Same null-safe change test as setName, applied to the description.
        if ((this.description == null) ? description != null : !this.description.equals(description)) {
            setDirty();
            this.description = description;
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Return the description of the script.
     *
     * @return The description.
     */
    public String getDescription() {
        return this.description;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Set the path script.
     *
     * @param workDir The new path script.
     */
    public void setPathScript(String workDir) {
        // Same change test again. The path is stored in the workDirPath field, which is the key
        // the auditor reads.
        if ((this.workDirPath == null) ? workDir != null : !this.workDirPath.equals(workDir)) {
            setDirty();
            this.workDirPath = workDir;
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Return the path script.
     *
     * @return The path script.
     */
    public String getPathScript() {
        return this.workDirPath;
    }

    //----------------------------------------------------------------------------------------------
    public String getResolvedPath() {
        // The path is resolved again on every call from the current path script; nothing is
        // cached.
        return ParameterResolver.resolve(this.getPathScript());
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Return whether or not the script is deletable.
     *
     * @return True if deletable; false if not.
     */
    public boolean isDeletable() {
        return this.canDelete;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Extend setting dirty to make sure there's permissions.
     *
     */
    @Override
    public void setDirty() {
        // Asserting the permission here guards every setter at once, because each one routes its
        // change through setDirty.
        Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);

        super.setDirty();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        // Only the superclass's pre-commit objects are collected, skipping a null result; this
        // class adds none of its own.
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        return helper.getArray();
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Duplicates this WorkDirScript with a new name.
     *
     * @return the duplicated WorkDirScript.
     */
    public WorkDirScript duplicate(String dupeName) {
        // The constructor asserts the permission before the name conflict is checked. The path
        // comes from the constructor, while name and description are set below through the
        // setters.
        WorkDirScript dupe = new WorkDirScript(this.getPathScript());

        // attempt to fetch a persistent script with the same name
        try {
            // A non-null result means a stored script already has the requested name. The two
            // message arguments are passed joined by a pipe.
            WorkDirScript conflict = WorkDirScriptFactory.getInstance().restoreForName(dupeName);
            if (conflict != null) {
                throw new IllegalArgumentException(TranslateMessage.translate(
                        "ScriptWithNameExists", TranslateMessage.translate(
                                "WorkingDirectory") + "|" + dupeName));
            }
        }
        catch (PersistenceException e) {
            throw new RuntimeException("Unable to look up working directory scripts in the database.", e);
        }

        dupe.setName(dupeName);
        dupe.setDescription(this.getDescription());

        return dupe;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public void delete() throws UnableToDeleteException {
        // String.valueOf turns a null name into the text "null" instead of failing.
        StringBuilder message = new StringBuilder(TranslateMessage.translate(
                "ScripteDeleteException", String.valueOf(getName())));

        // check if the script is deletable
        if (!isDeletable()) {
            // Checked before the permission assertion, so an undeletable script is refused for any
            // user.
            throw new UnableToDeleteException(message.toString());
        }

        // assert permission
        Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);

        // refuse deletion while projects or library jobs still use the script
        try {
            String projectNames[] = WorkDirScriptFactory.getInstance().getProjectNamesForWorkDirScript(this);
            String[] libraryJobConfigNames = WorkDirScriptFactory.getInstance().getActiveLibraryJobNamesForWorkDirScript(this);

            // Example: with projects A and B and library job J, the message becomes the base text
            // followed by ", <in use by projects> A, B, <in use by library jobs> J".
            boolean useByProjects = projectNames.length > 0;
            boolean useByLibJobs = libraryJobConfigNames.length > 0;
            if (useByProjects) {
                message.append(", " + TranslateMessage.translate("InUseByProjects") + " ");
                for (int i = 0; i < projectNames.length; i++) {
                    if (i != 0) {
                        message.append(", ");
                    }
                    message.append(projectNames[i]);
                }
            }
            if (useByLibJobs) {
                message.append(", ");
                message.append(TranslateMessage.translate("InUseByLibraryJobs") + " ");
                for (int i = 0; i < libraryJobConfigNames.length; i++) {
                    if (i != 0) {
                        message.append(", ");
                    }
                    message.append(libraryJobConfigNames[i]);
                }
            }

            if (useByProjects || useByLibJobs) {
                throw new UnableToDeleteException(message.toString());
            }
        }
        catch (PersistenceException e) {
            // Lookup failures are rethrown unchecked, so delete declares only
            // UnableToDeleteException.
            throw new PersistenceRuntimeException(e);
        }

        // delete the script
        super.delete();
    }
}
