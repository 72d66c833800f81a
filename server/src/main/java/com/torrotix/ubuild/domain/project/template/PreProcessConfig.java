/*
 * Holds a project template's pre-processing settings: where to run (an agent filter or an agent
 * property, which their setters keep mutually exclusive), a cleanup flag, an optional
 * pre-condition script, stamp and label values, and merge, quiet and timeout periods stored as
 * strings in seconds. Setters call setDirty so that persistence sees the change, and the period
 * setters range-check only plain digit strings. The getResolved methods bind a fresh LookupContext
 * for the given build request, run each raw value through ParameterResolver, and then restore the
 * caller's context. duplicate builds a copy through the setters plus copyCommonAttributes.
 */
package com.torrotix.ubuild.domain.project.template;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.domain.agentfilter.AgentFilter;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.script.step.StepPreConditionScript;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;

import org.apache.commons.lang3.StringUtils;

public class PreProcessConfig extends AbstractPersistentDependent  {

    private static final long serialVersionUID = 2931969850695618940L;

    AgentFilter agentFilter;
    
    String agentProp = null;

    boolean shouldCleanup = false;
    
    /**
     * Persisted reference to the pre-condition script; the script object itself is loaded from it
     * on demand.
     */
    Handle preConditionScriptHandle;
    

    /**
     * Cache of the dereferenced script. It is transient, so after deserialization it is null and
     * getStepPreConditionScript rebuilds it from the handle.
     */
    private transient StepPreConditionScript preConditionScript;
    
    /**
     * Null means none set; the getters turn null into an empty array.
     */
    String[] stampValues = null;
    String[] labelValues = null;
    
    /**
     * Periods are kept as strings, so they may hold text for ParameterResolver rather than a
     * number. The Millis getters multiply the resolved number by 1000, so these values are
     * seconds.
     */
    String mergePeriodTime = "0";
    
    String quietPeriodTime = "0";
    
    /**
     * Default timeout is 300 seconds; setTimeout caps it at 3600.
     */
    String timeout = "300";

    public AgentFilter getAgentFilter() {
        return agentFilter;
    }

    public void setAgentFilter(AgentFilter agentFilter) {
        setDirty();
        this.agentFilter = agentFilter;
        // The owner link is set only for a non-null filter. agentProp is then cleared, so only one
        // agent choice remains.
        if (agentFilter != null) {
            agentFilter.setOwner(this);
        }
        agentProp = null;
    }

    public String getAgentProp() {
        return agentProp;
    }

    public void setAgentProp(String agentProp) {
        setDirty();
        this.agentProp = agentProp;
        // Setting a property drops the filter, the counterpart of setAgentFilter clearing
        // agentProp.
        agentFilter = null;
    }

    public boolean getShouldCleanup() {
        return shouldCleanup;
    }

    public void setShouldCleanup(boolean shouldCleanup) {
        setDirty();
        this.shouldCleanup = shouldCleanup;
    }

    public StepPreConditionScript getStepPreConditionScript() {
        // Dereferences the handle at most once per instance; a null handle leaves the result null.
        if (preConditionScript == null && preConditionScriptHandle != null) {
            preConditionScript = (StepPreConditionScript) preConditionScriptHandle.dereference();
        }
        return this.preConditionScript;
    }

    public void setStepPreConditionScript(StepPreConditionScript preConditionScript) {
        Handle preConditionScriptHandle = Handle.valueOf(preConditionScript);
        // Only a change of handle marks the config dirty. Setting a script whose handle equals the
        // current one leaves the cached object as it was.
        if (!ObjectUtil.isEqual(preConditionScriptHandle, this.preConditionScriptHandle)) {
            setDirty();
            this.preConditionScript = preConditionScript;
            this.preConditionScriptHandle = preConditionScriptHandle;
        }
    }

    public PreProcessConfig duplicate() {
        PreProcessConfig dupe = new PreProcessConfig();
        
        // The filter is duplicated rather than shared, and setAgentFilter makes the copy owned by
        // dupe.
        if (getAgentFilter() != null) {
            dupe.setAgentFilter(this.getAgentFilter().duplicate());
        }
        else {
            dupe.agentFilter = null;
        }
        
        // setAgentProp clears the agent filter, so only copy a property that is set
        if (this.getAgentProp() != null) {
            dupe.setAgentProp(this.getAgentProp());
        }
        
        dupe.setShouldCleanup(this.getShouldCleanup());

        // Only the handle is copied; the copy dereferences its own script lazily on first access.
        dupe.preConditionScriptHandle = this.preConditionScriptHandle;

        // Copies the arrays and period strings straight into the fields, bypassing the setters'
        // range checks.
        copyCommonAttributes(dupe);
        
        return dupe;
    }
    
