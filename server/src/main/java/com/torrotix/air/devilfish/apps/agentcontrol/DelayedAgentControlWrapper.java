/*
 * Defers shutdown, restart and upgrade of a delegate AgentControl, so the caller returns at once.
 * Each action runs on its own new daemon thread after a fixed sleep, while getVersion goes
 * straight to the delegate. The public constructor uses AGENT_DOWN_DELAY; the package-private one
 * takes any delay in milliseconds.
 */
package com.torrotix.air.devilfish.apps.agentcontrol;

/**
 * A delaying decorator that pauses before invoking the delegate AgentControl
 */
public class DelayedAgentControlWrapper implements AgentControl {

    /**
     * Default wait in milliseconds, five seconds, before each deferred action runs.
     */
    public static final long AGENT_DOWN_DELAY = 5000;
    private final AgentControl delegate;
    private final long delay;
    
    /**
     * Constructor
     * 
     * @param delegate AgentControl delegate
     */
    public DelayedAgentControlWrapper(final AgentControl delegate) {
        this(delegate, AGENT_DOWN_DELAY);
    }
    
    /**
     * Constructor
     * 
     * @param delegate AgentControl delegate
     * @param delay the delay in milliseconds before each action
     */
    DelayedAgentControlWrapper(final AgentControl delegate, final long delay) {
        this.delegate = delegate;
        this.delay = delay;
    }

    /**
     * @see com.torrotix.air.devilfish.apps.agentcontrol.AgentControl#getVersion()
     */
    public String getVersion() {
        return delegate.getVersion();
    }

    /**
     * @see com.torrotix.air.devilfish.apps.agentcontrol.AgentControl#shutdown()
     */
    public void shutdown() {
        Runnable shutdown = new Runnable()  {
            public void run() {
                delegate.shutdown();
            }
        };
        // Returns before delegate.shutdown runs. Any exception from the delegate is raised on the
        // background thread, so this caller never sees it.
        delayRunnableInNewThread(shutdown, "Shutdown Agent");
    }
    
    /**
     * @see com.torrotix.air.devilfish.apps.agentcontrol.AgentControl#restart()
     */
    public void restart() {
        Runnable restart = new Runnable() {
            public void run() {
                delegate.restart();
            }
        };
        // Each call starts a separate thread, so two quick calls both run, in no guaranteed order.
        delayRunnableInNewThread(restart, "Restart Agent");
    }
    
    /**
     * @see com.torrotix.air.devilfish.apps.agentcontrol.AgentControl#upgrade()
     */
    public void upgrade() {
        Runnable upgrade = new Runnable() {
            public void run() {
                delegate.upgrade();
            }
        };
        delayRunnableInNewThread(upgrade, "Upgrade Agent");
    }

    private void delayRunnableInNewThread(
            final Runnable delayedAction, String name) {
        
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // If the sleep is interrupted, the wait is cut short but the action still
                    // runs.
                    Thread.sleep(delay);
                }
                catch (InterruptedException e) {
                    // continue without waiting
                }
                delayedAction.run();
            }
        };
        
        Thread t = new Thread(runnable, name);
        // As a daemon, a pending action does not keep the JVM alive. If the JVM exits before the
        // delay ends, the action never runs.
        t.setDaemon(true);
        t.start();
    }
}
