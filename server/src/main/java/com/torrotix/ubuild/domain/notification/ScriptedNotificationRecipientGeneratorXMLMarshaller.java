package com.torrotix.ubuild.domain.notification;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.persistence.ClassMetaData;
import com.torrotix.persistence.FieldMetaData;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This XML marshaller turns a ScriptedNotificationRecipientGenerator into a script
 * element with a CDATA node containing the script to be run to generate the
 * recipients of a notification.
 *
 */
public class ScriptedNotificationRecipientGeneratorXMLMarshaller
    extends AbstractXMLMarshaller {
	
	private static final String SCRIPT = "script";

	/**
	 * @see com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller#marshal(java.lang.Object, org.w3c.dom.Document)
	 */
	@Override
	public Element marshal(Object o, Document doc) 
		throws MarshallingException {
		Element result = null;

        // Any other object yields null rather than an error.
        if (o instanceof ScriptedNotificationRecipientGenerator) {
            ScriptedNotificationRecipientGenerator snrg = (ScriptedNotificationRecipientGenerator) o;

            // create a new result element
            result = doc.createElement(SCRIPT);
            
            // add a CDATA section to the element
            result.appendChild(doc.createCDATASection(snrg.getScript()));
        }
		
		return result;
	}

	/**
	 * @see com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller#unmarshal(org.w3c.dom.Element)
	 */
	@Override
	public Object unmarshal(Element element) 
		throws MarshallingException {
	    // Built as not new. A null element, or one not named script, still returns a generator,
	    // with no script set.
	    ScriptedNotificationRecipientGenerator result = new ScriptedNotificationRecipientGenerator(false);

		try {
	        // if the script element is the current element
            if (element != null && element.getTagName().equals(SCRIPT)) {
                // get the script from the child node of the element passed in
                String script = DOMUtils.getChildText(element);

                // get the field meta data of the ScriptedNotificationRecipientGenerator class
                ClassMetaData cmd = ClassMetaData.get(result.getClass());
                // The field is set through persistence metadata rather than setScript, which would
                // call setDirty.
                FieldMetaData fmd = cmd.getFieldMetaData(SCRIPT);

                // set the script field of the ScriptedNotificationRecipientGenerator instance
                fmd.injectValue(result, script);
            }
		} catch (Exception e) {
			// Any failure while reading or injecting the script is wrapped as a
			// MarshallingException.
			throw new MarshallingException(e);
		}
		
		return result;
	}

}
