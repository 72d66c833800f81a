/*
 * Indexes a set of permission view objects by their exact runtime class, so one view can be
 * fetched by class; the map is built once and is read-only afterwards.
 */
package com.torrotix.integration.origami.commons.fileutils.filelister;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class PermissionViewMap {
    private final Map<Class<?>, Object> permissionViews;
    
    PermissionViewMap(
            Set<?> views) {
        if (views == null) {
            throw new NullPointerException("permissionViews");
        }
        if (views.contains(null)) {
            throw new IllegalArgumentException("permissionViews contains null");
        }
        Map<Class<?>, Object> map = new HashMap<Class<?>, Object>();
        for (Object view: views) {
            Class<?> viewClass = view.getClass();
            // Lookup is by exact class, so two views of one class would be ambiguous; instances of
            // a subclass count as a different class.
            if (map.containsKey(viewClass)) {
                throw new IllegalArgumentException("multiple instances of the same view");
            }
            map.put(view.getClass(), view);
        }
        this.permissionViews = Collections.unmodifiableMap(map);
    }
    
    @SuppressWarnings("unchecked")
    <T> T get(
            Class<T> viewClass) {
        if (viewClass == null) {
            throw new NullPointerException("viewClass");
        }
        // Gives null when no view of exactly that class was stored; asking by a superclass or
        // interface finds nothing.
        return (T) permissionViews.get(viewClass);
    }
    
    Set<?> all() {
        // Copies the values into a new set on each call.
        return Collections.unmodifiableSet(new HashSet<Object>(permissionViews.values()));
    }
}
