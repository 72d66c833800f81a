package com.torrotix.ubuild.codestation.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The type the {@link ObjectFactory} creates for an artifact filter. No document read or written
 * in the tree carries one, so it binds no element yet.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ArtifactFilter {
}
