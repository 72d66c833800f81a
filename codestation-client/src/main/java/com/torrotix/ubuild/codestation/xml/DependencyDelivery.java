package com.torrotix.ubuild.codestation.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code <delivery>} of a dependency: one artifact set, the directories it goes to and whether
 * the set's own dependencies come along.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"artifactSet", "directory", "transitive"})
public class DependencyDelivery {
    @XmlElement(name = "artifact-set")
    private String artifactSet;
    private List<String> directory;
    private Boolean transitive;

    public String getArtifactSet() {
        return artifactSet;
    }

    public void setArtifactSet(String artifactSet) {
        this.artifactSet = artifactSet;
    }

    /**
     * The live list, so callers add to it.
     */
    public List<String> getDirectory() {
        if (directory == null) {
            directory = new ArrayList<String>();
        }
        return directory;
    }

    public Boolean isTransitive() {
        return transitive;
    }

    public void setTransitive(Boolean transitive) {
        this.transitive = transitive;
    }
}
