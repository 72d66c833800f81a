/*
 * Base class for per-class data access objects. The static getDao looks up a Spring bean for the
 * target class, attaches that class's SqlStatements and, when a UnitOfWork is active, its user.
 * executeDelegate dispatches a Delegate to a public method on the concrete DAO by reflection.
 */
package com.torrotix.ubuild.domain.persistent;

import com.torrotix.integration.origami.commons.util.ObjectUtil;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.spring.SpringSupport;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 
 * @param <P> the business object class this Dao handles
 */
public abstract class Dao<P extends Persistent> {

    /**
     * Uses the object's runtime class, so a subclass instance resolves to the DAO registered for
     * that subclass.
     */
    @SuppressWarnings("unchecked")
    protected static <T extends Persistent> Dao<T> getDao(T object) {
        return (Dao<T>)getDao(object.getClass());
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Persistent> Dao<T> getDao(Class<T> targetClass) {
        DaoSql<T> result = null;
            
        try {
            result = (DaoSql<T>)SpringSupport.getInstance()
                    .getBeanFor(targetClass, "dao");
        }
        catch (RuntimeException e) {
            // The lookup failure is rethrown with the target class added to the message.
            throw new RuntimeException("Failed to find DAO for class " 
                    + targetClass + ": " 
                    + e.getMessage(), e);
        }

        // The statements and user are set on the bean on every call, so the returned DAO reflects
        // the current UnitOfWork's user at lookup time.
        SqlStatements statements = SqlStatements.getStatements(targetClass);
        result.setSqlStatements(statements);
        
        if (UnitOfWork.hasCurrent()) {
            result.setUser(UnitOfWork.getCurrent().getUser());
        }
        
        return result;
    }

    /**
     * Stays null when getDao runs outside a UnitOfWork.
     */
    protected UBuildUser user = null;

    protected Dao() {
        super();
    }
    
    public void setUser(UBuildUser user) {
        this.user = user;
    }
    
    public abstract void insert(P persistent) throws PersistenceException;
    
    public abstract void update(P persistent) throws PersistenceException;
    
    public abstract P restore(Long id) 
    throws PersistenceException;
    
    public abstract void delete(P persistent) throws PersistenceException;
    
    public abstract Persistent[] restoreAll() 
    throws PersistenceException;

    public Object executeDelegate(Delegate delegate) 
    throws PersistenceException {
        Object result = null;
        
        Class clazz = this.getClass();
        String methodName = delegate.getMethodName();
        Class[] parameterTypes = delegate.getParameterTypes();
        Object[] arguments = delegate.getArguments();

        try {
            // getMethod finds only public methods, inherited ones included, and needs exact
            // parameter types as given by the delegate.
            Method method = clazz.getMethod(methodName, parameterTypes);
            result = method.invoke(this, arguments);
            return result;
        }
        catch (NoSuchMethodException e) {
            throw new PersistenceException(e);
        }
        catch (IllegalAccessException e) {
            throw new PersistenceException(e);
        }
        catch (InvocationTargetException e) {
            // The target method's own exception is unwrapped, so its message and cause become the
            // PersistenceException's.
            if (e.getCause() != null) {
                throw new PersistenceException(e.getCause().getMessage(), e.getCause());                
            }
            else  {
                throw new PersistenceException(e);
            }
        }
    }
    
    /**
     * Returns the original array itself when component types already match; otherwise copies into
     * a new array of the requested type. For example, a Persistent[] of length 3 becomes a new
     * array of 3 of newType's component type, and System.arraycopy throws ArrayStoreException if
     * any element does not fit that type.
     */
    protected <T, U> T[] cloneArrayAs(U[] original, Class<? extends T[]> newType) {
        Class<?> origComponentType = original.getClass().getComponentType();
        Class<?> newComponentType = newType.getComponentType();
        int newLength = original.length;
        
        if (ObjectUtil.isEqual(origComponentType, newComponentType)) {
            return (T[])original;
        }
        else {
            T[] result = (T[])Array.newInstance(newComponentType, newLength);
            System.arraycopy(original, 0, result, 0, newLength);
            return result;
        }
    }
}
