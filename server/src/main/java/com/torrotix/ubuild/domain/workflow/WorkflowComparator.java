/*
 * Sorts originating workflows before all others, then orders by name ignoring case through
 * StringUtil.compareIgnoreCase; for example, an originating "b" sorts ahead of a non-originating
 * "a".
 */
package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.util.StringUtil;

import java.io.Serializable;
import java.util.Comparator;

public class WorkflowComparator 
implements Comparator<Workflow>, Serializable {
    private static final long serialVersionUID = 1L;

    
    public WorkflowComparator() {
        super();
    }
    
    @Override
    public int compare(Workflow w1, Workflow w2) {
        int result = 0;
        if (w1.isOriginating() != w2.isOriginating()) {
            result = w1.isOriginating() ? -1 : 1;
        } else {
            result = StringUtil.compareIgnoreCase(w1.getName(), w2.getName());
        }
        return result;
    }
    
} //WorkflowComparator
