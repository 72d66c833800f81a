/*
 * Exposes a stored snapshot of an object's field state alongside its current state.
 */
package com.torrotix.ubuild.domain.persistent;

import com.torrotix.persistence.ObjectFieldState;

public interface FieldStateAccessible {
    void storeOriginalState();
    
    ObjectFieldState getOriginalState();
    ObjectFieldState getState();
}
