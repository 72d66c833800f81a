package com.torrotix.ubuild.domain.workflow;

import com.torrotix.commons.util.StringUtil;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders workflows so that originating ones come before non-originating ones, and within each
 * group by project name ignoring case; both workflows and their projects must be non-null.
 */
public class WorkflowProjectNameComparator implements Comparator<Workflow>, Serializable {
    
    private static final long serialVersionUID = 1L;

    public WorkflowProjectNameComparator() {
    }
    
    @Override
    public int compare(Workflow w1, Workflow w2) {
        int result = 0;
        
        if (w1.isOriginating() != w2.isOriginating()) {
            // Example: an originating w1 against a non-originating w2 gives -1, so w1 sorts first.
            result = w1.isOriginating() ? -1 : 1;
        }
        else {
            result = StringUtil.compareIgnoreCase(w1.getProject().getName(), w2.getProject().getName());
        }
    
        return result;
    }
}
