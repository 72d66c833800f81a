package com.torrotix.ubuild.domain.singleton;

import com.torrotix.ubuild.domain.persistent.AbstractPersistent;

/**
 * Abstract class to represent persistents that are singletons. That is,
 * there is only ever one instance of them.
 */
public abstract class Singleton extends AbstractPersistent {

    /*
     * Class Data
     */
    private static final long serialVersionUID = 317989802694566438L;


    /**
     * Subclasses call either this constructor or the isNew form. Cleanup always passes false.
     */
    public Singleton() {
        super();
    }


    /**
     * @param isNew whether the object is new
     */
    public Singleton(boolean isNew) {
        super(isNew);
    }


}
