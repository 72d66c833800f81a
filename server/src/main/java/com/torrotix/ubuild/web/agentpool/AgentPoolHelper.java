package com.torrotix.ubuild.web.agentpool;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.agentfilter.agentpool.AgentPoolFilter;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.workflow.WorkflowDefinitionJobConfig;
import com.torrotix.ubuild.web.controller.Form;
import com.torrotix.ubuild.web.util.FormErrors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Helper class to perform common tasks needed by classes handling {@link AgentPool} data.
 */
public class AgentPoolHelper {
    
    private static Logger log = Logger.getLogger(AgentPoolHelper.class);

    /**
     * Configures how the job selects its agent, based on the request parameter agentPoolTypeRadio.
     * "none" makes the job agentless; otherwise the agent filter is set on the job and,
     * for "prop", the name of the agent property as well.
     * If agentPoolTypeRadio is missing, an error will be added to the errors for this request.
     * @param job the job configuration
     * @param request the current request
     * @param errors current errors
     * @param fieldErrorName the field error name used for and error added by this method
     * @param allowParentJob whether the job may use the agent of a previous job
     * @throws PersistenceException 
     */
    public void setJobAgentConfiguration(WorkflowDefinitionJobConfig job, HttpServletRequest request,
            FormErrors errors, String fieldErrorName, boolean allowParentJob) throws PersistenceException {
        // On an empty value only the error is added, and the job is left as it was.
        String agentPoolTypeStr = Form.getString(request, "agentPoolTypeRadio");
        if (StringUtil.isEmpty(agentPoolTypeStr)) {
            errors.addFieldError(fieldErrorName, TranslateMessage.translate("AgentPoolSelectFilterError"));
        }
        else if ("none".equalsIgnoreCase(agentPoolTypeStr)) {
            // Only the agentless flag is set here; the filter and property already on the job are
            // not touched.
            job.setAgentless(true);
        }
        else {
           
            // The radio value is read again inside. Only "agentPool" yields a filter, so "prev"
            // and "prop" both come back as null. For "prev" no error is added.
            AgentFilter poolFilter = getJobAgentPoolSelection(request, errors, fieldErrorName, allowParentJob, true);
            
            if ("prop".equalsIgnoreCase(agentPoolTypeStr)) {
                // On a blank property name this adds an error and leaves the job's previous
                // property in place.
                getJobAgentProperty(request, errors, fieldErrorName, job);
            }
            else {
                // Clear the property so a job moved off "prop" does not keep an old property name.
                job.setAgentProp(null);
            }
            
            // This runs even when errors were recorded, so a null filter may mean a parent agent
            // or a failed selection. Callers must check errors before saving the job.
            job.setJobAgentFilter(poolFilter);
        }
    }

    /**
     * Sets the agent property name from the request parameter "property" on the job,
     * or adds an error if it is blank.
     */
    private void getJobAgentProperty(HttpServletRequest request, FormErrors errors, String fieldErrorName, WorkflowDefinitionJobConfig job) {
        String propName = Form.get(request, "property");            
        // A name of only whitespace counts as missing.
        if (!StringUtils.isBlank(propName)) {
           job.setAgentProp(propName);
        }
        else {
           errors.addFieldError(fieldErrorName, TranslateMessage.translate("AgentPoolSelectPropertyError"));
        }
    }
    
