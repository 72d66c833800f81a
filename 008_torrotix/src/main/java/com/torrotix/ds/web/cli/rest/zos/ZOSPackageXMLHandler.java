/*
 * Handles SAX callbacks for a package manifest and builds a set of FileMetadata entries from them.
 * Each container element produces one DIRECTORY entry, and each resource element with a name
 * produces one FILE entry whose path is the container name, File.separator and the resource name.
 * State shared between callbacks lives in fields: the open container's name, deploy type and type,
 * the action set by an enclosing deleted element, and the container and resource entries that
 * property, inputs and input elements write user attributes into. The resource entry takes
 * precedence over the container entry as that target. Nesting order matters: resource paths use
 * the current container name, and only containers that start inside deleted get the DELETE action.
 * getAllMetadata exposes the collected set.
 */
package com.torrotix.ds.web.cli.rest.zos;

import com.ibm.uclab.csrepl.codestation.FileMetadata;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The metadata set is never cleared, so parsing a second document with the same instance adds its
 * entries to those of the first.
 */
public class ZOSPackageXMLHandler extends DefaultHandler{

    public static final String MANIFEST_ELEMNT="manifest";
    public static final String CONTAINER_ELEMENT="container";
    public static final String RESOURCE_ELEMENT="resource";
    public static final String PROPERTY_ELEMENT="property";
    public static final String DELETED_ELEMENT="deleted";
    public static final String INPUTS_ELEMENT="inputs";
    public static final String INPUT_ELEMENT="input";

    public static final String NAME_ATTRIBUTE="name";
    public static final String TYPE_ATTRIBUTE="type";
    public static final String LAST_MODIFIED_ATTRIBUTE="lastModifiedTimestamp";
    /**
     * This SimpleDateFormat pattern is used only when a lastModifiedTimestamp value is not made up
     * entirely of digits.
     */
    public static final String LAST_MODIFIED_DATE_FORMAT="yyyy/MM/dd HH:mm:ss";

    public static final String DEPLOY_TYPE_ATTRIBUTE="deployType";
    public static final String PROPERTY_NAME_ATTRIBUTE="name";
    public static final String PROPERTY_VALUE_ATTRIBUTE="value";

    /**
     * A container gets ADD unless a deleted element is open when it starts, in which case it gets
     * DELETE.
     */
    public static final String DEFAULT_CONTAINER_ACTION = "ADD";
    public static final String DELETE_CONTAINER_ACTION="DELETE";

    public static final String DEFAULT_CONTAINER_TYPE = "PDS";

    /**
     * Appended to the names of deleted containers. Incoming names that already end with it are
     * rejected, so a deleted entry cannot share a name with an added one.
     */
    public static final String DELETE_CONTAINER_PATH_SUFFIX="_DELETE";

    /**
     * User-attribute keys. Whenever this handler creates a new userAttributes object, it stamps it
     * with the version key set to "1".
     */
    public static final String ZOS_CUSTOMER_PROPERTIES_KEY = "zOSCustomerPropertiesKey" ;
    
    public static final String ZOS_RESOURCE_INPUTS_KEY = "zOSResourceInputsKey";
    public static final String ZOS_RESOURCE_INPUTS = "zOSResourceInputs";
    
    public static final String ZOS_FILE_USER_ATTRIBUTES_VERSION_KEY = "zOSFileUserAttributesVersion";
    public static final String ZOS_FILE_USER_ATTRIBUTES_VERSION = "1";

