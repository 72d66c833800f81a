/*
 * Loads templates through the current UnitOfWork, and is shared as one eagerly created instance.
 * restoreAll returns the templates sorted by name. isTemplateUsed sends a
 * GenericNonPersistentDelegate naming isUsed(Long) with the template id, which matches
 * TemplateDaoSql.isUsed.
 */
package com.torrotix.ubuild.domain.template;

import com.torrotix.ubuild.domain.persistent.Factory;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.persistence.GenericNonPersistentDelegate;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.util.Arrays;

public class TemplateFactory extends Factory {

    private static TemplateFactory instance = new TemplateFactory();


    public static TemplateFactory getInstance() {
        return instance;
    }


    protected TemplateFactory() {
        // Nothing to do.
    }


    public Template restore(Long id) throws PersistenceException {
        UnitOfWork scope = UnitOfWork.getCurrent();

        Template result = scope.restore(Template.class, id);

        return result;
    }


    public Template[] restoreAll() throws PersistenceException {
        UnitOfWork scope  = UnitOfWork.getCurrent();

        Persistent[] temp = scope.restoreAll(Template.class);

        Template[] result = new Template[temp.length];

        System.arraycopy(temp, 0, result, 0, temp.length);
        
        // Callers such as TemplateDaoSql.checkNameConflict and the XML importer receive the
        // templates in name order.
        Arrays.sort(result, new Persistent.NameComparator());

        return result;
    }


    public boolean isTemplateUsed(Template template) throws PersistenceException {
        UnitOfWork uow = UnitOfWork.getCurrent();

        GenericNonPersistentDelegate delegate = new GenericNonPersistentDelegate(
            Template.class,
            "isUsed",
            new Class[] { Long.class }, template.getId());

        // The Boolean is unboxed when it is returned, so a null from the delegate would throw
        // NullPointerException.
        Boolean result = (Boolean) uow.executeDelegate(delegate);

        return result;
    }
}