    public boolean isQuietPeriodLookingForASpecificBuildLife() {
        // True when either stamps or labels hold at least one entry; both null or both empty gives
        // false.
        return ((stampValues != null && stampValues.length > 0) ||
                (labelValues != null && labelValues.length > 0));
    }
    
    public String[] getStampValues() {
        // Returns a copy, so callers cannot change the stored array; setStampValues clones on
        // input for the same reason.
        return (stampValues == null) ? new String[0] : stampValues.clone();
    }
    
    public void setStampValues(String[] stampValues) {
        setDirty();
        
        this.stampValues = (stampValues == null) ? null :
            stampValues.clone();
    }
    
    public String[] getResolvedStampValues(BuildRequest request) {
        String[] stampValues = getStampValues();
        String[] resolvedStampValues = null;
        
        // Saves the caller's context so that the finally block can bind it back after the
        // temporary one.
        LookupContext existingContext = LookupContext.getCurrent();
        LookupContext createdContext = new LookupContext();
        try {
            LookupContext.bind(createdContext);
            // Only the build request is set on this context, while the period resolvers also set
            // the project.
            createdContext.setBuildRequest(request);
            
            if (stampValues != null) {
                resolvedStampValues = new String[stampValues.length];
    
                for (int i=0; i<stampValues.length; i++) {
                    String additionalStampValue = stampValues[i];
                    // Each entry is resolved on its own, so the result keeps the length and order
                    // of the stored values; a config with no stamps yields an empty array.
                    resolvedStampValues[i] = getResolvedValue(additionalStampValue);
                }
            }
        }
        finally {
            // Runs even if resolving throws, so the thread never keeps the temporary context
            // bound.
            LookupContext.unbind();
            LookupContext.bind(existingContext);
        }
        
        return resolvedStampValues;
    }
    
    public void setLabelValues(String[] labelValues) {
        setDirty();
        
        this.labelValues = (labelValues == null) ? null :
            labelValues.clone();
    }
    
    public String[] getLabelValues() {
        return (labelValues == null) ? new String[0] :
            labelValues.clone();
    }
    
    public String[] getResolvedLabelValues(BuildRequest request) {
        String[] labelValues = getLabelValues();
        String[] resolvedLabelValues = new String[labelValues.length];
        
        LookupContext existingContext = LookupContext.getCurrent();
        LookupContext createdContext = new LookupContext();
        try {
            LookupContext.bind(createdContext);
            createdContext.setBuildRequest(request);
            
            for (int i=0; i<labelValues.length; i++) {
                String labelValue = labelValues[i];
                resolvedLabelValues[i] = getResolvedValue(labelValue);
            }
        }
        finally {
            LookupContext.unbind();
            LookupContext.bind(existingContext);
        }
        
        return resolvedLabelValues;
    }
    
    protected String getResolvedValue(String rawValue) {
        String resolvedValue;
        // Values that StringUtil.isEmpty accepts skip the resolver and come back unchanged.
        // Everything else goes through ParameterResolver under the context bound by the caller.
        if (StringUtil.isEmpty(rawValue)) {
            resolvedValue = rawValue;
        }
        else {
            resolvedValue = ParameterResolver.resolve(rawValue);
        }
        return resolvedValue;
    }
    
    public void setMergePeriod(String mergePeriod) { 
        // An unchanged value returns without marking the config dirty.
        if (!StringUtils.equals(mergePeriodTime, mergePeriod)) {
            // Only pure digit strings are range-checked; other text is stored as given and is
            // first parsed in getResolvedMergePeriod. Example: "90000" exceeds 60×60×24 = 86400
            // and throws, while "3600" is stored. A digit string beyond the long range makes
            // Long.valueOf throw NumberFormatException.
            if (StringUtils.isNumeric(mergePeriod)) {
                long mergePeriodNumeric = Long.valueOf(mergePeriod);
                if (mergePeriodNumeric < 0 || mergePeriodNumeric > 60L * 60L * 24L) {
                    throw new IllegalArgumentException("Merge period must be between 0 and 86400 seconds (1 day)");
                }
            }
            setDirty();
            mergePeriodTime = mergePeriod; 
        }
    }
    
