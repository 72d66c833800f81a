/*
 * A serializable reference to a persistent object, held as its class plus its identity wrapper, so
 * it can be stored, compared and later turned back into the object. Handles convert to and from
 * "Handle:<class>:<id>" text and can be built from persistents singly or in arrays, where a null
 * persistent gives a null handle. Dereferencing goes through the current unit of work. Equality
 * and hashing depend only on the target class and the wrapper.
 */
package com.torrotix.ubuild.domain.persistent;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLSerializableElement;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.io.Serializable;

@XMLSerializableElement(name = "handle", isClassnameAttribute = false)
public class Handle implements Serializable {
    private static final long serialVersionUID = -6494595668963557159L;
    /**
     * doString2Handle matches this prefix case-insensitively.
     */
    private static final String HANDLE_STRING_PREFIX = "Handle:";

    public static String doHandle2String(Handle handle) {
        StringBuilder result = new StringBuilder();
        
        result.append(HANDLE_STRING_PREFIX);
        // Writes the fully qualified class name. When the id is null, the text "null" is appended,
        // and parsing that back fails in Long.parseLong with a NumberFormatException.
        result.append(handle.getTargetClass().getName());
        result.append(":");
        result.append(handle.getId());
        
        return result.toString();
    }
        
    public static Handle doString2Handle(String string) throws ClassNotFoundException {
        if (string == null) {
            throw new NullPointerException("Can not create Handle from null string");
        }
        if (!StringUtil.startsWithIgnoreCase(string, HANDLE_STRING_PREFIX)) {
            throw new IllegalArgumentException("A Handle string must start with " + HANDLE_STRING_PREFIX);
        }
        
        // Splits on the first two colons. In "Handle:com.x.Foo:42", index1 is 6 and index2 is 16,
        // which gives class "com.x.Foo" and id "42".
        int index1 = string.indexOf(':');
        int index2 = string.indexOf(':', index1 + 1);
        String className = string.substring(index1 + 1, index2);
        String idStr = string.substring(index2 + 1);
        
        // Goes through the Class-based constructor, so the named class must load and be a
        // Persistent. Otherwise this throws ClassNotFoundException or IllegalArgumentException.
        return new Handle(className, Long.valueOf(Long.parseLong(idStr)));
    }
    
    /**
     * Keeps positions one for one, and null elements stay null. A null array throws
     * NullPointerException.
     */
    static public Handle[] valueOf(Persistent[] persistents) {
        Handle[] handles = new Handle[persistents.length];
        
        for (int i = 0; i < persistents.length; ++i) {
            handles[i] = Handle.valueOf(persistents[i]);
        }
        
        return handles;
    }
    
    static public Handle valueOf(Persistent p) {
        if (p == null) {
            return null;
        }
        return new Handle(p);
    }
    
    /**
     * Like valueOf(Persistent[]), except each element is a NamedHandle that also carries the
     * persistent's name.
     */
    static public NamedHandle[] namedValueOf(Persistent[] persistents) {
        NamedHandle[] handles = new NamedHandle[persistents.length];
        
        for (int i = 0; i < persistents.length; ++i) {
            handles[i] = NamedHandle.namedValueOf(persistents[i]);
        }
        
        return handles;
    }
    
    static public NamedHandle namedValueOf(Persistent p) {
        if (p == null) {
            return null;
        }
        return new NamedHandle(p);
    }
    
    
    @XMLBasicElement(name = "class")
    private Class targetClass;

    @XMLBasicElement(name = "id", itemStrategy = IdentityWrapper.IdentityWrapperItemMarshallingStrategy.class)
    private IdentityWrapper wrapper;

    /**
     * Leaves both fields null. Until they are set, toString, hashCode, equals, getId and
     * dereference throw NullPointerException.
     */
    public Handle() {
        this.targetClass = null;
        this.wrapper = null;
    }
    
    public Handle(Persistent persistent) {
        if (persistent == null) {
            throw new IllegalArgumentException("Handle can not be created with null Persistent");
        }
        // Stores the persistent's runtime class and its wrapper object rather than an id value, so
        // the id may still be null for an object that has not been saved.
        this.targetClass = persistent.getClass();
        this.wrapper = persistent.getWrapper();
    }
    
    public Handle(Class targetClass, Long id) {
        if (targetClass == null) {
            throw new IllegalArgumentException("Handle can not be created with null targetClass");
        }
        // Only Persistent types are accepted; the String constructor and doString2Handle rely on
        // this check too.
        if (!Persistent.class.isAssignableFrom(targetClass)) {
            throw new IllegalArgumentException("Handle can not be created with targetClass " + targetClass + " since it is not a Persistent.");
        }
        if (id == null) {
            throw new IllegalArgumentException("Handle can not be created with null Id");
        }
        
        this.targetClass = targetClass;
        this.wrapper = new IdentityWrapper(id);
    }
    
    public Handle(String className, Long id) throws ClassNotFoundException {
        this(Class.forName(className), id);
    }
    
    /**
     * A handle with a null id can only be found in the current unit of work's cache, keyed by this
     * handle. Any other handle is restored by class and id. A PersistenceException is rethrown
     * unchecked with its message and cause, and any other exception is wrapped whole.
     */
    public Persistent dereference() {
        Persistent result = null;
        
        try {
            UnitOfWork uow = UnitOfWork.getCurrent();
            if (wrapper.getId() == null) {
                result = uow.getCachedObject(this);
                if (result == null) {
                    throw new PersistenceException("Handles to new objects can not be used outside of the original UOW, until new object is committed");
                }
            }
            else {
                result = uow.restore(targetClass, wrapper.getId());
            }
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e.getMessage(), e.getCause());
        }
        catch (Exception e) {
            throw new PersistenceRuntimeException(e);
        }
        
        return result;
    }
    
    /**
     * Returns null without contacting the unit of work when the id is null. Otherwise it asks the
     * current unit of work for a named handle, wrapping exceptions the same way dereference does.
     */
    public NamedHandle getNamedHandle() {
        NamedHandle result = null;
        if (wrapper.getId() != null) {
            try {
                UnitOfWork uow = UnitOfWork.getCurrent();
                result = uow.restoreNamedHandle(targetClass, wrapper.getId());
            } catch (PersistenceException e) {
                throw new PersistenceRuntimeException(e.getMessage(), e.getCause());
            } catch (Exception e) {
                throw new PersistenceRuntimeException(e);
            }
        }
        return result;
    }
    
    public Class getTargetClass() {
        return targetClass;
    }
    
    public Long getId() {
        return wrapper.getId();
    }

    @Override
    public String toString() {
        // Shows the simple class name and the id, so com.x.Foo with id 42 gives "Foo 42". For a
        // name with no package, lastIndexOf returns -1 and the +1 keeps the whole name.
        String className = targetClass.getName();
        int lastPackage = className.lastIndexOf(".") + 1;
        
        return className.substring(lastPackage) + " " + wrapper.getId();
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal handles hash equally.
        return wrapper.hashCode() + 7 * targetClass.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Requires the exact same runtime class, so a plain Handle never equals a NamedHandle with
        // the same target and id.
        if (o == null || !getClass().equals(o.getClass())) {
            return false;
        }
        
        Handle that = (Handle) o;
        return this.targetClass.equals(that.targetClass) &&
            this.wrapper.equals(that.wrapper);
    }
}
