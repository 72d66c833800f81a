/*
 * Abstract serializable unit of work: subclasses implement execute and report the outcome through
 * the callback. The step carries scheduling settings, an agent kept as a Handle, and an optional
 * post-process script. abort sets a flag that running code can poll with isAborted, and then calls
 * the abort0 hook for subclass-specific stopping.
 */
package com.torrotix.ubuild.step;

import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.domain.jobtrace.StepTrace;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.script.PostProcessScript;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Step implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Transient, so it is null after deserialization until set again.
     */
    private transient StepTrace stepTrace;
    
    /**
     * The agent is stored as a Handle, so serialization carries only the handle. getAgent
     * dereferences it on every call and returns null when no agent has been set.
     */
    private Handle agentHandle;
    
    private long timeout = 0;
    private int stepSeq = 0;
    
    private boolean ignoreMyFailures = false;
    private boolean parallelExecution = false;
    
    private PostProcessScript postProcessScript;
    
    /**
     * Atomic so an abort from another thread is seen by the executing thread. This class never
     * resets it.
     */
    private AtomicBoolean aborted = new AtomicBoolean(false);
    
    public abstract void execute(StepExecutionCallback callback)
    throws StepExecutionException;
    
    /**
     * The flag is set before abort0, so an override already sees isAborted as true.
     */
    public void abort() {
        aborted.set(true);
        abort0();
    }
    
    protected void abort0() {
        // customized behavior here
    }
    
    public boolean isAborted() {
        return aborted.get();
    }
    
    public void setAgent(Agent argAgent) {
        agentHandle = Handle.valueOf(argAgent);
    }
    
    public Agent getAgent() {
        return (agentHandle == null) ? null : (Agent) agentHandle.dereference();
    }
    
    public void setStepTrace(StepTrace stepTrace) {
        this.stepTrace = stepTrace;
    }
    
    public StepTrace getStepTrace() {
        return stepTrace;
    }

    public long getTimeout() {
        return timeout;
    }
    
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
    
    public int getStepSeq() {
        return stepSeq;
    }
    
    public void setStepSeq(int stepSeq) {
        this.stepSeq = stepSeq;
    }
    
    public boolean isIgnoreMyFailures() {
        return ignoreMyFailures;
    }
    
    public void setIgnoreMyFailures(boolean ignoreMyFailures) {
        this.ignoreMyFailures = ignoreMyFailures;
    }

    public boolean isParallelExecution() {
        return parallelExecution;
    }
    
    public void setParallelExecution(boolean parallelExecution) {
        this.parallelExecution = parallelExecution;
    }

    public void setPostProcessScript(PostProcessScript scr) {
        postProcessScript = scr;
    }

    public PostProcessScript getPostProcessScript() { return postProcessScript; }
}