    public void setQuietPeriod(String quietPeriod) {
        if (!StringUtils.equals(quietPeriodTime, quietPeriod)) {
            // Same check as setMergePeriod, with the same one-day limit of 86400 seconds.
            if (StringUtils.isNumeric(quietPeriod)) {
                long quietPeriodNumeric = Long.valueOf(quietPeriod);
                if (quietPeriodNumeric < 0 || quietPeriodNumeric > 60L * 60L * 24L) {
                    throw new IllegalArgumentException("Quiet period must be between 0 and 86400 seconds (1 day)");
                }
            }
            setDirty();          
            quietPeriodTime = quietPeriod; 
        }
    }

    public void setTimeout(String timeout) {
        if (!StringUtils.equals(this.timeout, timeout)) {
            if (StringUtils.isNumeric(timeout)) {
                long timeoutNumeric = Long.valueOf(timeout);
                // The limit here is one hour: 60×60 = 3600 seconds, so "3601" throws and "3600" is
                // accepted.
                if (timeoutNumeric < 0 || timeoutNumeric > 60L * 60L) {
                    throw new IllegalArgumentException("Timeout must be between 0 and 3600 seconds (1 hour)");
                }
            }
            setDirty();
            this.timeout = timeout;
        }
    }

    public String getMergePeriod() {
        return mergePeriodTime;
    }
    
    public long getResolvedMergePeriod(BuildRequest request) {
        LookupContext existingContext = LookupContext.getCurrent();
        LookupContext createdContext = new LookupContext();
        try {
            LookupContext.bind(createdContext);
            createdContext.setBuildRequest(request);
            // Unlike the stamp and label resolvers, this also binds the project; a null request
            // fails here with NullPointerException.
            createdContext.setProject(request.getProject());
            
            // The resolved text must parse as a long, or Long.valueOf throws
            // NumberFormatException; the finally block still restores the caller's context.
            return Long.valueOf(getResolvedValue(mergePeriodTime));
        }
        finally {
            LookupContext.unbind();
            LookupContext.bind(existingContext);
        }
    }

    public long getResolvedMergePeriodMillis(BuildRequest request) {
        // Example: a stored "300" resolves to 300 seconds and returns 300000.
        return getResolvedMergePeriod(request) * 1000;
    }
    
    public String getQuietPeriod() {
        return quietPeriodTime;
    }
        
    public long getResolvedQuietPeriod(BuildRequest request) {
        LookupContext existingContext = LookupContext.getCurrent();
        LookupContext createdContext = new LookupContext();
        try {
            LookupContext.bind(createdContext);
            createdContext.setBuildRequest(request);
            createdContext.setProject(request.getProject());
            
            // Same resolution as getResolvedMergePeriod, applied to quietPeriodTime.
            return Long.valueOf(getResolvedValue(quietPeriodTime));
        }
        finally {
            LookupContext.unbind();
            LookupContext.bind(existingContext);
        }
    }
    
    public long getResolvedQuietPeriodMillis(BuildRequest request) {
        return getResolvedQuietPeriod(request) * 1000;
    }

    public String getTimeout() {
        return timeout;
    }

    public long getResolvedTimeout(BuildRequest request) {
        LookupContext existingContext = LookupContext.getCurrent();
        LookupContext createdContext = new LookupContext();
        try {
            LookupContext.bind(createdContext);
            createdContext.setBuildRequest(request);
            createdContext.setProject(request.getProject());

            return Long.valueOf(getResolvedValue(timeout));
        }
        finally {
            LookupContext.unbind();
            LookupContext.bind(existingContext);
        }
    }

    public long getResolvedTimeoutMillis(BuildRequest request) {
        return getResolvedTimeout(request) * 1000;
    }
    
    /** 
     * Copies common attributes 
     */
    protected void copyCommonAttributes(PreProcessConfig target) {
        // Arrays are cloned so that source and target never share them, while the immutable
        // strings are copied by reference. No dirty flag is set on target.
        target.stampValues = (stampValues == null) ? null : stampValues.clone();
        target.labelValues = (labelValues == null) ? null : labelValues.clone();
        target.mergePeriodTime = mergePeriodTime;
        target.quietPeriodTime = quietPeriodTime;
        target.timeout = timeout;
    }
    
}//PreProcessConfig
