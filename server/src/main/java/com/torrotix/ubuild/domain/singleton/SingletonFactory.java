/*
 * Base for factories that hand out one stored singleton per class. restore wraps the requested
 * class in a RestoreSingletonDelegate and runs it through the current UnitOfWork; that delegate
 * names restoreSingleton with the class as its single argument. The answer is cast back to the
 * requested type. Listener registration and the stored and deleted notifications are all forwarded
 * to one PersistentFactoryEventSupport that each factory instance creates for itself.
 */
package com.torrotix.ubuild.domain.singleton;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventListener;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSource;
import com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSupport;
import com.torrotix.ubuild.persistence.UnitOfWork;

/**
 * Factory class for creating singleton objects.
 */
public abstract class SingletonFactory extends Factory
implements PersistentFactoryEventSource {

    /*
     * Instance data
     */
    private PersistentFactoryEventSupport eventSupport =
        new PersistentFactoryEventSupport(this);
    
    /**
     * Protected, so factories are created only by subclasses, such as the per-type factories that
     * each keep one static instance.
     */
    protected SingletonFactory() { }
    
    
    /**
     * @param clazz       the class to restore
     * @return the Singleton instance of type clazz
     * @throws PersistenceException for issues encountered restoring the Singleton
     */
    public <T extends Singleton> T restore(Class<T> clazz) throws PersistenceException {
        // The UnitOfWork comes from getCurrent, and the restore runs through it as a delegate
        // rather than through a direct DAO call.
        UnitOfWork uow = UnitOfWork.getCurrent();
        T result = null;
        RestoreSingletonDelegate delegate = new RestoreSingletonDelegate(clazz);
        // clazz.cast throws ClassCastException at this point if the delegate returns another type;
        // a null result passes through as null.
        result = clazz.cast(uow.executeDelegate(delegate));
        return result;
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSource#addPersistentFactoryEventListener(com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventListener)
     */
    @Override
    public void addPersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        // Listeners are held by this factory's own eventSupport, so a listener added here is not
        // registered with any other factory.
        eventSupport.addPersistentFactoryEventListener(listener);
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSource#removePersistentFactoryEventListener(com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventListener)
     */
    @Override
    public void removePersistentFactoryEventListener(PersistentFactoryEventListener listener) {
        eventSupport.removePersistentFactoryEventListener(listener);
    }


    /**
     * @see com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSource#firePersistentDeleted(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void firePersistentDeleted(Persistent persistent) {
        // Firing goes through the same eventSupport, so it reaches only listeners added to this
        // factory.
        eventSupport.firePersistentDeleted(persistent);
    }

    /**
     * @see com.torrotix.ubuild.domain.persistent.events.PersistentFactoryEventSource#firePersistentStored(com.torrotix.ubuild.domain.persistent.Persistent)
     */
    @Override
    public void firePersistentStored(Persistent persistent) {
        eventSupport.firePersistentStored(persistent);
    }

}