    private String containerName;
    private String containerDeployType = null;
    /**
     * A HashSet, so entries that FileMetadata's equals and hashCode treat as equal are kept once.
     */
    private Set<FileMetadata> metadata = new HashSet<FileMetadata>();
    /**
     * These are the targets for property, inputs and input elements. The resource entry is used
     * when set, otherwise the container entry, and each is cleared when its element ends.
     */
    private FileMetadata currentContainerFileMetaData = null;
    private FileMetadata currentResourceFileMetaData = null;
    /**
     * Holds either null or the DELETE_CONTAINER_ACTION constant itself. It is set when deleted
     * starts and cleared when deleted ends, not when a container ends.
     */
    private String currentContainerAction = null;
    private String currentContainerType = null;
    @Override
    public void startElement(String ns, String localName, String qName, Attributes attrs) throws SAXException {

        // Elements are matched on qName only; ns and localName are ignored. Names not listed here
        // fall through without any effect.
        if(qName.equals(MANIFEST_ELEMNT)) {
            handleManifestStart(attrs);
        } else if(qName.equals(CONTAINER_ELEMENT)) {
            handleContainerStart(attrs);
        } else if(qName.equals(RESOURCE_ELEMENT)) {
            handleResourceStart(attrs);
        } else if(qName.equals(PROPERTY_ELEMENT)) {
            handlePropertyStart(attrs);
        } else if(qName.equals(DELETED_ELEMENT)) {
            handleDeletedStart(attrs);
        } else if (qName.equals(INPUTS_ELEMENT)) {
            handleInputsStart(attrs);
        } else if(qName.equals(INPUT_ELEMENT)) {
            handleInputStart(attrs);
        }
    } 

    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {

        // The end of a deleted element clears the DELETE action, so containers that come after it
        // default to ADD again.
        if(qName.equals(MANIFEST_ELEMNT)) {
            handleManifestEnd();
        } else if(qName.equals(CONTAINER_ELEMENT)) {
            handleContainerEnd();
        } else if(qName.equals(RESOURCE_ELEMENT)) {
            handleResourceEnd();
        } else if(qName.equals(PROPERTY_ELEMENT)) {
            handlePropertyEnd();
        } else if(qName.equals(DELETED_ELEMENT)) {
            handleActionEnd();
        } else if(qName.equals(INPUTS_ELEMENT)) {
            handleInputsEnd();
        } else if(qName.equals(INPUT_ELEMENT)) {
            handleInputEnd();
        }
    }

    private void handleManifestStart(Attributes attrs) {
        // no-op for now
    }

    private void handleManifestEnd() {
        // no-op for now
    }

    private void handleContainerStart(Attributes attrs) throws SAXException {

        for(int i=0;i<attrs.getLength(); i++) {
            String attrName = attrs.getQName(i);
            String attrValue = attrs.getValue(i);

            // The name is checked as soon as it is read: an empty name fails, and so does the
            // literal placeholder, which is reserved for the "." mapping below.
            if(attrName.equals(NAME_ATTRIBUTE)) {
                containerName = attrValue;

                if (StringUtils.isEmpty(containerName)){
                    throw new SAXException("Container name empty.");
                }

                if (StringUtils.equals(containerName, "CURRENT_DIRECTORY_PLACEHOLDER")) {
                    throw new SAXException("Container name CURRENT_DIRECTORY_PLACEHOLDER can not be processed.");
                }

            } else if(attrName.equals(DEPLOY_TYPE_ATTRIBUTE)) {
                containerDeployType = attrValue;
            } else if (attrName.equals(TYPE_ATTRIBUTE)) {
                currentContainerType = attrValue;
            }
        }

        // Example: <container name="." type="directory"> (type matched case-insensitively) is
        // stored under CURRENT_DIRECTORY_PLACEHOLDER. Input that names the placeholder directly
        // was already rejected above, so the mapping stays unambiguous.
        if (StringUtils.equalsIgnoreCase(currentContainerType, "directory") 
                && StringUtils.equals(containerName, ".")) {
            containerName = "CURRENT_DIRECTORY_PLACEHOLDER";
        }

        // Reached when the container element has no name attribute at all; containerName was reset
        // to null when the previous container ended.
        if (containerName == null) {
            throw new SAXException("Container name empty.");
        }
        // Checked before the suffix is added below, so only names taken from the input are
        // rejected here.
        if (containerName.endsWith(DELETE_CONTAINER_PATH_SUFFIX)) {
            throw new SAXException("Directory with surffix " + DELETE_CONTAINER_PATH_SUFFIX + " can not be processed.");
        }

        FileMetadata fileMetadata;

        try {
            // Identity comparison works here because currentContainerAction only ever holds null
            // or this exact constant. Example: container "SRC" inside deleted becomes
            // "SRC_DELETE".
            if (currentContainerAction == DELETE_CONTAINER_ACTION) {
                containerName = containerName + DELETE_CONTAINER_PATH_SUFFIX;
            }

            fileMetadata = new FileMetadata(FileMetadata.Type.DIRECTORY, containerName, 0L);

            if(containerDeployType != null) {
                fileMetadata.setZosDeployType(containerDeployType);
            }

            // When an attribute is absent, action defaults to ADD and container type to PDS. The
            // deploy type is left unset when none was given.
            if(currentContainerAction != null) { 
                fileMetadata.setZosDeployAction(currentContainerAction);
            } else {
                fileMetadata.setZosDeployAction(DEFAULT_CONTAINER_ACTION);
            }
            
            if(currentContainerType != null) { 
                fileMetadata.setZosContainerType(currentContainerType);
            } else {
                fileMetadata.setZosContainerType(DEFAULT_CONTAINER_TYPE);
            }

            currentContainerFileMetaData = fileMetadata;
        }
        catch (Exception e) {
            // Clearing the target on failure keeps later property or input elements from attaching
            // to an entry that was never added.
            currentContainerFileMetaData = null;
            throw new SAXException(String.format("Failed to create FileMetadata for container name '%s", containerName), e);
        }

        // Only reached when construction succeeded, so the set holds only complete container
        // entries.
        metadata.add(fileMetadata);  
    }

