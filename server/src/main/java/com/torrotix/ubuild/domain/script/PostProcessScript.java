package com.torrotix.ubuild.domain.script;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.runtime.scripting.ScriptEvaluator;

import java.io.Serializable;

/**
 * PostProcessScript
 *
 */
public class PostProcessScript extends AbstractPersistent
    implements Serializable, Script {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -6262477115708003357L;

    private String name = null;
    private String description = null;
    private String language = null;
    private String script = null;
    /**
     * Defaults to deletable for new scripts; there is no setter, so a restored script takes this
     * only from the CAN_DELETE column.
     */
    private boolean canDelete = true;
    
    /**
     * Only this constructor asserts SCRIPT_ADMINISTRATION; the boolean one skips the check and is
     * the one the dao uses when restoring rows.
     */
    public PostProcessScript() {
        super();
        Authority.getInstance().assertPermission(
                UBuildAction.SCRIPT_ADMINISTRATION);
    }

    public PostProcessScript(boolean isNew) {
        super(isNew);
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        // Dirty state of name will change
        this.setDirty();
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
    
    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        // Dirty state of Description will change
        this.setDirty();
        this.description = description;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the body of this script.
     * @return script as a string
     */
    @Deprecated
    public String getScript() {
        return getBody();
    }

    /**
     * Set the script
     * @param script the script to set
     */
    @Deprecated
    public void setScript(String script) {
        setBody(script);
    }

    /**
     * Get the body of this script
     * @return script as a string, may be null
     */
    @Override
    public String getBody() {
        return script;
    }
    
    /**
     * Set the body of the script
     * @param script the script to set
     */
    public void setBody(String script) {
        // Dirty state of Script will change
        this.setDirty();
        this.script = script;
    }

    /**
     * Set the type of scripting language
     */
    public void setLanguage(String language) {
        // Only a real change marks the object dirty, unlike the other setters, which mark it dirty
        // on every call.
        if (!ObjectUtil.isEqual(this.language, language)) {
            // Dirty state will change
            this.setDirty();
            this.language = language;
        }
    }

    @Override
    public String getLanguage() {
        return this.language;
    }
    
    public boolean isDeletable() {
        return canDelete;
    }
    
    /**
     * Return the body with imports applied.
     * @param pkgs - packages to import
     * @return body text as a string
     */
    public String getBodyWithImports(String[] pkgs) {
        String script = getBody();
        
        if (pkgs != null && pkgs.length > 0) {
            // A null or blank body is returned unchanged, so empty scripts never gain an import
            // prefix; a null or empty package list also leaves the body as is.
            if (script != null && script.trim().length() > 0) {
                // import the packages
                script = ScriptEvaluator.getImportPackages(getLanguage(), pkgs) + script;
            }
        }
        
        return script;
    }
    
    /**
     * Get the body of this script with default UBuild imports
     * @return script as a string
     */
    public String getBodyWithDefaultImports() {
        String script = getBody();
        
        // Same rule as getBodyWithImports: null or blank bodies get no import header.
        if (script != null && script.trim().length() > 0) {
            // import the default UBuild packages
            String[] pkgs = {
                    "com.torrotix.logic",
                    "com.torrotix.command.result.criteria"
            };
            
            script = ScriptEvaluator.getImportPackages(getLanguage(), pkgs) + script;
        }
        
        return script;
    }
    
    /**
     * Create a new PostProcessScript using the information in this one.
     * @param dupeName The name for the duplicate script
     * @return The new duplicate post processing script
     */
    public PostProcessScript duplicate(String dupeName) {
        // The no-arg constructor runs the permission check, so a caller without
        // SCRIPT_ADMINISTRATION fails before the name lookup.
        PostProcessScript dupe = new PostProcessScript();
        
        // verify that there isn't currently a script with this name
        try {
            PostProcessScript conflict =
                PostProcessScriptFactory.getInstance().restoreForName(dupeName);
            
            // The copy is not saved here; the dao checks the name again on insert.
            if (conflict != null) {
                throw new IllegalArgumentException(
                    TranslateMessage.translate(
                            "ScriptWithNameExists", 
                            TranslateMessage.translate("PostProcessingLowercase") + "|" + dupeName));
            }
        }
        catch (PersistenceException e) {
            throw new RuntimeException(
                "Unable to look up pre-processing scripts in the database.", e);
        }
        
        // set the information from the original script
        dupe.setName(dupeName);
        dupe.setDescription(getDescription());
        dupe.setBody(getBody());
        // canDelete is not copied, so the copy is always deletable.
        dupe.setLanguage(getLanguage());
        
        return dupe;
    }
    
    /**
     * @throws UnableToDeleteException 
     * @see com.torrotix.ubuild.domain.persistent.AbstractPersistent#delete()
     */
    @Override
    public void delete() throws UnableToDeleteException {
        // String.valueOf keeps a null name from failing; it prints as "null".
        StringBuilder message =
            new StringBuilder(TranslateMessage.translate("ScripteDeleteException", String.valueOf(getName())));

        // Check if this script is deletable - If not, don't do anything
        if (!isDeletable()) {
            throw new UnableToDeleteException(message.toString());
        }
        
        // we need to fail the delete if this script is still in use
        try {
            // Both lookups return an empty array for an unsaved script, so a new script never
            // blocks on usage.
            String[] projectNames =
                PostProcessScriptFactory.getInstance().getActiveProjectNamesForPostProcessScript(this);
            String[] libraryJobConfigNames =
                PostProcessScriptFactory.getInstance().getActiveLibraryJobNamesForPostProcessScript(this);
            
            boolean useByProjects = projectNames.length > 0;
            boolean useByLibJobs = libraryJobConfigNames.length > 0;
            
            if (useByProjects) {
                // With users the message grows to, for example, "<base>, <in use by projects> p1,
                // p2, <in use by library jobs> j1".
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
            
            // super.delete() is reached only when neither projects nor library jobs use the
            // script.
            if (useByProjects || useByLibJobs) {
                throw new UnableToDeleteException(message.toString());
            }
        }
        catch (PersistenceException e) {
            // A lookup failure replaces the partly built message with a generic one, keeping the
            // cause.
            throw new UnableToDeleteException(
                TranslateMessage.translate("ScripteDeleteProblemException"), e);
        }
        
        super.delete();
    }

    /**
     * Returns a string representing this PostProcessScript
     */
    @Override
    public String toString() {
        String scriptTyper = "Name: " + String.valueOf(name);
        scriptTyper += " Description: " + String.valueOf(description);
        // The full script body is included; language and id are not.
        scriptTyper += " Script: " + String.valueOf(script);

        return scriptTyper;
    }
    
    /**
     * Pre-commit references.
     */
    @Override
    public Persistent[] getPreCommitPersistentArray() {
        // This type adds no references of its own, only those of the parent.
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        
        return helper.getArray();
    }
}
