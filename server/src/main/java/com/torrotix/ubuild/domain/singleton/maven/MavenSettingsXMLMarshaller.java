/*
 * Maps MavenSettings to an empty maven-settings element and back; the class declares no settings
 * of its own, so only the root element is written or read.
 */
package com.torrotix.ubuild.domain.singleton.maven;

import com.torrotix.persistence.ClassMetaData;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MavenSettingsXMLMarshaller
        extends AbstractXMLMarshaller {
    private static final String MAVEN_SETTINGS = "maven-settings";
    private static final String REPO_LIST = "repo-list";
    private static final String IS_USED = "used";

    public MavenSettingsXMLMarshaller() {
    }

    @Override
    public Element marshal(Object o,
            Document doc)
            throws MarshallingException {
        Element result = null;

        // Any other object type yields null.
        if (o instanceof MavenSettings) {
            result = doc.createElement(MAVEN_SETTINGS);
        }
        return result;
    }

    @Override
    public Object unmarshal(Element element)
            throws MarshallingException {
        MavenSettings result = null;
        ClassMetaData.get(MavenSettings.class);
        // A null element yields null; otherwise a fresh MavenSettings with isNew false.
        if (element != null) {
            result = new MavenSettings(false);
        }
        return result;
    }
}