    /**
     * Resets container state so the next container starts from defaults and cannot inherit a stale
     * deploy type or type. The deleted action is deliberately kept.
     */
    private void handleContainerEnd() {
        containerName = null;
        containerDeployType = null;
        currentContainerFileMetaData = null;
        currentContainerType = null;
    }

    private void handleDeletedStart(Attributes attrs) throws SAXException {
        currentContainerAction = DELETE_CONTAINER_ACTION;
    }

    private void handleActionEnd() {
        currentContainerAction = null;
    }

    private void handleResourceStart(Attributes attrs) throws SAXException {
        // container name is assumed to be concat with the relative path to this file
        String resourceName = null;
        String lastModifiedString = null;
        String deployType=null;
        String resourceType=null;

        for(int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getQName(i);
            String attrValue = attrs.getValue(i);

            if(attrName.equals(NAME_ATTRIBUTE)) {
                resourceName = attrValue;
            }
            else if(attrName.equals(LAST_MODIFIED_ATTRIBUTE)) {
                lastModifiedString = attrValue;
            }
            else if(attrName.equals(DEPLOY_TYPE_ATTRIBUTE)) {
                deployType = attrValue;
            }
            else if(attrName.equals(TYPE_ATTRIBUTE)) {
                resourceType = attrValue;
            }
        }

        FileMetadata fileMetadata;
        // A resource without a name is skipped silently. currentResourceFileMetaData then stays
        // null, so properties inside it attach to the container instead.
        if(resourceName != null) {
            try {
                // Example: container "SRC" and resource "A" give "SRC/A" where the separator is
                // "/". A deleted container contributes its suffixed name. If no container is open,
                // containerName is null, and the resulting exception is rethrown as a SAXException
                // below.
                String path = containerName.concat(File.separator).concat(resourceName);
                fileMetadata = new FileMetadata(FileMetadata.Type.FILE, path , 0L);

                // Blank timestamps are skipped. A non-blank value that fails conversion raises an
                // exception and aborts the parse through the catch below.
                if ( null != lastModifiedString && lastModifiedString.trim().length() > 0) {
                    Long lastModified = convertDateStringToLong(lastModifiedString);
                    fileMetadata.setLastModified(lastModified);
                }
                if (deployType != null) {
                    fileMetadata.setZosDeployType(deployType);
                } else {
                    // With no deployType of its own, the resource inherits the container's, which
                    // may be null.
                    fileMetadata.setZosDeployType(containerDeployType);
                }
                // Unlike containers, resources get no PDS default; the type is set only when
                // given.
                if ( null != resourceType) {
                    fileMetadata.setZosContainerType(resourceType);
                }
                currentResourceFileMetaData = fileMetadata;
            }
            catch (Exception e) {
                currentResourceFileMetaData = null;
                throw new SAXException(String.format("Failed to create FileMetadata for resource name '%s", resourceName), e);
            }

            metadata.add(fileMetadata);
        } 
    }

