package com.torrotix.ubuild.domain.script.priority;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.MaterializedReferenceHelper;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.script.Script;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.domain.workflow.WorkflowPriorityEnum;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.ScriptEvaluator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Persistent script whose evaluation yields the WorkflowPriorityEnum for a build request.
 */
public class WorkflowPriorityScript extends AbstractPersistent implements Script, Serializable {

    private static final long serialVersionUID = 1L;

    private String name = null;
    private String description = null;
    private String language = null;
    private String script = null;
    private boolean canDelete = true;

    /**
     * Public constructor; requires script administration permission.
     */
    public WorkflowPriorityScript() {
        super();
        // Only this public constructor checks SCRIPT_ADMINISTRATION. The package constructor below
        // skips the check, and the DAO uses it when restoring.
        Authority.getInstance().assertPermission(UBuildAction.SCRIPT_ADMINISTRATION);
    }
    
    /**
     * Constructor for a new instance
     * @param isNew
     */
    WorkflowPriorityScript(boolean isNew) {
        super(isNew);
    }
    
    /**
     * Sets the name
     */
    public void setName(final String name) {
        // This setter and the ones below mark the object dirty only when the value actually
        // changes, so assigning the same value does not trigger an update.
        if (!ObjectUtil.isEqual(this.name, name)) {
            this.setDirty();
            this.name = name;
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Sets the description.
     * @param description The description.
     */
    public void setDescription(final String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            this.setDirty();
            this.description = description;
        }
    }

    /**
     * Gets the description.
     * @return The description.
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Gets the body of the script.
     * @return The body of the workflow priority script.
     */
    @Override
    public String getBody() {
        return this.script;
    }

    /**
     * Sets the body of the script.
     * @param script The body of the workflow priority script.
     */
    public void setBody(final String script) {
        if (!ObjectUtil.isEqual(this.script, script)) {
            this.setDirty();
            this.script = script;
        }
    }

    /**
     * Sets the language of the workflow priority script.
     * @param language The language.
     */
    public void setLanguage(final String language) {
        if (!ObjectUtil.isEqual(this.language, language)) {
            this.setDirty();
            this.language = language;
        }
    }

    /**
     * Gets the language of the workflow priority script.
     * @return The language.
     */
    @Override
    public String getLanguage() {
        return this.language;
    }

    /**
     * The class has no setter for canDelete. The DAO injects it from the CAN_DELETE column when
     * restoring; otherwise it stays true.
     */
    public boolean isDeletable() {
        return canDelete;
    }

    /**
     * Delete script if there are no references to it.
     * Workflows with a high/low priority intermediate steps could be using the script.
     * 
     * @throws UnableToDeleteException - the script is not deletable, is in use, or the lookup failed
     */
    public void delete() throws UnableToDeleteException {
        // The message is built first so both the not-deletable and the in-use failures can use it.
        StringBuilder message =
            new StringBuilder(TranslateMessage.translate("ScripteDeleteException", String.valueOf(getName())));

        if (!isDeletable()) {
            throw new UnableToDeleteException(message.toString());
        }
        else {
            try {
                String[] projectNames =
                    WorkflowPriorityScriptFactory.getInstance().getActiveWorkflowNamesForWorkflowPriorityScript(this);

                // Any active workflow using the script blocks deletion. The names are appended as,
                // for example, "..., p1 - w1, p2 - w2".
                if (projectNames.length > 0) {
                    message.append(", " + TranslateMessage.translate("InUseByProjects") + " ");
                    message.append(projectNames[0]);

                    for (int i = 1; i < projectNames.length; i++) {
                        message.append(", ");
                        message.append(projectNames[i]);
                    }

                    throw new UnableToDeleteException(message.toString());
                }
            }
            catch (PersistenceException e) {
                // If the usage lookup fails, deletion is refused as well, and the cause is
                // chained.
                throw new UnableToDeleteException(TranslateMessage.translate("ScripteDeleteProblemException"), e);
            }

            // Reached only when the script is deletable and no active workflow uses it.
            super.delete();
        }
    }

    @Override
    public String toString() {
        String script = "Name: " + String.valueOf(name);
        script += " Description: " + String.valueOf(description);
        script += " Script: " + String.valueOf(this.script);

        return script;
    }


    @Override
    public Persistent[] getPreCommitPersistentArray() {
        MaterializedReferenceHelper helper = new MaterializedReferenceHelper();
        // Nothing is added to the helper, so the returned array holds only what a fresh helper
        // holds.
        return helper.getArray();
    }
    
    /**
     * Determine what workflow priority should be used based on 
     * the current state of the build request and the provide context 
     * 
     * @param request - the BuildRequest to lookup for context.
     * @return WorkflowPriorityEnum - workflow priority determined
     */
    public WorkflowPriorityEnum evaluatePriority(BuildRequest request) {
        boolean removeContext = false;
        
        // A LookupContext is bound only if none is bound yet. The finally block unbinds only what
        // this call bound, so a caller's context stays in place.
        if (LookupContext.getCurrent() == null){
            removeContext = true;
            LookupContext context = new LookupContext(request.getProject(), request.getWorkflow(), request);
            LookupContext.bind(context);
        }
        
        Map<String, Object> eventContext = new HashMap<String, Object>();
        
        eventContext.put("request", request);
        eventContext.put("project", request.getProject());
        eventContext.put("workflow", request.getWorkflow());
        eventContext.put("user", request.getUser());
        
        // "buildLife" is present in the script's variables only when the request has one.
        if (request.getBuildLife() != null) {
            eventContext.put("buildLife", request.getBuildLife());
        }
        
        try {
            return evaluatePriority(eventContext);
        }
        
        finally {
            if (removeContext) {
                LookupContext.unbind();
            }
        }
        
    }
    
    /**
     * Determine what workflow priority should be used by evaluating
     * the script with the provided context 
     * 
     * @param context - the variables made available to the script.
     * @return WorkflowPriorityEnum - workflow priority determined, or null if the script body is empty
     */
    public WorkflowPriorityEnum evaluatePriority(Map<String, Object> context) {
        WorkflowPriorityEnum priority = null;
        
        String scriptLang = getLanguage();
        String scriptBody = getBody();
        
        if (!StringUtil.isEmpty(scriptBody)) {
            // The package passed here is the one that holds WorkflowPriorityEnum.
            String[] packages = { "com.torrotix.ubuild.domain.workflow" };
            Object scriptResult = ScriptEvaluator.evaluate(scriptBody, scriptLang, context, packages, null);
            
            // The script must return a WorkflowPriorityEnum. A null or any other type throws a
            // RuntimeException naming the type.
            if (WorkflowPriorityEnum.class.isInstance(scriptResult)) {
                priority = (WorkflowPriorityEnum) scriptResult;
            }
            else if (scriptResult == null) {
                throw new RuntimeException("WorkflowPriorityScript Returned Unexpected response of type: null");
            }
            else {
                throw new RuntimeException("WorkflowPriorityScript Returned Unexpected response of type: " + scriptResult.getClass().getName());
            }
        }
        
        return priority;
    }

}
