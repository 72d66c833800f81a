/*
 * Converts a group-based generator to and from a groups element with one group-id child per group,
 * holding the id as plain text. Marshalling resolves each stored id to a Group and writes that
 * group's id back out. Unmarshalling copies the ids into a generator flagged as not new, and the
 * id list is fixated after either direction.
 */
package com.torrotix.ubuild.domain.notification;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.security.Group;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marshall and Unmarshal between XML and {@link GroupBasedNotificationRecipientGenerator}
 */
public class GroupBasedNotificationRecipientGeneratorXMLMarshaller extends AbstractXMLMarshaller<GroupBasedNotificationRecipientGenerator> {

    private static final String GROUPS = "groups";
    private static final String GROUP_ID = "group-id";
    
    
    /**
     * @see com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller#marshal(Persistent, Document)
     */
    public Element marshal(GroupBasedNotificationRecipientGenerator generator, Document doc)
            throws MarshallingException {

        Element result = doc.createElement(GROUPS);

        Group[] groups = generator.getGroups();

        for (int g = 0; g < groups.length; g++) {
            Element roleElement = doc.createElement(GROUP_ID);
            roleElement.appendChild(doc.createTextNode(groups[g].getId()));
            result.appendChild(roleElement);
        }

        generator.groupIDList.fixate();

        return result;
    }

    
    /**
     * @see com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    public GroupBasedNotificationRecipientGenerator unmarshal(Element element) throws MarshallingException {
        GroupBasedNotificationRecipientGenerator result = new GroupBasedNotificationRecipientGenerator(false);

        try {
            if ((element != null) && (element.getTagName().equals(GROUPS))) {
                List<String> groupIds =
                        DOMUtils.getChildElementValues(element, GROUP_ID);

                // Ids are added straight to the list, bypassing addGroup, so duplicate ids in the
                // XML are kept and the generator is not marked dirty.
                result.groupIDList.addAll(groupIds);
                
                result.groupIDList.fixate();
            }

            // A null element, or one not named groups, yields a generator with no groups.
            return result;
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }
    }
}
