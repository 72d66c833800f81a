/*
 * Holds an ordered list of items and tells registered listeners whenever the list is changed in
 * bulk. Each mutating method (clear, replaceAll, addAll) first updates the backing ArrayList and
 * then fires one ListChangeEvent whose source is the model itself, so listeners read the new
 * contents back through get, isEmpty or getItemStrings. Listeners live in a copy-on-write list, so
 * a listener may add or remove listeners while a notification is running.
 */
package com.torrotix.ubuild.codestation.eclipse.plugin.cpcontainer.model;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List model.
 *
 * @param <T> item type
 */
public class ListModel<T> {
    public static class ListChangeEvent<T> extends EventObject {
        private static final long serialVersionUID = 1L;
        
        public ListChangeEvent(ListModel<T> list) {
            super(list);
        }
        
        /* (non-JavaDoc)
         * @see java.util.EventObject#getSource()
         */
        @Override
        public ListModel<T> getSource() {
            // The constructor only accepts a ListModel, so the stored source is one and this
            // unchecked cast holds.
            return (ListModel<T>) super.getSource();
        }
    }
    
    public static interface ListChangeListener<T> extends EventListener {
        void listChanged(ListChangeEvent<T> e);
    }
    
    private final List<T> items;
    private final List<ListChangeListener<T>> listeners;
    
    public ListModel() {
        items = new ArrayList<T>();
        listeners = new CopyOnWriteArrayList<ListChangeListener<T>>();
    }
    
    public void addListChangeListener(ListChangeListener<T> listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }
    
    public void removeListChangeListener(ListChangeListener<T> listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }
    
    public void clear() {
        items.clear();
        fireListChangedEvent();
    }
    
    /**
     * If items is null, addAll throws NullPointerException after the old contents were already
     * cleared, leaving the model empty with no event fired.
     */
    public void replaceAll(List<? extends T> items) {
        this.items.clear();
        this.items.addAll(items);
        fireListChangedEvent();
    }
    
    public void addAll(List<? extends T> items) {
        this.items.addAll(items);
        fireListChangedEvent();
    }
    
    public T get(int index) {
        return items.get(index);
    }
    
    public String[] getItemStrings() {
        // Each item's toString fills the matching slot, so a null item throws
        // NullPointerException; an empty model gives an empty array.
        String[] result = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            result[i] = get(i).toString();
        }
        return result;
    }
    
    public boolean isEmpty() {
        return items.isEmpty();
    }
    
    /**
     * Fires unconditionally, including when clear is called on an already empty list.
     */
    protected void fireListChangedEvent() {
        ListChangeEvent<T> evt = new ListChangeEvent<T>(this);
        for (ListChangeListener<T> l : listeners) {
            l.listChanged(evt);
        }
    }
}
