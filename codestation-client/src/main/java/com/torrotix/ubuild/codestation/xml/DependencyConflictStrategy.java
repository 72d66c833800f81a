package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * What to do when two dependencies bring different build lives of one project.
 */
@XmlEnum
public enum DependencyConflictStrategy {
    @XmlEnumValue("fail") FAIL,
    @XmlEnumValue("favor-new") FAVOR_NEW,
    @XmlEnumValue("favor-old") FAVOR_OLD
}
