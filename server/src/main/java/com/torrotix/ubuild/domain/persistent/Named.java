/*
 * Something with a readable and settable name. It also provides a comparator that orders such
 * objects by getName through GlobalizationComparator.
 */
package com.torrotix.ubuild.domain.persistent;

import com.torrotix.ubuild.domain.util.GlobalizationComparator;

import java.io.Serializable;
import java.util.Comparator;

public interface Named {
    public String getName();
    public void setName(String name);
    
    /**
     * Comparator to compare two Named objects by name.
     */
    static public class NameComparator implements Comparator<Named>, Serializable {
        private static final long serialVersionUID = 1L;
        
        @Override
        public int compare(Named n1, Named n2) {
            // A new GlobalizationComparator is built on every compare. Unlike
            // Persistent.NameComparator, this adds no null check or tie-break of its own.
            GlobalizationComparator comparator = new GlobalizationComparator("getName");
            return comparator.compare(n1, n2);
        }
    }
}