    private void handleResourceEnd() {
        currentResourceFileMetaData = null;
    }

    private void handlePropertyStart(Attributes attrs) throws SAXException {
        String propertyName = null;
        String propertyValue = null;

        for(int i=0; i<attrs.getLength(); i++) {
            String attrName = attrs.getQName(i);
            String attrValue = attrs.getValue(i);

            if(attrName.equals(PROPERTY_NAME_ATTRIBUTE)) {
                propertyName = attrValue;
            }
            else if(attrName.equals(PROPERTY_VALUE_ATTRIBUTE)) {
                propertyValue = attrValue;
            }
        }

        // A property without a name is ignored. A missing value becomes "", so the key is still
        // recorded.
        if (propertyName != null ) {
            if ( null == propertyValue ){
                propertyValue = "";
            }
            addCustomerProperty(propertyName, propertyValue);
        }
    }

    private void handlePropertyEnd() {
        // no-op for now
    }


    /** adds a customer property to the FileMetadata instance that the 
     * in-built parse engine creates. The property is inserted into the userAttributes
     * JSON object 
     */
    private void addCustomerProperty(String propertyName, String propertyValue) throws SAXException {
        // A property outside any container or resource has no target and is dropped without error.
        FileMetadata fileMetaDataToAdd = ( null != currentResourceFileMetaData ? currentResourceFileMetaData : currentContainerFileMetaData );
        if ( null != fileMetaDataToAdd) {
            JSONObject userAttributes = fileMetaDataToAdd.getUserAttributes();
            try {
                if ( null == userAttributes ) {
                    userAttributes = new JSONObject();
                    userAttributes.put( ZOS_FILE_USER_ATTRIBUTES_VERSION_KEY, ZOS_FILE_USER_ATTRIBUTES_VERSION);
                }

                JSONObject customerProperties = null;
                if(userAttributes.has(ZOS_CUSTOMER_PROPERTIES_KEY )) {
                    customerProperties = userAttributes.getJSONObject(ZOS_CUSTOMER_PROPERTIES_KEY);
                } else {
                    customerProperties = new JSONObject();
                }
                // Repeated property names on the same entry overwrite each other: name="a"
                // value="1" followed by name="a" value="2" leaves a=2.
                customerProperties.put(propertyName, propertyValue);
                userAttributes.put(ZOS_CUSTOMER_PROPERTIES_KEY, customerProperties);
                // Set back explicitly because userAttributes may be a newly created object that
                // the entry does not hold yet.
                fileMetaDataToAdd.setUserAttributes(userAttributes);
            }
            catch (Exception e) {
                throw new SAXException(String.format("Failed to create FileMetadata for customer property name %s", propertyName), e);
            }
        }
    }

    /**
     * Copies every attribute of an inputs element that has a non-empty name into one
     * resourceInputs object on the current target. Repeated inputs elements merge into it, with
     * later values replacing earlier ones under the same name.
     */
    private void handleInputsStart(Attributes attrs) throws SAXException {
        FileMetadata fileMetaDataToAdd = ( null != currentResourceFileMetaData ? currentResourceFileMetaData : currentContainerFileMetaData );

        if ( null != fileMetaDataToAdd) {
            JSONObject userAttributes = fileMetaDataToAdd.getUserAttributes();
            try {
                if ( null == userAttributes ) {
                    userAttributes = new JSONObject();
                    userAttributes.put( ZOS_FILE_USER_ATTRIBUTES_VERSION_KEY, ZOS_FILE_USER_ATTRIBUTES_VERSION);
                }

                JSONObject resourceInputs = null;
                if(userAttributes.has(ZOS_RESOURCE_INPUTS_KEY )) {
                    resourceInputs = userAttributes.getJSONObject(ZOS_RESOURCE_INPUTS_KEY);
                } else {
                    resourceInputs = new JSONObject();
                }

                for ( int i = 0; i < attrs.getLength(); i++ ) {
                    String attrName = attrs.getQName(i);
                    String attrValue = attrs.getValue(i);
                    if ( null != attrName && attrName.length() > 0 
                            && null != attrValue ) {
                        resourceInputs.put(attrName, attrValue);
                    }
                }

                userAttributes.put(ZOS_RESOURCE_INPUTS_KEY, resourceInputs);
                fileMetaDataToAdd.setUserAttributes(userAttributes);
            }
            catch (Exception e) {
                throw new SAXException(String.format("Failed to create FileMetadata for resource inputs property name"), e);
            }
        }
    }

