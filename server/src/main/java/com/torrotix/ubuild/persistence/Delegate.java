package com.torrotix.ubuild.persistence;

import com.torrotix.integration.origami.commons.util.query.QueryResult;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.LifecycleStoreRestore;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Queries
 */
public abstract class Delegate
implements Serializable {
    private static final long serialVersionUID = 3968935533152452280L;

    /**
     * Together these four describe a single method call: the class, its name, its signature and
     * the values to pass.
     */
    public abstract Class<?> getTargetClass();

    public abstract String getMethodName();
    
    public abstract Class<?>[] getParameterTypes();

    public abstract Object[] getArguments();
    
    /**
     * Returns true if the method call does not cause persistent changes.
     * @return True if the call does not cause persistent changes, false otherwise.
     */
    public boolean isReadOnly() {
        return true;
    }
    
    /**
     * Replaces persistent results with the cached instances of <i>uow</i>, caching and restoring
     * those that are not cached yet. Arrays, Lists and QueryResults are handled element by element.
     */
    public Object handleResult(Object value, UnitOfWork uow) {
        // Null passes through. Non-persistent scalars and arrays of non-persistent types are
        // rejected below.
        Object result;
        
        if (value == null) {
            result = null;
        }
        else if (value instanceof Persistent) {
            Persistent target = (Persistent) value;
            
            final Handle handle = Handle.valueOf(target);
            final Persistent cached = uow.getCachedObject(handle);
            
            // A cached instance wins, so the UnitOfWork keeps one instance per handle and the
            // freshly loaded copy is dropped.
            if (cached != null) {
                result = cached;
            }
            else {
                // Cache this result.
                uow.cacheObject(target);
                
                // Set result.
                result = target;
                
                // postRestore runs only on first caching, never for a cache hit.
                if (target instanceof LifecycleStoreRestore) {
                    LifecycleStoreRestore lifecycle = (LifecycleStoreRestore) target;
                    lifecycle.postRestore();
                }
            }
        }
        else if (value.getClass().isArray() && isValuePersistent(value)) {
            Object[] valueArray = (Object[]) value;

            for (int i = 0; i < valueArray.length; i++) {
                Object target = valueArray[i];
                Object handledResult = handleResult(target, uow);

                // The array is updated in place, and only where the cached instance differs from
                // the element.
                if (!identity(handledResult, target)) {
                    valueArray[i] = handledResult;
                }
            }
            result = valueArray;
        }
        else if (List.class.isInstance(value)) {
            // Each non-null element must itself be persistent or a supported container, otherwise
            // the recursion throws. set() is only called on a replacement, so an unmodifiable list
            // fails only when an element needs replacing.
            List<Object> valueList = List.class.cast(value);
            ListIterator<Object> itr = valueList.listIterator();

            while (itr.hasNext()) {
                Object target = itr.next();
                Object handledResult = handleResult(target, uow);

                if (!identity(handledResult, target)) {
                    itr.set(handledResult);
                }
            }
            result = valueList;
        }
        else if (QueryResult.class.isInstance(value)) {
            QueryResult<Object> queryResult = QueryResult.class.cast(value);
            // The QueryResult gets a new list instead of being edited in place.
            List<Object> valueList = new ArrayList<Object>();
            ListIterator<Object> itr = queryResult.getResults().listIterator();
            
            while (itr.hasNext()) {
                Object target = itr.next();
                Object handledResult = handleResult(target, uow);
                
                valueList.add(handledResult);
            }
            queryResult.setResults(valueList);
            
            result = queryResult;
        }
        else {
            throw new IllegalArgumentException(
                "Delegate unable to handle results of type '"
                    + value.getClass().getName()
                    + "'.");
        }

        return result;
    }

    protected boolean isValuePersistent(Object value) {
        return ((value != null) && isTypePersistent(value.getClass()));
    }

    /**
     * Returns true if <i>clazz</i> is a Persistent type or a (possibly nested) array of one.
     */
    protected boolean isTypePersistent(Class<?> clazz) {
        // componentType is null for non-arrays, but it is only used once isArray() holds.
        Class<?> componentType = clazz.getComponentType();
        boolean isPersistent =
            Persistent.class.isAssignableFrom(clazz)
            || (clazz.isArray() && isTypePersistent(componentType));
        
        return isPersistent;
    }
    
    /**
     * Compares two Objects for identity.
     * 
     * @param obj1 The first object in the comparison.
     * @param obj2 The second object in the comparison.
     * @return True if <i>obj1</i> is <i>obj2</i>, false otherwise.
     */
    boolean identity(Object obj1, Object obj2) {
        // Uses reference equality, not equals(), so an equal but distinct cached instance still
        // replaces the element.
        return (obj1 == obj2);
    }
}
