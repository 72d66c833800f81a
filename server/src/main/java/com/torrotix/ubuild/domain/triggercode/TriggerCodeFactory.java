/*
 * Singleton entry point for loading TriggerCode objects through whatever UnitOfWork.getCurrent()
 * returns. Loads by id, or of every code, use the unit of work's own restore methods. Lookups by
 * owner or by code are packed into GenericDelegate objects that carry the matching
 * TriggerCodeDaoSql method name, its parameter types and its argument, and the unit of work
 * executes them.
 */
package com.torrotix.ubuild.domain.triggercode;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

public class TriggerCodeFactory
    extends Factory {
    
    /**
     * Created eagerly when the class loads, and getInstance always returns this one object.
     */
    private static TriggerCodeFactory instance = new TriggerCodeFactory();

    /**
     * @return the instance
     */
    public static TriggerCodeFactory getInstance() {
        return instance;
    }

    /**
     * Constructor
     */
    protected TriggerCodeFactory() {
        super();
    }

    public TriggerCode restore(Long id)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(TriggerCode.class, id);
    }
    
    public TriggerCode[] restoreAll() throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        TriggerCode[] result = null;
        
        Persistent[] temp = scope.restoreAll(TriggerCode.class);
        TriggerCode agent = null;
        
        result = new TriggerCode[temp.length];
        // The unit of work returns Persistent[], so each entry is cast into a typed array of the
        // same length.
        for (int i = 0; i < temp.length; i++) {
            agent = (TriggerCode) temp[i];
            result[i] = agent;
        }
        
        return result;
    }
    
    public TriggerCode restoreForOwner(Persistent persistent)
    throws PersistenceException {
        TriggerCode result = null;
        
        // An object with no id has never been stored and so can own no stored code; null is
        // returned without running a query.
        if (persistent.getId() != null) {
            result = restoreForOwner(new Handle(persistent));
        }
        return result;
    }
    
    public TriggerCode restoreForOwner(Handle handle)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        // The method name and parameter types must match TriggerCodeDaoSql.restoreForOwner(Handle)
        // for the delegate to reach it.
        Delegate delegate = new GenericDelegate(
            TriggerCode.class, "restoreForOwner", 
            new Class[] {Handle.class}, handle);
        return (TriggerCode) scope.executeDelegate(delegate);
    }
    
    public TriggerCode restoreForCode(String code)
    throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Delegate delegate = new GenericDelegate(
            TriggerCode.class, "restoreForCode", 
            new Class[] {String.class}, code);
        return (TriggerCode) scope.executeDelegate(delegate);
    }
}
