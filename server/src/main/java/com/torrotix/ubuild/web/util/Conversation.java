/*
 * Holds a unit of work plus a map of named attributes, and ties both to the current thread through
 * a static ThreadLocal. The cancel, commit and close calls only set flags. Nothing reaches the
 * unit of work until unbind runs: it empties the thread slot, then applies the flags in the order
 * cancel, commit, close. Closing also removes the conversation from the registry that added it, so
 * a later lookup by its id finds nothing.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A unit of work with attributes that is bound to the current thread and
 *   committed, cancelled or closed when it is unbound.
 */
public class Conversation {
    private static final Logger log = Logger.getLogger(Conversation.class.getName());

    /**
     * Holds one conversation per thread; bind fills the slot and unbind empties it.
     */
    private static ThreadLocal<Conversation> thread2conversation = new ThreadLocal<Conversation>();
    
    /**
     * Returns the conversation bound to this thread, or null when none is bound.
     */
    public static Conversation get() {
        log.trace("Conversation.get()");
        Conversation result = thread2conversation.get(); 
        
        return result;
    }
    
    /**
     * The slot is filled before the unit of work binds to the thread, so get already sees this
     * conversation during bind0; the argument must not be null.
     */
    public static void bind(Conversation conversation) {
        log.trace("Conversation.bind()");
        thread2conversation.set(conversation);
        conversation.bind0();
    }
    
    /**
     * The slot is emptied before unbind0 runs, so the thread is left unbound even if unbind0
     * throws; with nothing bound this does nothing.
     */
    public static void unbind() {
        log.trace("Conversation.unbind()");
        Conversation conversation = get();
        if (conversation != null) {
            thread2conversation.set(null); 
            conversation.unbind0();
        }
    }

    /**
     * Set by the registry when it adds this conversation; while it is null, closing skips the
     * removal step.
     */
    ConversationRegistry registry = null;
    
    private int cid = 0;
    private Map<String, Object> name2value = new HashMap<String, Object>();
    private UnitOfWork uow = null;
    
    private boolean markedForCommit = false;
    private boolean markedForClose = false;
    private boolean markedForCancel = false;
    
    /**
     * Milliseconds since the epoch at the moment of construction.
     */
    private long creationTime = System.currentTimeMillis();

    /**
     * The unit of work is created at once for the given user, and the user must not be null
     * because its name is logged.
     */
    protected Conversation(int cid, UBuildUser user) {
        this.cid = cid;
        uow = UnitOfWork.createAndAudit(user);
        
        log.debug("Creating conversation for " + user.getName());
    }

    protected void setRegistry(ConversationRegistry reg) {
        this.registry = reg;
    }

    public int getCid() {
        return cid;
    }
    
    public UnitOfWork getUow() {
        return uow;
    }
    
    public long getCreationTime() {
        return creationTime;
    }
    
    /**
     * Only sets a flag; the unit of work is cancelled at the next unbind.
     */
    public void cancel() {
        markedForCancel = true;
    }
    
    /**
     * Only sets a flag; the commit happens at the next unbind, after any pending cancel.
     */
    public void commit() {
        markedForCommit = true;
    }
    
    /**
     * Unlike the other two flags, this one is never cleared once set, and ConversationRegistry.get
     * will no longer bind a conversation that carries it.
     */
    public void close() {
        markedForClose = true;
    }
    
    public boolean isMarkedForClose() {
        return markedForClose;
    }
    
    /**
     * Mark the conversation to be committed and closed.
     */
    public void commitAndClose() {
        commit();
        close();
    }
    
    /**
     * Mark the conversation to be cancelled and closed.
     */
    public void cancelAndClose() {
        cancel();
        close();
    }
    
    public Object getAttribute(String name) {
        return name2value.get(name);
    }
    
    public void setAttribute(String name, Object value) {
        log.debug("Setting conversation attribute " + name);
        name2value.put(name, value);
    }

    /**
     * These overloads box primitives, so getAttribute returns an Integer, Long or Boolean for
     * them.
     */
    public void setAttribute(String name, int value) {
        log.debug("Setting conversation attribute " + name);
        name2value.put(name, new Integer(value));
    }

    public void setAttribute(String name, long value) {
        log.debug("Setting conversation attribute " + name);
        name2value.put(name, new Long(value));
    }

    public void setAttribute(String name, boolean value) {
        log.debug("Setting conversation attribute " + name);
        name2value.put(name, new Boolean(value));
    }

    public void removeAttribute(String name) {
        log.debug("Removing conversation attribute " + name);
        name2value.remove(name);
    }
    
    /**
     * Returns a snapshot array that later map changes do not alter.
     */
    public String[] getAttributeNames() {
        return name2value.keySet().toArray(new String[0]);
    }
    
    public void clearAttributes() {
        name2value.clear();
    }
    
    protected void bind0() {
        uow.bindThread();
    }
    
    /**
     * Cancel is applied before commit, so with both flags set the unit of work is cancelled and
     * then committed; each of those two flags is cleared once applied.
     */
    protected void unbind0() {
        try {
            if (markedForCancel) {
                uow.cancel();
                markedForCancel = false;
            }
            if (markedForCommit) {
                uow.commit();
                markedForCommit = false;
            }
            if (markedForClose) {
                log.debug("Closing conversation for " + uow.getUser().getName());
                uow.close();
                // Removal is keyed by cid, so the registry drops this conversation.
                if (registry != null) {
                    registry.removeConversation(this);
                }
            }
        }
        catch (PersistenceException e) {
            // Checked persistence failures are rethrown unchecked, and the finally block still
            // unbinds the unit of work from the thread.
            throw new PersistenceRuntimeException(e);
        }
        finally {
            uow.unbindThread();
        }
    }
}
