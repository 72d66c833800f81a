package com.torrotix.ubuild.persistence;

import com.torrotix.persistence.ObjectFieldState;

import java.util.HashMap;

/**
 * This Object contains the original state of a persistent Object's fields.
 */
public class OriginalPersistentFieldState
extends HashMap<Object, ObjectFieldState> {
    /**
     * As a plain HashMap it is not synchronized and accepts null keys.
     */
    private static final long serialVersionUID = 1L;

    public OriginalPersistentFieldState() {

    }
}
