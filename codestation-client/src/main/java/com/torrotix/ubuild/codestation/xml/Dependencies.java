package com.torrotix.ubuild.codestation.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The {@code <dependencies>} of a project, with the strategy for conflicting versions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Dependencies {
    private List<Dependency> dependency;
    @XmlAttribute(name = "conflict-strategy")
    private DependencyConflictStrategy conflictStrategy;

    /**
     * The live list, so callers add to it.
     */
    public List<Dependency> getDependency() {
        if (dependency == null) {
            dependency = new ArrayList<Dependency>();
        }
        return dependency;
    }

    public DependencyConflictStrategy getConflictStrategy() {
        return conflictStrategy;
    }
}
