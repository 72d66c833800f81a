/*
 * Represents a build agent as a persistent entity whose setters call setDirty only when a value
 * actually changes, and whose setDirty(true) first asserts agent-management permission. Named
 * properties are loaded lazily into name2property and grouped by name prefix into environment,
 * system, locked and plain agent properties. The maxJobs setting is also pushed onto the agent's
 * lockable resource. postRestore and postStore keep a baseline of maxJobs and the configured flag,
 * so each store can tell the lock manager when capacity grew and then publish an agent change
 * event.
 */
package com.torrotix.ubuild.domain.agent;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.air.services.event.EventService;
import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.persistence.collections.PersistentHashMap;
import com.torrotix.ubuild.domain.agentpool.AgentPool;
import com.torrotix.ubuild.domain.agentpool.AgentPoolFactory;
import com.torrotix.ubuild.domain.agentpool.FixedAgentPool;
import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
import com.torrotix.ubuild.domain.persistent.AbstractPersistent;
import com.torrotix.ubuild.domain.persistent.LifecycleStoreRestore;
import com.torrotix.ubuild.domain.persistent.Named;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.UnableToDeleteException;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.domain.security.Authority;
import com.torrotix.ubuild.domain.security.UBuildAction;
import com.torrotix.ubuild.main.server.EventServiceFactory;
import com.torrotix.ubuild.services.agent.AgentManager;
import com.torrotix.ubuild.services.agent.events.AgentChangeEvent;
import com.torrotix.ubuild.services.agent.events.DeletedAgentEvent;
import com.torrotix.ubuild.services.lock.LockManagerService;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Agent 
extends AbstractPersistent 
implements PropertyValueHolder<AgentPropertyValue>, Named, LifecycleStoreRestore {
    private static final long serialVersionUID = 170361875775059717L;
    private static final Logger log = Logger.getLogger(Agent.class);
    
    /**
     * These prefixes split property names into groups; getAgentPropertyArray returns the names
     * that carry none of the three.
     */
    public static final String ENV_PROP_PREFIX = "env/";
    public static final String SYS_PROP_PREFIX = "sys/";
    public static final String LOCKED_PROP_PREFIX = "locked/";
    
    protected String name;
    protected String description;
    protected String endpointId;
    /**
     * Defaults for a newly constructed agent; postRestore replaces the baseline copies once
     * persisted values are loaded.
     */
    protected int throughputMetric = 1;
    protected int maxJobs = 5;
    /**
     * originalMaxJobs and originallyConfigured hold the values as of the last store or restore; postStore
     * compares against them.
     */
    protected int originalMaxJobs = maxJobs;
    protected boolean isIgnored = false;
    protected boolean isConfigured = false;
    /**
     * Baseline for configuredThisTransaction; false here, so a new agent stored as configured
     * counts as newly configured.
     */
    protected boolean originallyConfigured = false; 
    protected String hostname;
    protected int legacyPort;
    protected Long lastStartupTime;
    protected Long lastOnlineTime;
    /**
     * Null until initProperties runs; getPropertyMap returns this field without loading it, so
     * callers must go through getPropertyValue or getPropertyNames first.
     */
    protected PersistentHashMap<String, AgentPropertyValue> name2property;
    /**
     * Set by removePropertyValue when a server-override environment property is removed, and
     * cleared in preStore.
     */
    protected boolean reloadAgentVariables;
    
    public Agent(String name, String endpointId) {
        setName(name);
        setEndpointId(endpointId);
    }
    
    protected Agent(boolean isNew) {
        super(false);
    }

    public void setName(String name) {
        // Comparing first means setting an equal value is a no-op and leaves the dirty state
        // alone.
        if (!ObjectUtil.isEqual(this.name, name)) {
            setDirty();
            this.name = name;
        }
    }

    public String getName() {
        return name;
    }
    
    public String getEndpointId() {
        return endpointId;
    }
    
    /**
     * Private, so the endpoint id is only assigned through the public constructor.
     */
    private void setEndpointId(String endpointId) {
        if (!ObjectUtil.isEqual(this.endpointId, endpointId)) {
            setDirty();
            this.endpointId = endpointId;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (!ObjectUtil.isEqual(this.description, description)) {
            setDirty();
            this.description = description;
        }
    }

    @Override 
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Agent {");
            result.append("\n  id:          " + getId());
            result.append("\n  ver:         " + getVer());
            result.append("\n  name:        " + getName());
            result.append("\n  hostname:    " + getHostname());
            result.append("\n  description: " + getDescription());
            result.append("\n  endpoint:    " + getEndpointId());
        result.append("\n}");
        return result.toString();
    }

    public int getThroughputMetric() {
        return throughputMetric;
    }

    public void setThroughputMetric(int throughputMetric) {
        if (this.throughputMetric != throughputMetric) {
            setDirty();
            this.throughputMetric = throughputMetric;
        }
    }

    public int getMaxJobs() {
        return maxJobs;
    }
    
    /**
     * Unlike the agent's own fields, the resource limit is written and stored at once. Example:
     * maxJobs 5 set to 8 gives the resource 8 lock holders; on the next agent store postStore sees
     * 8 > 5 and notifies the lock manager.
     */
    public void setMaxJobs(int maxJobs) {
        if (this.maxJobs != maxJobs) {
            setDirty();
            this.maxJobs = maxJobs;
            LockableResource resource = getAgentResource();
            // The resource is null for an agent without an id, so an unsaved agent only updates
            // its own field.
            if (resource != null) {
                resource.setMaxLockHolders(maxJobs);
                resource.store();
            }
        }
    }
    
    /**
     * Asks the pool factory for the pools that include this agent; a persistence failure
     * propagates as a checked exception.
     */
    public AgentPool[] getServerGroups() throws PersistenceException {
        return AgentPoolFactory.getInstance().restoreAllForAgent(this);
    }
    
    /**
     * Get the LockableResource associated with this agent.
     * 
     * @return The LockableResource, or null if the agent has no id yet.
     */
    protected LockableResource getAgentResource() {
        LockableResource resource = null;
        
        // An unsaved agent has no id, so no lookup is attempted; lookup failures become unchecked,
        // and the message names max jobs because setMaxJobs is a caller.
        if (getId() != null) {
            try {
                resource = LockableResourceFactory.getInstance().getForAgent(this);
            }
            catch (PersistenceException e) {
                throw new PersistenceRuntimeException(
                        "Unable to update the max number of jobs on the " 
                        + "agent's resource.", e);
            }
        }
            
        return resource;
    }
    
    public boolean isIgnored() {
        return isIgnored;
    }

    public void setIgnored(boolean ignored) {
        if (isIgnored != ignored) {
            setDirty();
            isIgnored = ignored;
        }
    }

    public String getHostname() {
        return hostname;
    }
    
    public int getLegacyPort() {
        return legacyPort;
    }

    public void setHostname(String hostname) {
        // StringUtils.equals treats two nulls as equal, so clearing an already null hostname does
        // not mark the agent dirty.
        if (!StringUtils.equals(hostname, this.hostname)) {
            setDirty();
            this.hostname = hostname;
        }
    }
    
    public boolean isConfigured() {
        return isConfigured;
    }
    
    public void setConfigured(boolean configured) 
    throws AgentLicenseException, com.torrotix.security.SecurityException {
        // The permission check runs before the comparison, so even a call that changes nothing
        // needs agent-management permission.
        checkWritePermission();

        if (isConfigured() != configured) {
            // Only the false to true transition is limited. Example: with the limit reached,
            // configuring an unconfigured agent throws AgentLicenseException, while unconfiguring
            // one succeeds and frees a slot.
            if (!isConfigured() && configured && AgentManager.getInstance().isAgentLimitReached()) {                    
                // Refuse to configure another agent once the license limit is reached
                throw new AgentLicenseException("Unable to add Agent. Agent count would exceed the total allowed by your license.");
            }
            
            setDirty();
            isConfigured = configured;
        }
    }

    /**
     * Marks the agent dirty without changing any field, so the next store writes it again and
     * postStore sends a change event.
     */
    public void revive() {
        setDirty();
    }
    
    /**
     * Order matters: permission check, release the license slot, mark ignored, detach from fixed
     * pools, then delete the record.
     */
    public void delete() throws UnableToDeleteException {
        if (!isUserEditable()) {
            throw new UnableToDeleteException(TranslateMessage.translate("AgentSecurityDeleteException"));
        }
        
        // get the agent out of the way of the license count first
        try {
            // Failures here are logged at warn level and the deletion carries on.
            setConfigured(false);
        } catch (Exception e) {
            if (log.isEnabledFor(Level.WARN)) {
                log.warn("Unable to set configured status on agent to false as it would violate the license! " + e.toString());
            }
        }
        setIgnored(true);
        
        // then delete the agent
        AgentPool[] agentPools;
        try {
            agentPools = AgentPoolFactory.getInstance().restoreAll();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }
        
        // Only fixed pools hold explicit agent members; other pool kinds are left untouched.
        for (AgentPool agentPool : agentPools) {
            if (agentPool instanceof FixedAgentPool) {
                FixedAgentPool pool = (FixedAgentPool)agentPool;
                if (pool.containsAgent(this)) {
                    pool.removeAgent(this);
                }
            }
        }
        
        super.delete();
    }

    public Long getLastStartupTime() {
        return lastStartupTime;
    }

    public void setLastStartupTime(Long lastStartupTime) {
        if (!ObjectUtil.isEqual(this.lastStartupTime, lastStartupTime)) {
            setDirty();
            this.lastStartupTime = lastStartupTime;
        }
    }

    public Long getLastOnlineTime() {
        return lastOnlineTime;
    }

    public void setLastOnlineTime(Long lastOnlineTime) {
        if (!ObjectUtil.isEqual(this.lastOnlineTime, lastOnlineTime)) {
            setDirty();
            this.lastOnlineTime = lastOnlineTime;
        }
        
    }
    
    /**
     * Determine if agent environment variable names are case sensitive.
     * 
     * @return True if agent environment variable names are case sensitive:
     *         otherwise, false.
     */
    protected boolean isEnvPropsCaseSensitive() {
        // Defaults to case sensitive when no os.name system property has been reported by the
        // agent.
        boolean caseSensitiveEnvProps = true;
        
        AgentPropertyValue agentOS = getPropertyValue(SYS_PROP_PREFIX + "os.name");
        
        if (agentOS != null) {
            // Lowercased with a fixed locale so the match does not depend on the server's default
            // locale. Example: "Windows Server" becomes "windows server", which contains
            // "windows", so the result is false.
            String agentOSValue = agentOS.getValue().toLowerCase(Locale.US);
            
            if (agentOSValue.indexOf("windows") >= 0 || agentOSValue.indexOf("vms") >= 0
                    || agentOSValue.indexOf("openvms") >= 0) {
                caseSensitiveEnvProps = false;
            }
        }
        
        return caseSensitiveEnvProps;
    }
    
    /**
     * A new agent starts with an empty map; an existing one loads its properties from the factory
     * once, and persistence failures are rethrown unchecked.
     */
    protected void initProperties() {
        if (name2property == null) {
            if (isNew()) {
                name2property = new PersistentHashMap<String, AgentPropertyValue>();
            }
            else {     
                try {
                    name2property = AgentFactory.getInstance().restoreAllPropertiesForAgent(this);
                }
                catch (PersistenceException e) {
                    throw new PersistenceRuntimeException(e);
                }
            }
        }
    }
    
    /**
     * Blank names are rejected; a null value or a value holding null removes the entry instead of
     * storing it.
     */
    public void setPropertyValue(String name, AgentPropertyValue value) {
        if (name == null || name.trim().length() == 0) 
            throw new IllegalArgumentException("Property names can not be empty or null");
        
        // Reading the old value also runs initProperties, which getPropertyMap below relies on.
        AgentPropertyValue oldValue = getPropertyValue(name);
        if (!ObjectUtil.isEqual(value, oldValue)) {
            setDirty();
            
            if (value == null || value.getValue() == null) {
                getPropertyMap().remove(name);
            }
            else {
                getPropertyMap().put(name, value);
            }
        }
    }
    
    protected PersistentHashMap<String, AgentPropertyValue> getPropertyMap() {
        return name2property;
    }

    public void removePropertyValue(String name) {
        // The name must be non-null here, since startsWith is called on it before any check.
        if ((name.startsWith(ENV_PROP_PREFIX)
                && hasPropertyValue(name) 
                && getPropertyValue(name).isServerOverride())) {
            reloadAgentVariables = true;
        }
        setPropertyValue(name, (AgentPropertyValue) null);
    }

    /**
     * Properties set through this overload are marked as server overrides.
     */
    public void setPropertyValue(String name, String value, boolean secure) {
        setPropertyValue(name, value, secure, true);
    }

    public void setPropertyValue(String name, String value, boolean secure, boolean serverOverride) {
        try {
            setPropertyValue(name, new AgentPropertyValue(value, false, secure, serverOverride));
        }
        catch (GeneralSecurityException e) {
            // Constructing an AgentPropertyValue can raise GeneralSecurityException, which is
            // rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e); 
        }
    }
    
    /**
     * Exact lookup first; only env/ names fall back to a case-insensitive scan over the sorted
     * names, and the last matching name wins. Example: with "env/Path" stored, a lookup of
     * "env/PATH" misses exactly and then returns the "env/Path" value.
     */
    public AgentPropertyValue getPropertyValue(String name) {
        initProperties();
        AgentPropertyValue result = name2property.get(name);
        if ((result == null) && name.startsWith(ENV_PROP_PREFIX)) {
            for (String agentPropName : getPropertyNames()) {
                if (name.equalsIgnoreCase(agentPropName)) {
                    result = name2property.get(agentPropName);
                }
            }
        }
        return result;
    }
    
    /**
     * Returns a sorted copy of the keys, so every prefix array built from it is sorted as well.
     */
    public String[] getPropertyNames() {
        initProperties();
        Set<String> keySet = name2property.keySet();
        String[] result = new String[keySet.size()];
        keySet.toArray(result);
        Arrays.sort(result);
        return result;
    }
    
    public boolean hasPropertyValue(String name) {
        return getPropertyValue(name) != null;
    }
    
    /**
     * Get the property names that start with a given prefix.
     * 
     * @param start The prefix at the start of each property name.
     * @return An array of names.
     */
    protected String[] getPropertyNamesStartingWith(String start) {
        List<String> propNameList = new ArrayList<String>();
        for (String propName : getPropertyNames()) {
            if (propName.startsWith(start)) {
                propNameList.add(propName);
            }
        }
        return propNameList.toArray(new String[propNameList.size()]);
    }
    
    public String[] getEnvironmentArray() {
        return getPropertyNamesStartingWith(ENV_PROP_PREFIX);
    }
    
    /**
     * Get the environment variables as a map.
     * 
     * @return A map of the environment name strings to value strings. Never null.
     */
    public Map<String, String> getEnvironment() {
        // Keys lose the env/ prefix and null values become empty strings. Example: "env/JAVA_HOME"
        // with value null becomes "JAVA_HOME" mapped to "".
        Map<String, String> result = new HashMap<String, String>();
        
        for (String name : getEnvironmentArray()) {
            if (name != null) {
                // The name comes from the stored key set, so the exact lookup hits without the
                // case-insensitive scan.
                AgentPropertyValue propertyValue = getPropertyValue(name);
                name = name.substring(ENV_PROP_PREFIX.length());
                String value = propertyValue.getValue();
                
                if (value == null) {
                    value = "";
                }
                
                result.put(name, value);
            }
        }
        
        return result;
    }
    
    public String[] getSystemPropertyArray() {
        return getPropertyNamesStartingWith(SYS_PROP_PREFIX);
    }
    
    public String[] getLockedPropertyArray() {
        return getPropertyNamesStartingWith(LOCKED_PROP_PREFIX);
    }

    /**
     * Get the property keys on the agent that are not locked, environment or
     * system properties. 
     * 
     * @return A non-null array of keys.
     */
    public String[] getAgentPropertyArray() {
        // Names with any of the three reserved prefixes are filtered out; the result keeps the
        // sorted order of getPropertyNames.
        List<String> propNameList = new ArrayList<String>();
        for (String propName : getPropertyNames()) {
            if (!propName.startsWith(ENV_PROP_PREFIX) 
                    && !propName.startsWith(SYS_PROP_PREFIX) 
                    && !propName.startsWith(LOCKED_PROP_PREFIX)) {
                
                propNameList.add(propName);
            }
        }
        
        return propNameList.toArray(new String[propNameList.size()]);
    }
    
    @Override
    public void setDirty(boolean dirty) {
        // Only marking dirty is guarded, so a caller without agent-management permission fails
        // here, while clearing the flag after a store stays unchecked.
        if (dirty) {
            checkWritePermission();
        }
        super.setDirty(dirty);
    }
    
    protected void checkWritePermission() {
        // Delegates the check to Authority for the agent-management action.
        Authority.getInstance().assertPermission(UBuildAction.AGENT_MANAGEMENT);
    }

    public boolean isUserEditable() {
        // Unlike checkWritePermission this returns a flag instead of asserting, so delete can
        // reject the call with its own translated message.
        return Authority.getInstance().hasPermission(UBuildAction.AGENT_MANAGEMENT);
    }
    
    @Override
    public void postRestore() {
        // Sets the baseline to the loaded values so the next store only reacts to changes made
        // after loading.
        originalMaxJobs = maxJobs;
        originallyConfigured = isConfigured;
    }

    @Override
    public void postStore () {
        /* Agent was newly added if this is the configuring transaction, this particular case needs an event to be sent to the LockManager.
        * MaxJobs increase would count as new instances;
        * not the case for updating any other field, ignored or not configured states.
        */
        if (configuredThisTransaction() || maxJobsIncreasedThisTransaction()) {
           // Lowered maxJobs, unconfiguring or other field edits do not notify. Example: original
           // 5 and current 7 notifies; original 5 and current 3 does not.
           LockManagerService.getLockManager().notifyNewResourcesAvailable();
        }
        // The baseline is reset only after the comparison above; resetting it first would hide
        // this transaction's changes.
        originalMaxJobs = maxJobs;
        originallyConfigured = isConfigured;
        
        // Sent after every store; a deleted agent yields a DeletedAgentEvent, otherwise an event
        // keyed by endpoint id.
        sendAgentChangeEvent(isDeleted());
    }
    
    private boolean configuredThisTransaction() {
        return !originallyConfigured && isConfigured;
    }
    
    private boolean maxJobsIncreasedThisTransaction() {
        return maxJobs > originalMaxJobs;
    }
    
    @Override
    public void preStore() {
        if (reloadAgentVariables) {
            // Clears the flag that removePropertyValue may have set.
            reloadAgentVariables = false;
        }
    }
    
    private void sendAgentChangeEvent(boolean isDeleted) {
        try {
            EventService eventService = EventServiceFactory.getInstance().getEventService();
            
            AgentChangeEvent agentChangeEvent;
            
            if (isDeleted) {
                agentChangeEvent = new DeletedAgentEvent(this);
            }
            else {
                agentChangeEvent = new AgentChangeEvent(endpointId);
            }
            
            eventService.sendEvent(agentChangeEvent);
        }
        catch (Exception e) {
            log.error("Error creating and sending the agent change event");
        }
    }
}
