/*
 * A singleton that loads Proxy objects through the current UnitOfWork. restore fetches one proxy
 * by id, and restoreAll fetches every proxy and returns them as a Proxy array sorted by name.
 */
package com.torrotix.ubuild.domain.proxy;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

public class ProxyFactory extends Factory {

    private static ProxyFactory instance = new ProxyFactory();

    /**
     * Gets the factory singleton.
     */
    public static ProxyFactory getInstance() {
        return instance;
    }

    /**
     * Restore the object with the id specified.
     */
    public Proxy restore(Long id) throws PersistenceException {
        final UnitOfWork scope = UnitOfWork.getCurrent();
        return scope.restore(Proxy.class, id);
    }

    /**
     * Restore all of the proxies in the system.
     */
    public Proxy[] restoreAll() throws PersistenceException {
        final UnitOfWork scope = UnitOfWork.getCurrent();
        Proxy[] result = null;
        Persistent[] temp = scope.restoreAll(Proxy.class);

        // The scope returns Persistent[], which cannot be cast to Proxy[], so the elements are
        // copied into a new Proxy array before sorting.
        result = new Proxy[temp.length];
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());
        return result;
    }
}
