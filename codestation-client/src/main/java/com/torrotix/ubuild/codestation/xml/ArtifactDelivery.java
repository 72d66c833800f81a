package com.torrotix.ubuild.codestation.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code <delivery>} of the deliverables: the files of one artifact set, taken from a directory
 * by include and exclude patterns and placed under an offset in the set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"artifactSet", "directory", "offset", "include", "exclude"})
public class ArtifactDelivery {
    @XmlElement(name = "artifact-set")
    private String artifactSet;
    private String directory;
    private String offset;
    private List<String> include;
    private List<String> exclude;

    public String getArtifactSet() {
        return artifactSet;
    }

    public String getDirectory() {
        return directory;
    }

    public String getOffset() {
        return offset;
    }

    public List<String> getInclude() {
        if (include == null) {
            include = new ArrayList<String>();
        }
        return include;
    }

    public List<String> getExclude() {
        if (exclude == null) {
            exclude = new ArrayList<String>();
        }
        return exclude;
    }
}
