/*
 * References a lockable resource either directly through a stored handle or through a script that
 * names or returns one when asked. Setting a non-null resource clears the script, and setting a
 * non-null script clears the resource, so only one source is active. Each setter marks the object
 * dirty only on a real change. getLockableResource resolves the active source and caches the
 * result in a transient field.
 */
package com.torrotix.ubuild.domain.workflow.template;

import com.torrotix.ubuild.domain.lock.LockableResource;
import com.torrotix.ubuild.domain.lock.LockableResourceFactory;
import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.ScriptEvaluator;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class LockableResourceRef extends AbstractPersistentDependent {
    private static final long serialVersionUID = 1L;
    
    boolean exclusive;
    Handle lockResHandle = null;
    String script;
    
    /**
     * Cached resolution; transient, so after deserialization it is rebuilt from lockResHandle on
     * the next getLockableResource call.
     */
    private transient LockableResource lockRes = null;

    protected LockableResourceRef() {
    }
    
    public LockableResourceRef(LockableResource lockRes) {
        setLockableResource(lockRes);
    }
    
    public LockableResourceRef(String script) {
        setScript(script);
    }
    
    public boolean isExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        if (this.exclusive != exclusive) {
            this.exclusive = exclusive;
            setDirty();
        }
    }
    
    public boolean isScripted() {
        // When this is true, getLockableResource consults the script and ignores the handle.
        return (script != null);
    }
    
    public String getScript() {
        return script;
    }

    public void setLockableResource(LockableResource lockRes) {
        Handle lockResHandle = Handle.valueOf(lockRes);
        
        // Compares handles rather than objects, so passing another instance of the same stored
        // resource changes nothing and does not dirty the object. A null resource leaves any
        // script in place.
        if (!ObjectUtils.equals(this.lockResHandle, lockResHandle)) {
            if (lockRes != null) {
                this.script = null;
            }
            
            this.lockRes = lockRes;
            this.lockResHandle = lockResHandle;
            
            setDirty();
        }
    }
    
    public void setScript(String script) {
        if (!ObjectUtils.equals(this.script, script)) {
            // Setting the script to null keeps the current resource handle.
            if (script != null) {
                lockRes = null;
                lockResHandle = null;
            }
            
            this.script = script;
            
            setDirty();
        }
    }
    
    public LockableResource getLockableResource() {
        if (isScripted()) {
            // The script is evaluated with BeanShell on every call, so its answer can differ
            // between calls.
            Object scriptResult = ScriptEvaluator.evaluate(script, "beanshell");
            if (scriptResult instanceof String) {
                String resName = (String) scriptResult;
                
                // A blank name, like a null result, leaves lockRes as it was, so the last resolved
                // resource is returned.
                if (!StringUtils.isBlank(resName)) {
                    try {
                        // An unknown name creates and stores a resource of that name and commits
                        // the current unit of work, so later lookups find it; for example, a
                        // script returning build-lock where none exists creates it on the first
                        // call only.
                        lockRes = LockableResourceFactory.getInstance().restoreForName(resName);
                        if (lockRes == null) {
                            lockRes = new LockableResource(resName);
                            lockRes.store();
                            UnitOfWork.getCurrent().commit();
                        }
                    }
                    catch (PersistenceException e) {
                        throw new PersistenceRuntimeException(e.getMessage(), e);
                    }
                }
            }
            else if (scriptResult instanceof LockableResource) {
                lockRes = (LockableResource) scriptResult;
            }
            else if (scriptResult != null) {
                // Any other non-null result is rejected, with its class name in the message.
                throw new IllegalStateException(
                        "Lockable Resource Script should return a LockableResource object or the "
                                + "name of one (returned object of type "
                                + (scriptResult == null ? null : scriptResult.getClass().getName()) + ")");
            }
        }
        else {
            // Resolved once from the handle and then served from the cache.
            if (lockRes == null && lockResHandle != null) {
                lockRes = (LockableResource) lockResHandle.dereference();            
            }
        }
        
        return lockRes;
    }
}
