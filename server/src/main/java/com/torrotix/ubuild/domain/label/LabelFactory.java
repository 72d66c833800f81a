/*
 * Singleton entry point for loading Label objects through the current UnitOfWork. It restores by
 * id, by name through a GenericDelegate that names restoreForName(String), or all labels sorted
 * with Persistent.NameComparator.
 */
package com.torrotix.ubuild.domain.label;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.Delegate;
import com.torrotix.ubuild.persistence.GenericDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

/**
 * Factory class to work with Label objects.
 */
public class LabelFactory extends Factory {
    private static LabelFactory instance = new LabelFactory();

    public static LabelFactory getInstance() {
        return instance;
    }

    private LabelFactory() {
        // private constructor
    }

    /**
     * Returns null when no label has the name. The XML importer relies on this to decide to create
     * and store a new label.
     */
    public Label restoreForName(String name) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Label result = null;

        Delegate delegate = new GenericDelegate(Label.class, "restoreForName",
                new Class[] { String.class }, name);
        result = (Label) scope.executeDelegate(delegate);

        return result;
    }

    public Label restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();
        Label result = scope.restore(Label.class, id);

        return result;
    }

    public Label[] restoreAll() throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();
        Label[] result = null;

        Persistent[] temp = uow.restoreAll(Label.class);
        result = new Label[temp.length];
        // arraycopy fills the typed array and throws ArrayStoreException if any restored object is
        // not a Label. The array is then sorted by name before it is returned.
        System.arraycopy(temp, 0, result, 0, temp.length);
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }
}
