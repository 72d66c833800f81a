/*
 * Converts a Dependency to and from a dependency XML element. marshal writes the stamp and label
 * values, five boolean flags, and a map-list in which each map-element holds an artifact-set
 * handle, its dir entries and a transitive flag. Handle encoding is delegated in both directions
 * to the Handle marshaller obtained from XMLMarshallerFactory. unmarshal reads the same structure
 * back into the Dependency's fields and also parses a config-map text block, which marshal never
 * writes, into oldMap. Flag elements missing from a document leave those fields as the new
 * Dependency set them, except ignore-if-not-found, which is always assigned.
 */
package com.torrotix.ubuild.domain.profile;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.codestation.CodestationCompatibleArtifactSet;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.MarshallingException;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.XMLMarshaller;
import com.torrotix.ubuild.domain.persistent.XMLMarshallerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The constants below are the element tag names that marshal and unmarshal share. Renaming one
 * stops existing documents from being read back into that field.
 */
public class DependencyXMLMarshaller extends AbstractXMLMarshaller<Dependency> {
    /**
     * Serial version id
     */
    private static final long serialVersionUID = 1L;
    
    private static final String DEPENDENCY = "dependency";
    private static final String STAMP_VALUE = "stamp-value";
    private static final String LABEL_VALUE = "label-value";
    /**
     * Only unmarshal reads config-map; marshal never emits it.
     */
    private static final String CONFIG_MAP = "config-map";
    private static final String MAP_LIST = "map-list";
    private static final String MAP_ELEMENT = "map-element";
    private static final String ARTIFACT_SET = "artifact-set";
    private static final String DIR = "dir";
    private static final String TRANSITIVE = "transitive";
    private static final String USE_EXISTING_ON_FAIL = "use-existing-on-fail";
    private static final String ALWAYS_FORCE = "always-force";
    private static final String CASCADE_FORCE = "cascade-force";
    private static final String USE_STAMP_ON_PUSH = "use-stamp-on-push";
    private static final String IGNORE_IF_NOT_FOUND = "ignore-if-not-found";

    
    /**
     * Constructor
     */
    public DependencyXMLMarshaller() {
        super();
    }
    
