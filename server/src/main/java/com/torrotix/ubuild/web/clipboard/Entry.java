package com.torrotix.ubuild.web.clipboard;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.Persistent;

import java.io.Serializable;

/**
 * An Object and its details.
 */
class Entry implements Serializable {
    /**
     * Persistent objects are kept as class plus id and reloaded on each read, while other objects
     * are kept by reference. Exactly one of id and object is set.
     */
    private final Class<? extends Serializable> classs;
    private final String  displayName;
    private final Serializable  object;
    private final Long  id;
    
    
    /**
     * Constructor.
     * @param serializable an instance of Object and implements Serializable
     * @param displayName the display name for this Object
     * @throws ClipboardException if anything goes wrong
     */
    Entry(Serializable serializable, String displayName) throws ClipboardException {
        if (serializable == null) {
            throw new ClipboardException(TranslateMessage.translate("NullSerializablePassedException"));
        }
        
        // Only the id is kept, so the object must already be stored for getObject to find it
        // later.
        if (serializable instanceof Persistent) {
            if (((Persistent) serializable).isNew()) {
                throw new ClipboardException(
                        TranslateMessage.translate("PersistentPassedStoringNeededException"));
            }
        }
        classs = serializable.getClass();
        this.displayName = displayName;
        if (serializable instanceof Persistent) {
            id = ((Persistent)serializable).getId();
            object = null;
        }
        else {
            id = null;
            object = serializable;
        }
    }

    /**
     * Get the Object of this Entry.
     * If the Object is a Persistent instance, then essentially have a Handle to it and dereference.
     * @return the Object
     * @throws PersistenceException 
     */
    Serializable getObject() throws PersistenceException {
        // Each call dereferences a new Handle, so a Persistent entry reflects stored state at read
        // time. A lookup failure surfaces as PersistenceException.
        if (id != null) {
            Handle handle = new Handle((Class) classs, id);
            return (Serializable) handle.dereference();
        }
        
        return object;
    }
    
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Entry)) {
            return false;
        }
        
        Entry objEntry = (Entry)obj;
        
        // If the classes do not match, it's over already
        if (!objEntry.classs.equals(classs)) {
            return false;
        }
        
        // If both classes are Persistent instances, then just check IDs
        if (objEntry.id != null && id != null) {
            return objEntry.id.equals(id);
        }
        
        // If this Object is null, they are equal only if the other one is null too
        if (object == null) {
            return objEntry.object == null;
        }
        
        // By here, both Objects are non-null, so use normal equals method
        return this.object.equals(objEntry.object);
    }

    @Override
    public int hashCode() {
        // Non-Persistent entries hash on class alone. For example, id 5 gives 7 * classHash + 15
        // and a null id gives 7 * classHash. This matches equals, because equal entries share a
        // class and id.
        return 7 * classs.hashCode() + 3 * (id == null ? 0 : id.hashCode());
    }

    /**
     * @return the display name of the Object.
     */
    public String getDisplayName() {
        // A null display name falls back to the class simple name.
        return displayName != null ? displayName : classs.getSimpleName();
    }
    
    @Override
    public String toString() {
        return getDisplayName();
    }
}
