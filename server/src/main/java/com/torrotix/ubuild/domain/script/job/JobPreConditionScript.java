/*
 * Persistent job pre-condition script holding a name, description, language and body, with guarded
 * duplication and deletion and an evaluate method that runs the body to decide whether a job
 * should execute. Setters mark the object dirty before assigning. The DAO builds restored
 * instances with the boolean constructor and injects field values directly. Name conflicts and
 * active-project usage are looked up through JobPreConditionScriptFactory, and evaluate hands the
 * body to JobPreConditionJavascriptRunner.
 */
package com.torrotix.ubuild.domain.script.job;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.scripting.jobs.JobPreConditionJavascriptRunner;
import com.torrotix.ubuild.services.jobs.JobPreConditionException;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class JobPreConditionScript extends AbstractPersistent implements Serializable {
    private static final long serialVersionUID = 1L;
    private final static Logger log = Logger.getLogger(JobPreConditionScript.class);
    
    private String name = null;
    private String description = null;
    private String language = null;
    private String script = null;
    /**
     * Set from the CAN_DELETE column on restore; there is no setter, so new and duplicated scripts
     * keep the default of true.
     */
    private boolean canDelete = true;

    /**
     * This constructor requires script administration permission, so ordinary creation and
     * duplicate pass this check, while the boolean constructor used when restoring from the
     * database skips it.
     */
    public JobPreConditionScript() {
        Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
    }
    
    public JobPreConditionScript(boolean isNew) {
        super(isNew);
    }
    
    public void setName(String name) {
        setDirty();
        this.name = name;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    public void setDescription(String description) {
        setDirty();
        this.description = description;
    }
    
    public String getDescription() {
        return description;
    }
    
    public String getBody() {
        return script;
    }
    
    public void setBody(String script) {
        setDirty();
        this.script = script;
    }
    
    public void setLanguage(String language) {
        // Unlike the other setters, this calls setDirty only when the value differs according to
        // ObjectUtil.isEqual, so setting the same language again does not mark the object dirty.
        if(!ObjectUtil.isEqual(this.language, language)) {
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
     * Builds an unsaved copy under a new name; nothing is stored here. The copy is constructed,
     * with its permission check, before the name lookup. A taken name throws
     * IllegalArgumentException with a translated message, which propagates because only
     * PersistenceException is caught.
     */
    public JobPreConditionScript duplicate(String dupeName) {
        JobPreConditionScript dupe = new JobPreConditionScript();
        
        // make sure the name isn't taken.
        try {
            JobPreConditionScript conflict = JobPreConditionScriptFactory.getInstance().restoreForName(dupeName);
            if (conflict != null) {
                throw new IllegalArgumentException(TranslateMessage.translate("ScriptWithNameExists", TranslateMessage.translate("JobPreConditionLowercase") + "|" + dupeName));
            }
        }
        catch (PersistenceException e) {
            throw new RuntimeException("Unable to look up job pre-condition scripts in the database.", e);
        }
        
        dupe.setName(dupeName);
        dupe.setDescription(getDescription());
        dupe.setBody(getBody());
        dupe.setLanguage(getLanguage());
        
        return dupe;
    }
    
    @Override
    public void delete() throws UnableToDeleteException {
        // The message is built first so that both refusal paths below share the same translated
        // prefix naming the script.
        StringBuilder message  = new StringBuilder(TranslateMessage.translate("ScripteDeleteException", String.valueOf(getName())));
        
        // ensure this object is deletable
        if (!isDeletable()) {
            throw new UnableToDeleteException(message.toString());
        }
        
        // check if object is used by any projects.
        try {
            String[] projectNames = JobPreConditionScriptFactory.getInstance().getActiveProjectNamesForJobPreConditionScript(this);
            // Names are appended comma-separated after the prefix, e.g. projects A and B give
            // prefix + ", <in use by projects> A, B".
            if (projectNames.length > 0) {
                message.append(", " + TranslateMessage.translate("InUseByProjects") + " ");
                message.append(projectNames[0]);
                for (int i = 1; i < projectNames.length; ++i) {
                    message.append(", ");
                    message.append(projectNames[i]);
                }
                throw new UnableToDeleteException(message.toString());
            }
        }
        catch (PersistenceException e) {
            // A failed lookup refuses the delete instead of allowing it, using a separate
            // translated message and keeping the cause.
            throw new UnableToDeleteException(TranslateMessage.translate("ScripteDeleteProblemException"), e);
        }
        
        // Reached only when the script is deletable and no active project name was returned.
        super.delete();
    }
    
    /**
     * @return True if the job should be executed, false otherwise.
     * @throws JobPreConditionException
     * @throws PersistenceException
     */
    public boolean evaluate() throws JobPreConditionException, PersistenceException {
        boolean executeStep = false;
        
        String scriptBody = getBody();
        String scriptName = getName();
        
        // A null or blank body, e.g. "   ", returns false without invoking the runner, so such a
        // script reports that the job should not execute.
        if (scriptBody == null || scriptBody.trim().length() == 0) {
            log.debug("No job pre-condition script to run.");
        }
        else {
            if(log.isDebugEnabled()) { 
                log.debug("Running job pre-condition script: " + getBody());
            }
            
            // The trim above is only a guard; the untrimmed body is what the runner receives,
            // together with the script name.
            executeStep = new JobPreConditionJavascriptRunner().runScript(scriptBody, scriptName);
        }
        return executeStep;
    }
    
    public String toString() {
        String scriptTyper = "Name: " + String.valueOf(name);
        scriptTyper += " Description: " + String.valueOf(description);
        scriptTyper += " Script: " + String.valueOf(script);
        return scriptTyper;
    }

    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        // No references of this class are added; only the superclass's pre-commit array is passed
        // through the helper.
        helper.addIfNotNull(super.getPreCommitPersistentArray());
        return helper.getArray();
    }
}
