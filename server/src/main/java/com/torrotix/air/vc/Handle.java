/*
 * An immutable value object naming a stored entity by its class and UUID. The constructor rejects
 * nulls, so equals and hashCode never meet a null field. Two handles are equal only when both the
 * class and the id match, which makes handles usable as map keys.
 */
package com.torrotix.air.vc;

import java.io.Serializable;
import java.util.UUID;

/**
 * Refers to a stored entity by its class and UUID id.
 */
public class Handle implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Class<?> targetClass;
    private final UUID id;

    public Handle(Class<?> targetClass, UUID id) {
        if (targetClass == null || id == null) {
            throw new IllegalArgumentException("A handle needs a class and an id");
        }
        this.targetClass = targetClass;
        this.id = id;
    }

    public Class<?> getTargetClass() {
        return targetClass;
    }

    public UUID getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Handle)) {
            return false;
        }
        Handle that = (Handle) o;
        // Class equality is exact, so handles to a subclass and to its superclass with the same id
        // are not equal.
        return targetClass.equals(that.targetClass) && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode() + 7 * targetClass.hashCode();
    }

    @Override
    public String toString() {
        // Prints the simple class name and the UUID separated by a space, for example
        // "PropSheetGroup " followed by the id.
        return targetClass.getSimpleName() + " " + id;
    }
}
