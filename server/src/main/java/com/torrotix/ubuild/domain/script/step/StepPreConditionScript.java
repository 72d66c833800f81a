package com.torrotix.ubuild.domain.script.step;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.scripting.steps.StepPreConditionJavascriptRunner;
import com.torrotix.ubuild.services.steps.StepPreConditionException;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Persistent step pre-condition script. evaluate() decides whether a step runs.
 */
public class StepPreConditionScript extends AbstractPersistent implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private static final Logger log = Logger.getLogger(StepPreConditionScript.class);
        
    /** 
     * - Don't change the values of these!
     * - Default Step pre-condition script ids.
     */
    public static final Long NEVER_ID = 0L;
    /**
     * These ids are fixed. The handles below are built from them, and the factory's default uses
     * ALL_PRIOR_SUCCESS_ID.
     */
    public static final Long ALL_PRIOR_SUCCESS_ID = 1L;
    public static final Long PRIOR_SUCCESS_ID = 2L;
    public static final Long ANY_PRIOR_FAILURE_ID = 3L;
    public static final Long ALWAYS_ID = 4L;
    public static final Long PRIOR_FAILURE_ID = 5L;

    public static final Handle NEVER = 
        new Handle(StepPreConditionScript.class, StepPreConditionScript.NEVER_ID);
    public static final Handle ALL_PRIOR_SUCCESS = 
        new Handle(StepPreConditionScript.class, StepPreConditionScript.ALL_PRIOR_SUCCESS_ID);
    public static final Handle PRIOR_SUCCESS = 
        new Handle(StepPreConditionScript.class, StepPreConditionScript.PRIOR_SUCCESS_ID);
    public static final Handle ANY_PRIOR_FAILURE = 
        new Handle(StepPreConditionScript.class, StepPreConditionScript.ANY_PRIOR_FAILURE_ID);
    public static final Handle ALWAYS = 
        new Handle(StepPreConditionScript.class, StepPreConditionScript.ALWAYS_ID);
    public static final Handle PRIOR_FAILURE = 
        new Handle(StepPreConditionScript.class, StepPreConditionScript.PRIOR_FAILURE_ID);

    /*
     * Attributes
     */
    private String name = null;
    private String description = null;
    private String language = null;
    private String script = null;
    /**
     * Defaults to true for new instances. There is no setter, so the stored value only arrives
     * through the DAO's field injection from CAN_DELETE.
     */
    private boolean canDelete = true;

    /**
     * Constructor. Requires the script administration permission.
     */
    public StepPreConditionScript() {
        super();
        
        // Every instance built this way, including the copy made by duplicate(), requires
        // SCRIPT_ADMINISTRATION.
        Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
    }

    /**
     * Constructor that is only to be used by the StepPreConditionScriptFactory class. 
     * Instances constructed this way are initialized as new persistent instances. This means
     * when a transaction is committed they will be ultimately added to the
     * back end storage system.
     * @param isNew A flag to indicate if the instance should be marked as a new object
     */
    StepPreConditionScript(boolean isNew) {
        // No permission check here. The DAO uses this constructor with false when restoring rows.
        super(isNew);
    }

    /**
     * Set the name of this script.
     * @param name a string representing the name field of an script
     */
    public void setName(String name) {
        // Marks the object dirty even when the value is unchanged, unlike setLanguage.
        setDirty();
        this.name = name;
    }

    /**
     * @see StepPreConditionScript#setName(java.lang.String)
     */
    public String getName() {
        return name;
    }
    
    /**
     * Set the description of this script.
     * @param description a string representing the description field of an script
     */
    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }

    /**
     * @see StepPreConditionScript#setDescription(java.lang.String)
     */
    public String getDescription() {
        return description;
    }

    /**
     * Used to get the actual text representing the
     * script to run.
     */
    public String getBody() {
        return script;
    }

    /** 
     * Used to set the actual text representing the
     * script to run.
     */
    public void setBody(String script) {
        setDirty();
        this.script = script;
    }
    
    public void setLanguage(String language) {
        // Only a real change marks the object dirty.
        if (!ObjectUtil.isEqual(this.language, language)) {
            setDirty();
            this.language = language;
        }
    }
    
    public String getLanguage() {
        return language;
    }
    
    public boolean isDeletable() {
        return canDelete; 
    }

    /**
     * Duplicate this instance, and give it the specified name.
     * @param dupeName The name to give the duplicate.
     * @return A new instance of this class, with the specified name.
     */
    public StepPreConditionScript duplicate(String dupeName) throws IllegalArgumentException {
        // Built through the public constructor, so the permission check runs before the name is
        // checked.
        StepPreConditionScript dupe = new StepPreConditionScript();

        //try to restore a script having the same name specified
        StepPreConditionScript conflict;
        try {
            conflict = StepPreConditionScriptFactory.getInstance().restoreForName(dupeName);
            // Any script already holding the name is rejected, including this one, so a copy
            // cannot keep the original's name.
            if (conflict != null) {
                throw new IllegalArgumentException(
                        TranslateMessage.translate("ScriptWithNameExists", 
                               TranslateMessage.translate("StepPreConditionLowercase") + "|" + dupeName));
            }
        }
        catch (PersistenceException e) {
            // Lookup failures become unchecked, because this method only declares
            // IllegalArgumentException.
            throw new RuntimeException("Unable to look up step pre-condition scripts in the database.", e);
        }

        // The copy keeps the default canDelete of true.
        dupe.setName(dupeName);
        // don't copy canDelete
        dupe.setDescription(getDescription());
        dupe.setBody(getBody());
        dupe.setLanguage(getLanguage());

        return dupe;
    }

    /**
     * Delete this instance.
     */    
    public void delete() throws UnableToDeleteException {
        // Built first because both rejections below reuse it. A null name shows as "null".
        StringBuilder message = new StringBuilder(TranslateMessage.translate("ScripteDeleteException", String.valueOf(getName())));
        // Scripts restored with CAN_DELETE = 0 are refused before any database lookup.
        if (!isDeletable()) {
            throw new UnableToDeleteException(message.toString());
        }
        try {
            StepPreConditionScriptFactory stepPreConditionScriptFactory = StepPreConditionScriptFactory.getInstance();
            
            // Make sure this script isn't being used by any active projects.
            String[] projectNames = 
                stepPreConditionScriptFactory.getActiveProjectNamesForStepPreConditionScript(this);
            
            // If the array length is greater than 0, this script is in use.
            if (projectNames.length > 0) {
                // With projects A and B the message ends in ", <InUseByProjects> A, B".
                message.append(", " + TranslateMessage.translate("InUseByProjects") + " ");
                message.append(projectNames[0]);
                for (int i = 1; i < projectNames.length; i++) {
                    message.append(", ");
                    message.append(projectNames[i]);
                }
                throw new UnableToDeleteException(message.toString());
            }        
        }
        catch (PersistenceException persistEx) {
            throw new UnableToDeleteException(
                TranslateMessage.translate("ScripteDeleteProblemException"), persistEx);
        }
        
        // Reached only when the script is deletable and no active project uses it.
        super.delete();
    }

    /**
     * Runs the script body, if any, and returns whether the step should execute.
     */
    public boolean evaluate() throws StepPreConditionException, PersistenceException {
        boolean executeStep = false;
        String scriptBody = getBody();
        String scriptName = getName();
        // A null, empty or whitespace-only body means the step does not run (false).
        if (scriptBody != null && scriptBody.trim().length() != 0) {
            if (log.isDebugEnabled()) {
                log.debug("Running step pre-condition script: " + getBody());
            }
            executeStep = new StepPreConditionJavascriptRunner()
                .runScript(scriptBody, scriptName);
        }
        else {
            log.debug("No step pre-condition script to run.");
        }
        return executeStep;
    }

    /**
     * Language and canDelete are not included.
     */
    public String toString() {
        String str = "Name: " + String.valueOf(name);
        str += " Description: " + String.valueOf(description);
        str += " Script: " + String.valueOf(script);
        return str;
    }
    
}