    private void handleInputsEnd() {
        // no-op for now
    }

    /**
     * Appends one JSON object per input element, built from its attributes, to the array under
     * ZOS_RESOURCE_INPUTS. For example, two input elements give an array of two objects.
     */
    private void handleInputStart(Attributes attrs) throws SAXException {
        FileMetadata fileMetaDataToAdd = ( null != currentResourceFileMetaData ? currentResourceFileMetaData : currentContainerFileMetaData );

        if ( null != fileMetaDataToAdd) {
            // This expects the target to already have user attributes, such as those an enclosing
            // inputs or property element creates. Otherwise the has call below fails, and the
            // failure is reported as a SAXException.
            JSONObject userAttributes = fileMetaDataToAdd.getUserAttributes();
            try {
                JSONArray jsonArrayObjcts = null;
                JSONObject resourceInputs = null;
                if(userAttributes.has(ZOS_RESOURCE_INPUTS_KEY )) {
                    resourceInputs = userAttributes.getJSONObject(ZOS_RESOURCE_INPUTS_KEY);
                    if ( resourceInputs.has( ZOS_RESOURCE_INPUTS ) ) {
                        // Assumes that anything stored under this key is a JSONArray; another type
                        // fails the cast and is reported through the catch.
                        jsonArrayObjcts = (JSONArray) resourceInputs.get( ZOS_RESOURCE_INPUTS );
                    } else {
                        jsonArrayObjcts = new JSONArray();
                    }
                } else {
                    resourceInputs = new JSONObject();
                    jsonArrayObjcts = new JSONArray();
                }

                JSONObject resourceInput = new JSONObject();
                for ( int i = 0; i < attrs.getLength(); i++ ) {
                    String attrName = attrs.getQName(i);
                    String attrValue = attrs.getValue(i);
                    if ( null != attrName && attrName.length() > 0
                            && null != attrValue ) {
                        resourceInput.put(attrName, attrValue);
                    }
                }
                jsonArrayObjcts.put(resourceInput);
                resourceInputs.put ( ZOS_RESOURCE_INPUTS, jsonArrayObjcts );
                userAttributes.put(ZOS_RESOURCE_INPUTS_KEY, resourceInputs);
            }
            catch (Exception e) {
                throw new SAXException(String.format("Failed to create FileMetadata for resource inputs property name"), e);
            }
        }
    }

    private void handleInputEnd() {
        //no-op for now
    }

    /**
     * lastModifiedTimestamp attribute is either a numeric timestamp or a string date like "yyyy/MM/dd HH:mm:ss"
     * 
     * @return timestamp as milliseconds since 1970
     */
    private Long convertDateStringToLong(String dateString) throws ParseException{

        // Returns the value in milliseconds. A failure in either branch propagates to
        // handleResourceStart, which wraps it in a SAXException.
        Long timesetamp = null;

        // isNumeric accepts digits only. Example: "12345" is used as-is, while "-5" or a value
        // with leading spaces goes to date parsing, because the caller trims only for its
        // emptiness check.
        if (StringUtils.isNumeric(dateString)) {
            timesetamp=Long.parseLong(dateString);
        }

        else {
            // A new formatter is created on each call, and it parses in the JVM's default time
            // zone.
            SimpleDateFormat formatter = new SimpleDateFormat(LAST_MODIFIED_DATE_FORMAT);

            Date date = formatter.parse(dateString.trim());
            timesetamp=date.getTime();
        }


        return timesetamp;     
    }

    /**
     * Returns the live set, not a copy, so changes made by the caller show up in the handler's own
     * set.
     */
    public Set<FileMetadata> getAllMetadata() {
        return metadata;
    }

}
