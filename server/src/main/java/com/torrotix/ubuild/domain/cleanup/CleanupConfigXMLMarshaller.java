/*
 * Converts a CleanupConfig to and from a DOM tree rooted at a cleanup-config element. marshal
 * walks every status returned by StatusFactory. For each status that has an entry in the config's
 * status map, it writes a status-2-expiration element holding the status handle and its settings.
 * It then appends the optional base and deactive settings blocks, followed by the misc and build
 * request expirations. unmarshal reverses this by looking up child elements by name. readSettings
 * and writeSettings handle the expiration, min-keep and cleanup-type triple in both directions.
 */
package com.torrotix.ubuild.domain.cleanup;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.persistent.PersistenceException;
import com.torrotix.ubuild.domain.persistent.PersistenceRuntimeException;
import com.torrotix.ubuild.domain.persistent.XMLMarshaller;
import com.torrotix.ubuild.domain.persistent.XMLMarshallerFactory;
import com.torrotix.ubuild.domain.status.Status;
import com.torrotix.ubuild.domain.status.StatusFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CleanupConfigXMLMarshaller extends AbstractXMLMarshaller<CleanupConfig> {

    /**
     * Used only by unmarshal, to log checked exceptions before they are wrapped in a
     * MarshallingException.
     */
    private final static Logger log = Logger.getLogger(CleanupConfigXMLMarshaller.class.getName());
    
    /**
     * These tag names are shared by marshal and unmarshal, so changing one changes the stored
     * format, and unmarshal then no longer finds that element in documents written before the
     * change.
     */
    private final static String CLEANUP_CONFIG = "cleanup-config";
    private final static String BASE_SETTINGS = "base-expiration";
    private final static String DEACTIVE_SETTINGS = "deactive-expiration";
    
    private final static String STATUS_2_EXPIRATION = "status-2-expiration";
    private final static String STATUS = "status";
    private final static String EXPIRATION = "expiration";
    private final static String MIN_KEEP = "min-keep";
    private final static String CLEANUP_TYPE = "cleanup-type";
    private final static String MISC_EXPIRATION = "misc-expiration";
    private final static String REQUEST_EXPIRATION = "request-expiration";

    private final static String HANDLE = "handle";
    /**
     * Shared by all instances and looked up once at class load; it converts the status handles in
     * both directions.
     */
    private static final XMLMarshaller<Handle> handleMarshaller;

    static {
        try {
            handleMarshaller = XMLMarshallerFactory.getInstance().getXMLMarshaller(Handle.class);
        }
        catch(Exception e) {
            // A lookup failure aborts class initialisation, so the marshaller cannot be loaded at
            // all rather than failing later on a call.
            throw new RuntimeException(e.toString(), e);
        }
    }
    
    // ----------------------------------------------------------------
    /**
     * Method for marshalling the in-memory structure to XML
     * @see com.torrotix.ubuild.domain.persistent.XMLMarshaller#marshal(com.torrotix.ubuild.domain.persistent.Persistent, org.w3c.dom.Document)
     */
    @Override
    public Element marshal(CleanupConfig obj, Document doc)
            throws MarshallingException {

        Element result = null;
        
        // cleanup-config element
        result = doc.createElement(CLEANUP_CONFIG);
        
        
        Status[] statusArray;
        try {
            // restoreAll may throw a checked PersistenceException, which marshal does not declare,
            // so it is rethrown unchecked.
            statusArray = StatusFactory.getInstance().restoreAll();
        }
        catch (PersistenceException e) {
            throw new PersistenceRuntimeException(e);
        }

        // status -> build expiration element
        Element handleElement = null;
        // Element order follows the order of the restoreAll array. A status that is in the map but
        // not returned by restoreAll is never written.
        for (int i = 0; i < statusArray.length; i++) {
            
            // A fresh Handle is the map key here, so the lookup only hits if Handle's equals and
            // hashCode match the keys already stored in statusHandle2settings.
            Handle statusHandle = new Handle(statusArray[i]);
            CleanupConfig.StatusSettings settings = obj.statusHandle2settings.get(statusHandle);
            
            // Statuses without settings produce no element, so after a round trip they also have
            // no map entry.
            if (settings != null) {
                Element status2expirationElement = doc.createElement(STATUS_2_EXPIRATION); 
                
                handleElement = handleMarshaller.marshal(statusHandle, doc);
                
                // If the handle marshaller yields null, the element is still written but has no
                // status child, and unmarshal will then skip it.
                if (handleElement != null) {
    
                    // status > handle element
                    Element statusElement = doc.createElement(STATUS);
                    statusElement.appendChild(handleElement);
                    status2expirationElement.appendChild(statusElement);
                }
                
                // Write out settings
                writeSettings(doc, status2expirationElement, obj.statusHandle2settings.get(statusHandle));
                
                // handle expiration
                int expiration = obj.getStatusExpiration(statusArray[i]);
                Element expirationElement = doc.createElement(EXPIRATION); 
                expirationElement.appendChild(doc.createTextNode(String.valueOf(expiration)));
                status2expirationElement.appendChild(expirationElement);
                
                // handle min-keep
                int minKeep = obj.getStatusMinKeep(statusArray[i]);
                Element minKeepElement = doc.createElement(MIN_KEEP); 
                minKeepElement.appendChild(doc.createTextNode(String.valueOf(minKeep)));
                status2expirationElement.appendChild(minKeepElement);
                
                // handle cleanup type
                CleanupConfig.StatusCleanupType cleanupType = obj.getStatusCleanupType(statusArray[i]);
                Element cleanupTypeElement = doc.createElement(CLEANUP_TYPE); 
                // The status must resolve to a non-null cleanup type, because getId is called on
                // it directly.
                cleanupTypeElement.appendChild(doc.createTextNode(String.valueOf(cleanupType.getId())));
                status2expirationElement.appendChild(cleanupTypeElement);
                
                result.appendChild(status2expirationElement);
            }
        }
        
        // marshall the base 
        if (obj.baseSettings != null) {
            Element baseSettingsElement = doc.createElement(BASE_SETTINGS);
            writeSettings(doc, baseSettingsElement, obj.baseSettings);
            result.appendChild(baseSettingsElement);
        }
        
        // marshall the deactive 
        if (obj.deactiveSettings != null) {
            Element deactiveSettingsElement = doc.createElement(DEACTIVE_SETTINGS);
            writeSettings(doc, deactiveSettingsElement, obj.deactiveSettings);
            result.appendChild(deactiveSettingsElement);
        }
        
        // marshall other expirations
        
        // handle miscJobExpires
        int cleanExp = obj.getMiscExpire();
        // Always written, as plain decimal text; for example, an expiry of 30 becomes the text 30.
        Element cleanExpirationElement = doc.createElement(MISC_EXPIRATION); 
        cleanExpirationElement.appendChild(doc.createTextNode(String.valueOf(cleanExp)));
        result.appendChild(cleanExpirationElement);
        
        // handle build request expiration
        int requestExp = obj.getBuildRequestExpire();
        Element requestExpirationElement = doc.createElement(REQUEST_EXPIRATION); 
        requestExpirationElement.appendChild(doc.createTextNode(String.valueOf(requestExp)));
        result.appendChild(requestExpirationElement);
        
        return result;
    }

    // ----------------------------------------------------------------
    /**
     * Method for unmarshalling XML to the in-memory structure
     * @see com.torrotix.ubuild.domain.persistent.XMLMarshaller#unmarshal(org.w3c.dom.Element)
     */
    @Override
    public CleanupConfig unmarshal(Element element)
            throws MarshallingException {
       
        CleanupConfig result = null;
        try {
            // A null element or one with another tag name yields null rather than an exception.
            if ((element != null) && element.getTagName().equals(CLEANUP_CONFIG)) {
                
                result = new CleanupConfig(false);
                
                // unmarshal build expiration element
                Map<Handle, CleanupConfig.StatusSettings> statusHandle2settings = 
                        new HashMap<Handle, CleanupConfig.StatusSettings>();
                
                // One entry per status-2-expiration child of the root. The array may be empty, and
                // then the status map ends up empty.
                Element[] style2strategyElementArray = 
                    DOMUtils.getChildElementArray(element, STATUS_2_EXPIRATION);
        
                for (int i = 0; i < style2strategyElementArray.length; i++) {
                    Element status2expirationElement = style2strategyElementArray[i];
                    Handle statusHandle = null;

                    // get the status handle child
                    Element statusElement = DOMUtils.getFirstChild(status2expirationElement,
                            STATUS);
                    // A missing status or handle child leaves statusHandle null, and the entry is
                    // dropped at the check below.
                    if (statusElement != null) {
                        Element handleElement = DOMUtils.getFirstChild(statusElement,
                                HANDLE);
        
                        if (handleElement != null) {
        
                            Handle handle = handleMarshaller.unmarshal(handleElement);
        
                            statusHandle = handle;
                        }
                    }

                    // get the cleanup settings
                    CleanupConfig.StatusSettings statusSettings = 
                        readSettings(status2expirationElement);
                    
                    if ((statusHandle != null) && (statusSettings != null)) {
                        // Each settings object is pointed back at the config being built, and the
                        // same is done for the base and deactive settings.
                        statusSettings.setOwner(result);
                        statusHandle2settings.put(statusHandle, statusSettings);
                    }
                }
                
                // The map read from XML replaces the config's map wholesale, so nothing the
                // constructor put there survives.
                result.statusHandle2settings = statusHandle2settings;

                // Read base settings
                Element baseSettingsElement = DOMUtils.getFirstChild(element, BASE_SETTINGS); 
                // readSettings returns null only when the element is absent, so a present but
                // empty block still yields settings with default values.
                CleanupConfig.StatusSettings baseSettings = readSettings(baseSettingsElement);
                if (baseSettings != null) {
                    baseSettings.setOwner(result);
                    result.baseSettings = baseSettings;
                }
                
                // Read deactive settings
                Element deactiveSettingsElement = DOMUtils.getFirstChild(element, DEACTIVE_SETTINGS); 
                CleanupConfig.StatusSettings deactiveSettings = readSettings(deactiveSettingsElement);
                if (deactiveSettings != null) {
                    deactiveSettings.setOwner(result);
                    result.deactiveSettings = deactiveSettings;
                }
                
                // handle miscJobExpires element
                Element cleanExpirationElement = DOMUtils
                        .getFirstChild(element, MISC_EXPIRATION);
                if (cleanExpirationElement != null) {
                    // Unlike readSettings, this does not catch NumberFormatException. Text that
                    // Integer.valueOf cannot parse propagates unchecked through the
                    // RuntimeException branch below.
                    result.miscJobExpire = Integer.valueOf(DOMUtils
                            .getChildText(cleanExpirationElement));
                }
                
                // handle buildRequestExpires element
                Element requestExpirationElement = DOMUtils
                        .getFirstChild(element, REQUEST_EXPIRATION);
                if (requestExpirationElement != null) {
                    result.buildRequestExpire = Integer.valueOf(DOMUtils
                            .getChildText(requestExpirationElement));
                }
            }
        }
        catch (RuntimeException e) {
            // Unchecked exceptions are rethrown unchanged, so only checked exceptions are logged
            // and wrapped as MarshallingException.
            throw e;
        }
        catch (Exception e) {
            log.error("Exception while unmarshalling XML: " + e.getMessage(), e);
            throw new MarshallingException(e);
        }
        
        return result;
    }
    
    /**
     * Reads the expiration, min-keep and cleanup-type children into a StatusSettings, or returns
     * null for a null element. A missing child or unparsable text keeps that field's default
     * instead of failing.
     */
    private CleanupConfig.StatusSettings readSettings(Element settingsElement) {
        if (settingsElement == null) {
            return null;
        }

        // The default when expiration is missing or unparsable. For example, text of abc hits the
        // ignored NumberFormatException and leaves Integer.MAX_VALUE.
        Integer expiration = Integer.MAX_VALUE;
        Integer minKeep = null;
        CleanupConfig.StatusCleanupType cleanupType = null;
        
        // status > build expiration > expiration
        Element expirationElement = DOMUtils.getFirstChild(settingsElement,
                EXPIRATION);

        if (expirationElement != null) {
            String expStr = DOMUtils.getChildText(expirationElement);

            try {
                expiration = Integer.valueOf(expStr);
            }
            catch (NumberFormatException nfe) {
                // ignore
            }
        }

        // status > build expiration > min keep
        Element minKeepElement = DOMUtils.getFirstChild(settingsElement,
                MIN_KEEP);
        
        if (minKeepElement != null) {
            String minKeepStr = DOMUtils.getChildText(minKeepElement);

            try {
                minKeep = Integer.valueOf(minKeepStr);
            }
            catch (NumberFormatException nfe) {
                // ignore
            }
        }

        // status > build expiration > cleanup type
        Element cleanupTypeElement = DOMUtils.getFirstChild(settingsElement,
                CLEANUP_TYPE);
        
        if (cleanupTypeElement != null) {
            String cleanupTypeStr = DOMUtils.getChildText(cleanupTypeElement);

            try {
                // The text is parsed as an int id and mapped through
                // CleanupConfig.getCleanupTypeForId. Non-numeric text leaves cleanupType null.
                cleanupType = CleanupConfig.getCleanupTypeForId(Integer.valueOf(cleanupTypeStr));
            }
            catch (NumberFormatException nfe) {
                // ignore
            }
        }

        return new CleanupConfig.StatusSettings(expiration, minKeep, cleanupType);
    }
    
    /**
     * Appends expiration, min-keep and cleanup-type children to the given element, in the order
     * readSettings looks them up. settings must be non-null and must have a non-null cleanup type,
     * since getId is called on it.
     */
    private void writeSettings(Document doc, Element settingsElement, CleanupConfig.StatusSettings settings) {
        // handle expiration
        int expiration = settings.getExpirationDays();
        Element expirationElement = doc.createElement(EXPIRATION); 
        expirationElement.appendChild(doc.createTextNode(String.valueOf(expiration)));
        settingsElement.appendChild(expirationElement);
        
        // handle min-keep
        int minKeep = settings.getProtectMostRecent();
        // The value written as min-keep comes from getProtectMostRecent, and readSettings passes
        // it back as the second constructor argument.
        Element minKeepElement = doc.createElement(MIN_KEEP); 
        minKeepElement.appendChild(doc.createTextNode(String.valueOf(minKeep)));
        settingsElement.appendChild(minKeepElement);
        
        // handle cleanup type
        CleanupConfig.StatusCleanupType cleanupType = settings.getCleanupType();
        Element cleanupTypeElement = doc.createElement(CLEANUP_TYPE); 
        cleanupTypeElement.appendChild(doc.createTextNode(String.valueOf(cleanupType.getId())));
        settingsElement.appendChild(cleanupTypeElement);
    }
}