    /**
     * Builds a single agent filter from the request.
     * If the radio button is not used and the request param agentPoolId contains:
     * <br>a string starting with "pool_", a pool filter will be constructed.
     * @param request the current request
     * @param errors current errors
     * @param fieldErrorName the field error name used for and error added by this method
     * @return AgentFilter the constructed filter, null if there was a problem.  in that case, errors will be 
     * updated.
     * @throws PersistenceException 
     */
    public AgentFilter getJobAgentPoolSelection(HttpServletRequest request, FormErrors errors,
            String fieldErrorName, boolean allowParentJob, boolean useRadioForType) throws PersistenceException  {
        
        // A null result is ambiguous: it can mean a parent agent ("prev") or a problem. Only the
        // errors tell them apart.
        AgentFilter poolFilter = null;
        
        if (useRadioForType) {
            poolFilter = getJobAgentPoolSelectionUsingRadioButton(request, errors, fieldErrorName, allowParentJob);
        }
        
        else {
            String[] agentFilterStrValues = Form.getStringValues(request, "agentPoolId");
            // With no agentPoolId values the result is null and no error is added.
            if (agentFilterStrValues.length > 0) {
                String agentFilterStr = agentFilterStrValues[0];
                // "prev" is matched ignoring case, but "pool_" is matched case-sensitively. When
                // allowParentJob is false, "prev" falls through to the bad-filter error.
                if (allowParentJob && "prev".equalsIgnoreCase(agentFilterStr)) {
                    poolFilter = null; //OK case - use this to indicate the job uses a parent agent
                }
                else if (agentFilterStr.startsWith("pool_")) {
                    // Only the first value is checked here; getAgentPoolFilter reads agentPoolId
                    // again on its own.
                    poolFilter = getAgentPoolFilter(request, errors, fieldErrorName);
                }
                else {
                    errors.addFieldError(fieldErrorName, TranslateMessage.translate("AgentPoolBadFilterError"));
                }
            }
        }
        
        return poolFilter;
    }

    /**
     * Builds a single agent filter from the request.
     * The request param agentPoolTypeRadio will be checked to see if it indicates a agentPool ("agentPool")
     * or the agent of a previous job ("prev")
     * @param request the current request
     * @param errors current errors
     * @param fieldErrorName the field error name used for and error added by this method
     * @return AgentFilter the constructed filter, null if there was a problem.  in that case, errors will be 
     * updated.
     * @throws PersistenceException 
     */
    public AgentFilter getJobAgentPoolSelectionUsingRadioButton(HttpServletRequest request, FormErrors errors,
            String fieldErrorName, boolean allowParentJob) throws PersistenceException  {
        
        AgentFilter poolFilter = null;
            
        String agentPoolTypeStr = Form.get(request, "agentPoolTypeRadio");
        if (StringUtil.isEmpty(agentPoolTypeStr)) {
            errors.addFieldError(fieldErrorName, TranslateMessage.translate("AgentPoolSelectPoolError"));
        }
        else {
            // Any value other than "agentPool" or "prev" gives null without an error.
            if ("agentPool".equalsIgnoreCase(agentPoolTypeStr)) {
                poolFilter = getAgentPoolFilter(request, errors, fieldErrorName);
            }
            else if ("prev".equalsIgnoreCase(agentPoolTypeStr)) {
                poolFilter = null; //OK case - use this to indicate the job uses a parent agent
            }
        }
                        
        return poolFilter;
    }
    
    /**
     * Builds a pool filter for the pool named by the request param agentPoolId ("pool_" followed by the id).
     * @return the filter, or null if no pool was selected or found; in that case, errors will be updated.
     * @throws PersistenceException
     */
    public AgentPoolFilter getAgentPoolFilter(HttpServletRequest request, FormErrors errors, String fieldErrorName) throws PersistenceException {
        AgentPoolFilter result = null;
        String agentFilterId = Form.get(request, "agentPoolId");
        Long poolId = null;
        AgentPool agentPool = null;
        // A non-null value must be "pool_" followed by a long, e.g. "pool_42" gives 42. The first
        // five characters are dropped without a check. A short value throws
        // StringIndexOutOfBoundsException, and a non-numeric rest throws NumberFormatException.
        if (agentFilterId == null) {
            errors.addFieldError(fieldErrorName, TranslateMessage.translate("AgentPoolMustSelectError"));
        }
        else {
            //we have an agent pool ID
            poolId = new Long(agentFilterId.substring("pool_".length()));
            agentPool = AgentPoolFactory.getInstance().restore(poolId);
            // A null from restore means no pool has this id; the id is put into the error message.
            if (agentPool == null) {
                errors.addFieldError(fieldErrorName, TranslateMessage.translate("AgentPoolNotFoundError", poolId.toString()));
            }
            else {
                result = new AgentPoolFilter(agentPool);
            }
        }
                
        return result;
    }
}