    /**
     * <p>
     * Create a new "dependency" element.
     * </p>
     * @param dependency
     * @param doc 
     * @return The element.
     */
    @Override
    public Element marshal(Dependency dependency, Document doc) throws MarshallingException {
        
        // initialize
        Element result = null;
        
        // A dependency with no dependent produces no element, and null is returned, so callers of
        // marshal must handle a null result.
        if (dependency.getDependent() != null) {
            // dependency element
            result = doc.createElement(DEPENDENCY);
            
            String[] stampValues = dependency.getStampValues();
            // Stamp and label values are written by the base-class helper. unmarshal reads them
            // back by child element name into arrays.
            appendChildTextArrayElement(result, STAMP_VALUE, stampValues);
            
            String[] labelValues = dependency.getLabelValues();
            appendChildTextArrayElement(result, LABEL_VALUE, labelValues);
            
            Element failElement = doc.createElement(USE_EXISTING_ON_FAIL);
            // Each flag is stored as the text from String.valueOf, either "true" or "false", which
            // Boolean.valueOf parses back in unmarshal.
            failElement.appendChild(doc.createTextNode(String.valueOf(dependency.isUsingExistingOnFail())));
            result.appendChild(failElement);
            
            // always force attribute
            Element forceElement = doc.createElement(ALWAYS_FORCE);
            forceElement.appendChild(doc.createTextNode(String.valueOf(dependency.isAlwaysForce())));
            result.appendChild(forceElement);
            
            // cascade force attribute
            Element cascadeElement = doc.createElement(CASCADE_FORCE);
            cascadeElement.appendChild(doc.createTextNode(String.valueOf(dependency.isCascadeForce())));
            result.appendChild(cascadeElement);

            // stamp on push attribute
            Element useStampOnPushElement = doc.createElement(USE_STAMP_ON_PUSH);
            useStampOnPushElement.appendChild(doc.createTextNode(String.valueOf(dependency.isUsingStampOnPush())));
            result.appendChild(useStampOnPushElement);

            // This flag uses the base-class boolean helper rather than the create-and-append
            // pattern used for the four flags above.
            appendChildBooleanElement(result, IGNORE_IF_NOT_FOUND, dependency.isIgnoreIfNotFound());
            
            Element mapListElement = doc.createElement(MAP_LIST);
            
            CodestationCompatibleArtifactSet[] sets = dependency.getArtifactSets();
            // Writes one map-element per artifact set, in the order getArtifactSets returns them.
            // Each set is cast to Persistent so it can be wrapped in a Handle, and unmarshal keys
            // its config map on that handle.
            for (int i = 0; i < sets.length; i++) {
                CodestationCompatibleArtifactSet set = sets[i];
                Handle setHandle = new Handle((Persistent) set);
                String[] dirs = dependency.getSetDirs(set);
                boolean transitive = dependency.isSetTransitive(set);
                
                Element set2DirElement = doc.createElement(MAP_ELEMENT);
                
                Element setElement = doc.createElement(ARTIFACT_SET);
                
                // The Handle marshaller is looked up for each set. unmarshal expects its output
                // inside artifact-set as a child named handle.
                XMLMarshaller<Handle> handleMarshaller = XMLMarshallerFactory.getInstance().
                        getXMLMarshaller(Handle.class);
                setElement.appendChild(handleMarshaller.marshal(setHandle, doc));
                set2DirElement.appendChild(setElement);
                
                // Each directory mapped to the set becomes its own dir element. A set with no
                // directories yields a map-element containing only artifact-set and transitive.
                for (int j = 0; j < dirs.length; j++) {
                    Element dirElement = doc.createElement(DIR);
                    dirElement.appendChild(doc.createTextNode(dirs[j]));
                    set2DirElement.appendChild(dirElement);
                }
                
                Element transitiveElement = doc.createElement(TRANSITIVE);
                transitiveElement.appendChild(doc.createTextNode(String.valueOf(transitive)));
                set2DirElement.appendChild(transitiveElement);
                
                mapListElement.appendChild(set2DirElement);
            }
            
            result.appendChild(mapListElement);
        }
        
        return result;
    }
    
