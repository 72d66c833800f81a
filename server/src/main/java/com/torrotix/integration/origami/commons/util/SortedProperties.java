/*
 * Properties table whose keys(), keySet() and entrySet() return sorted, unmodifiable copies built
 * on each call. The order comes from the comparator set with setComparator, or from natural
 * ordering when none is set. store(Writer) writes the same escaped ISO 8859-1 text that the stream
 * form produces.
 */
package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;
import com.torrotix.commons.util.IO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Sorts the keys and values by using a natural ordering or Comparator. 
 */

@BridgeMethodsAdded
public class SortedProperties extends Properties {

    private static final long serialVersionUID = 1L;
    private Comparator<Object> comparator = null;
    
    /**
     * Default constructor
     */
    public SortedProperties() {
    }
    
    /**
     * Constructor
     * @param defaults
     */
    public SortedProperties(Properties defaults) {
        // putAll copies the given entries into this table; it does not keep them as a fallback
        // defaults chain, so later changes to defaults are not seen.
        super.putAll(defaults);
    }
    
    /**
     * Comparator
     * @param comparator
     */
    public void setComparator(Comparator<Object> comparator) {
        // Applies only to later keySet/entrySet calls, because each call builds a new sorted copy.
        this.comparator = comparator;
    }
    
    @Override
    public synchronized Enumeration<Object> keys() {
        return Collections.enumeration(keySet());
    }
    
    @Override
    public Set<Object> keySet() {
        // With a null comparator, TreeSet uses natural ordering, so every key must be comparable
        // to the others.
        Set<Object> keySet = new TreeSet<Object>(comparator);
        keySet.addAll(super.keySet());
        
        return Collections.unmodifiableSet(keySet);
    }
    
    // TODO check whether this violates the Liskov Substitution Principle.
    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        TreeMap<Object, Object> map = new TreeMap<Object, Object>(comparator);
        for (Map.Entry<Object, Object> entry : super.entrySet()) {
            // Keys that the comparator treats as equal collapse into one entry, with the later
            // value winning.
            map.put(entry.getKey(), entry.getValue());
        }
        
        return Collections.unmodifiableSet(map.entrySet());
    }
    
    /**
     * Store writer
     * @param writer
     * @throws IOException
     */
    public void store(Writer writer) throws IOException {
        store(writer, null);
    }
    
    /**
     * Store output stream
     * @param out
     * @throws IOException
     */
    public void store(OutputStream out) throws IOException {
        store(out, null);
    }
    
    @Override
    public void store(Writer writer, String comment) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        super.store(out, comment);
        Reader reader = IO.reader(new ByteArrayInputStream(out.toByteArray()), 
            IO.latin1());
        IO.copy(reader, writer);
    }
    
}
