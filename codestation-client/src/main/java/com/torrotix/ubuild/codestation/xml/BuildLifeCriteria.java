package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@code <criteria>} choosing a dependency's build life: its id, or else the latest one with
 * the status, stamp and label given.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"buildLifeId", "status", "stamp", "label"})
public class BuildLifeCriteria {
    @XmlElement(name = "build-life-id")
    private Long buildLifeId;
    private String status;
    private String stamp;
    private String label;

    public Long getBuildLifeId() {
        return buildLifeId;
    }

    public void setBuildLifeId(Long buildLifeId) {
        this.buildLifeId = buildLifeId;
    }

    public String getStatus() {
        return status;
    }

    public String getStamp() {
        return stamp;
    }

    public String getLabel() {
        return label;
    }
}