    /**
     * Restore an object from XML.
     * @param dependencyElement The XML element.
     * @return The object that was created.
     * @throws MarshallingException 
     */
    @Override
    public Dependency unmarshal(Element dependencyElement) throws MarshallingException {
        // initialize
        Dependency result = null;
        
        try {
            // A null element or one with a different tag name yields null rather than an
            // exception.
            if (dependencyElement != null && dependencyElement.getTagName().equals(DEPENDENCY)) {
                // Fields are assigned directly after construction rather than through setters.
                result = new Dependency(false);
                
                List<String> stampValues = DOMUtils.getChildElementValues(dependencyElement, STAMP_VALUE);
                // Each list is copied into an array of exactly its size, preserving document
                // order.
                result.stampValues = stampValues.toArray(new String[stampValues.size()]);
                
                List<String> labelValues = DOMUtils.getChildElementValues(dependencyElement, LABEL_VALUE);
                result.labelValues = labelValues.toArray(new String[labelValues.size()]);
                
                Element failElement = DOMUtils.getFirstChild(dependencyElement, USE_EXISTING_ON_FAIL);
                if (failElement != null) {
                    // Boolean.valueOf gives true only for the text "true", ignoring case. Any
                    // other text, including null, gives false.
                    Boolean usingExistingOnFail = Boolean.valueOf(DOMUtils.getChildText(failElement));
                    
                    result.usingExistingOnFail = usingExistingOnFail;
                }
                
                Element forceElement = DOMUtils.getFirstChild(dependencyElement, ALWAYS_FORCE);
                if (forceElement != null) {
                    Boolean alwaysForce = Boolean.valueOf(DOMUtils.getChildText(forceElement));
                    
                    result.alwaysForce = alwaysForce;
                }
                
                // may not be present in all docs
                Element cascadeElement = DOMUtils.getFirstChild(dependencyElement, CASCADE_FORCE);
                if (cascadeElement != null) {
                    Boolean cascadeForce = Boolean.valueOf(DOMUtils.getChildText(cascadeElement));
                    
                    result.cascadeForce = cascadeForce;
                }
                
                // may not be present in all docs
                Element useStampOnPushElement = DOMUtils.getFirstChild(dependencyElement, USE_STAMP_ON_PUSH);
                if (useStampOnPushElement != null) {
                    Boolean cascadeForce = Boolean.valueOf(DOMUtils.getChildText(useStampOnPushElement));
                    
                    result.usingStampOnPush = cascadeForce;
                }

                // Unlike the four flags above, ignoreIfNotFound is assigned on every call. It
                // becomes false whenever the child text is anything other than "true", ignoring
                // case.
                result.ignoreIfNotFound = Boolean.valueOf(DOMUtils.getFirstChildText(dependencyElement, IGNORE_IF_NOT_FOUND));
                
                Element configMapElement = DOMUtils.getFirstChild(dependencyElement, CONFIG_MAP); 
                if (configMapElement != null) {
                    String configMapText = DOMUtils.getChildText(configMapElement);
                    
                    if (configMapText != null) {
                        // Each line of the text is one entry of the form name --> path. For
                        // example, "libs --> lib/ext" splits into "libs " and " lib/ext", which
                        // trim to the key libs and the value lib/ext.
                        String[] configToDirArray = configMapText.split("\n");
                        
                        Map<String, String> configMap = new HashMap<String, String>();
                        
                        for (int i = 0; i < configToDirArray.length; i++) {
                            String[] configpair = configToDirArray[i].split("-->");
                            
                            // Lines that don't split into exactly two parts, or that have a blank
                            // side after trimming, are skipped. A repeated name keeps the last
                            // path seen.
                            if (configpair.length == 2) {
                                String setName = StringUtils.trimToNull(configpair[0]);
                                String path = StringUtils.trimToNull(configpair[1]);
                                
                                if ((setName != null) && (path != null)) {
                                    configMap.put(setName, path);
                                }
                            }
                        }
                        
                        // oldMap is set only when config-map has text. It is kept separate from
                        // configMap, which is built from map-list below.
                        result.oldMap = configMap;
                    }
                }
                
                Element mapListElement = DOMUtils.getFirstChild(dependencyElement, MAP_LIST);
                
                if (mapListElement != null) {
                    // The map is keyed by set handle, so a later map-element whose handle equals
                    // an earlier one replaces it.
                    Map<Handle, Dependency.ConfigMappingElement> configMap = new HashMap<Handle, Dependency.ConfigMappingElement>();
                    
                    Element[] set2DirArray = DOMUtils.getChildElementArray(mapListElement, MAP_ELEMENT);
                    
                    for (int i = 0; i < set2DirArray.length; ++i) {
                        Element set2Dir = set2DirArray[i];
                        
                        Element setElement = DOMUtils.getFirstChild(set2Dir, ARTIFACT_SET);
                        Element handleElement = DOMUtils.getFirstChild(setElement, "handle");
                        XMLMarshaller<Handle> handleMarshaller = XMLMarshallerFactory.getInstance().
                                getXMLMarshaller(Handle.class);
                        Handle setHandle = handleMarshaller.unmarshal(handleElement);
                        
                        Element[] dirElements = DOMUtils.getChildElementArray(set2Dir, DIR);
                        
                        // Directory texts keep the order of the dir elements, matching the order
                        // in which marshal wrote them.
                        String[] dirs = new String[dirElements.length];
                        for (int j = 0; j < dirElements.length; ++j) {
                            dirs[j] = DOMUtils.getChildText(dirElements[j]);
                        }
                        
                        // transitive defaults to true when the element is absent. When the element
                        // is present, any text other than "true" gives false.
                        boolean transitive = true;
                        Element transitiveElement = DOMUtils.getFirstChild(set2Dir, TRANSITIVE);
                        if (transitiveElement != null) {
                            transitive = Boolean.valueOf(DOMUtils.getChildText(transitiveElement));
                        }
                        
                        configMap.put(setHandle, new Dependency.ConfigMappingElement(setHandle, dirs, transitive));
                    }
                    
                    // When map-list is absent, configMap keeps whatever value the constructor gave
                    // it.
                    result.configMap = configMap;
                }
            }
            
            return result;
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new MarshallingException(ex);
        }
    }
}
