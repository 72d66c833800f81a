/*
 * Collects form validation errors keyed by field name, together with a header message shown above
 * them. Errors go in through addFieldError or add and come out through getFieldError,
 * hasFieldError or iteration. The Collection methods work on the map's values view, so removals
 * through them also drop the matching map entries.
 */
package com.torrotix.ubuild.web.util;

import com.torrotix.air.i18n.TranslateMessage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds at most one error per field. A second error for the same field name replaces the first.
 * Iteration follows HashMap order, not insertion order.
 */
public class FormErrors implements Collection<FieldError> {
    private Map<String, FieldError> field2error = new HashMap<String, FieldError>();
    private String header;
    
    /**
     * The default header is the translated "CorrectErrorsBelowMessage" text.
     */
    public FormErrors() {
        this(TranslateMessage.translate("CorrectErrorsBelowMessage"));
    }
    
    public FormErrors(String header) {
        this.header = header;
    }
    
    public String getHeader() {
        return header;
    }
    
    public void setHeader(String header) {
        this.header = header;
    }
    
    public void addFieldError(String fieldName, String msg) {
        addFieldError(new FieldError(fieldName, msg));
    }
    public void addFieldError(FieldError fieldError) {
        // HashMap also accepts a null field name, and treats it as one more key.
        field2error.put(fieldError.getFieldName(), fieldError);
    }
    
    public FieldError getFieldError(String fieldName) {
        FieldError result = field2error.get(fieldName);
        
        return result;
    }
    
    public boolean hasFieldError(String fieldName) {
        return field2error.containsKey(fieldName);
    }

    public boolean isEmpty() {
        return field2error.isEmpty();
    }

    public Iterator<FieldError> iterator() {
        return field2error.values().iterator();
    }

    public boolean add(FieldError o) {
        // put returns the previous error for that field, compared here by identity. An empty slot
        // (null) or a different error counts as a change; only re-adding the same instance returns
        // false.
        return field2error.put(o.getFieldName(), o) != o;
    }

    public boolean addAll(Collection<? extends FieldError> c) {
        boolean changed = false;
        for (FieldError fieldError : c) {
            // The non-short-circuit |= keeps calling add after changed becomes true, so every
            // element is stored.
            changed |= add(fieldError);
        }
        return changed;
    }

    public void clear() {
        // Clearing the values view empties the map itself, so size becomes 0 and hasFieldError is
        // false for every name.
        field2error.values().clear();
    }

    public boolean contains(Object o) {
        // This matches by FieldError.equals across the stored errors, not by field name; use
        // hasFieldError to look up a name.
        return field2error.values().contains(o);
    }

    public boolean containsAll(Collection<?> c) {
        return field2error.values().containsAll(c);
    }

    /**
     * Removing through the values view also drops that field's map entry, so hasFieldError turns
     * false.
     */
    public boolean remove(Object o) {
        return field2error.values().remove(o);
    }

    public boolean removeAll(Collection<?> c) {
        return field2error.values().removeAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        return field2error.values().retainAll(c);
    }

    public int size() {
        // This equals the number of distinct field names that have an error.
        return field2error.size();
    }

    public Object[] toArray() {
        return field2error.values().toArray();
    }

    public <T> T[] toArray(T[] a) {
        return field2error.values().toArray(a);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        // Produces "field: message" pairs joined by ", ", e.g. "name: required, port: invalid".
        for (FieldError fe : this) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(fe.getFieldName() + ": " + fe.getMessage());
        }
        
        return sb.toString();
    }
}
