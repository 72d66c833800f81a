package com.torrotix.ubuild.codestation.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The {@code <deliverables>} of a project: the artifact sets its builds publish.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Deliverables {
    private List<ArtifactDelivery> delivery;

    public List<ArtifactDelivery> getDelivery() {
        if (delivery == null) {
            delivery = new ArrayList<ArtifactDelivery>();
        }
        return delivery;
    }
}
