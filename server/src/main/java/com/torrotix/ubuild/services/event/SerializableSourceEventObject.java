package com.torrotix.ubuild.services.event;

import java.io.Serializable;
import java.util.EventObject;

/**
 * An EventObject with a serializable source.
 */
public class SerializableSourceEventObject extends EventObject {

    private static final long serialVersionUID = 1L;
    
    /**
     * Kept as Serializable so getSource can return that type without a cast.
     */
    private final Serializable serializable;

    /**
     * @param source The event source object. This may not be null.
     * @throws IllegalArgumentException if source is null.
     */
    public SerializableSourceEventObject(Serializable source) {
        // EventObject throws IllegalArgumentException for a null source.
        super(source);
        this.serializable = source;
    }

    @Override
    public Serializable getSource() {
        return serializable;
    }
    
    
}
