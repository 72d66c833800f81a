package com.torrotix.ubuild.web.util;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.xml.DOMUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class uses a local config file to instantiate and maintain a map of 
 * domain types and list of domain implementations for each.
 * 
 */
public final class DomainUtil {

    private static final Logger log = Logger.getLogger(DomainUtil.class.getName());

    private static DomainUtil singleton;

    /**
     * Lazy load the DomainUtil singleton.
     */
    public synchronized static DomainUtil getInstance() {
        if (singleton == null) {
            singleton = new DomainUtil();
        }

        return singleton;
    }

    /**
     * Physical storage for domain impls and associated details
     */
    private Map<String, List<DomainImpl>> domainMap = new HashMap<String, List<DomainImpl>>();

    /**
     * Constructor - loads config file and populates a map of domain names
     * and related DomainImpls
     */
    private DomainUtil() {
        //Load config file
        String resourceName = "DomainUtil-conf.xml";

        try {
            ClassLoader loader = DomainUtil.class.getClassLoader();
            InputStream resourceStream = loader.getResourceAsStream(resourceName);
            // getResourceAsStream returns null when the file is absent; throwing here routes that
            // case through the common failure handling.
            if (resourceStream == null) {
                throw new NullPointerException(TranslateMessage.translate("ResourceStreamNullError", resourceName));
            }
            Document doc = DOMUtils.loadDocument(resourceStream);
            Element docElement = doc.getDocumentElement();
            Iterator<Element> domainTypes = DOMUtils.getChildElementList(docElement, "domain-type").iterator();
            while (domainTypes.hasNext()) {
                Element domainType = domainTypes.next();
                String domainTypeName = domainType.getAttribute("name");

                List<DomainImpl> domainImplList = new ArrayList<DomainImpl>();
                Iterator<Element> domains = DOMUtils.getChildElementList(domainType, "domain-impl").iterator();
                while (domains.hasNext()) {
                    Element domain = domains.next();
                    String domainName = DOMUtils.getAttribute(domain, "name");
                    String domainDesc = DOMUtils.getFirstChildText(domain, "desc");
                    String domainClass = DOMUtils.getFirstChildText(domain, "class");
                    // task-class is optional; when it is absent the task class stays null instead
                    // of going to Class.forName.
                    String taskClass = DOMUtils.getFirstChildText(domain, "task-class");

                    //Load the implementation class
                    log.debug("Instantiating class: " + domainClass);
                    // Every listed class must be loadable by this class's loader; one bad entry
                    // fails the whole configuration.
                    Class<?> implClass = Class.forName(domainClass);

                    //Initialize a new DomainImpl
                    DomainImpl domainImpl = new DomainImpl();
                    domainImpl.setName(domainName);
                    domainImpl.setDescription(domainDesc);
                    domainImpl.setImplClass(implClass);
                    domainImpl.setTaskClass(taskClass == null ? null : Class.forName(taskClass));

                    //Load Properties
                    Element domainProps = DOMUtils.getFirstChild(domain, "property-list");
                    if (domainProps != null) {
                        Iterator<Element> props = DOMUtils.getChildElementList(domainProps, "property").iterator();
                        while (props.hasNext()) {
                            Element prop = props.next();
                            String propName = DOMUtils.getAttribute(prop, "name").trim();
                            String propValue = DOMUtils.getChildText(prop).trim();
                            log.debug(" * " + propName + " = " + propValue);
                            domainImpl.setProperty(propName, propValue);
                        }
                    }

                    //Add it to the list
                    domainImplList.add(domainImpl);
                }

                // Sorted by DomainImpl's natural ordering; all lookups below scan in this order.
                Collections.sort(domainImplList);
                // If a domain type name appears twice, the later list replaces the earlier one.
                domainMap.put(domainTypeName, domainImplList);
            }
        }
        catch (Exception e) {
            log.fatal("Unable to load domain implementation configuration from: " + resourceName, e);
            throw new IllegalStateException(TranslateMessage.translate("DomainImplementationInfoNotLoadedError"));
        }

    }

    /**
     * Checks if a domain type has been defined
     * 
     * @param domainType the domain type
     * @return true if domain type exists
     */
    public boolean hasDomainType(String domainType) {
        return domainMap.containsKey(domainType);
    }

    /**
     * Gets a complete list of domain type names
     * 
     * @return an array of domain type names
     */
    public String[] getDomainTypeNames() {
        return domainMap.keySet().toArray(new String[0]);
    }

    /**
     * Gets a complete list of domain impls for a domain type name
     * 
     * @param domainType the domain type
     * @return the array of configured DomainImpls  
     */
    public DomainImpl[] getDomainImplsForType(String domainType) {
        // An undefined type yields an empty array, never null. The array is new on each call, but
        // the DomainImpl objects in it are shared.
        DomainImpl[] result = new DomainImpl[0];

        List<DomainImpl> domainImplList = domainMap.get(domainType);
        if (domainImplList != null) {
            result = domainImplList.toArray(new DomainImpl[0]);
        }

        return result;
    }

    /**
     * @param domainType the domain type name
     * @return a list of DomainImpl names
     */
    public List<String> getDomainImpleNamesForDomainType(String domainType) {
        List<String> result = new ArrayList<>();
        // An undefined domain type throws NullPointerException here. The returned list is
        // read-only.
        for (DomainImpl impl : domainMap.get(domainType)) {
            result.add(impl.getName());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Gets a configured domain impl for a given domain type name and implementation 
     * class name
     * 
     * @param domainType the domain type name
     * @param implClassName the implementation class name to look for
     * @return the DomainImpl that matches the domain type and implementation class
     */
    public DomainImpl getDomainImplForTypeAndClass(String domainType, String implClassName) {
        DomainImpl domainImpl = null;

        DomainImpl[] domainImpls = getDomainImplsForType(domainType);
        if (domainImpls != null) {
            for (DomainImpl domainImpl2 : domainImpls) {
                // Exact, case-sensitive match on the fully qualified name; the first match in
                // sorted order wins.
                if (domainImpl2.getImplClass().getName().equals(implClassName)) {
                    domainImpl = domainImpl2;
                    break;
                }
            }
        }

        return domainImpl;
    }

    /**
     * Gets a configured domain impl for a given domain type name and implementation
     * domain name
     * 
     * @param domainType the domain type name
     * @param name the implementation domain name to look for
     * @return the DomainImpl that matches the domain and domain type
     */
    public DomainImpl getDomainImplForTypeAndName(String domainType, String name) {
        DomainImpl domainImpl = null;

        DomainImpl[] domainImpls = getDomainImplsForType(domainType);
        if (domainImpls != null) {
            for (DomainImpl domainImpl2 : domainImpls) {
                // The first impl in sorted order whose name equals the given one exactly wins.
                if (domainImpl2.getName().equals(name)) {
                    domainImpl = domainImpl2;
                    break;
                }
            }
        }

        return domainImpl;
    }

    /**
     * Gets a configured domain impl for a given domain type name and implementation 
     * class name
     * 
     * @param domainType the domain type name
     * @param implClass the implementation class to look for
     * @return the DomainImpl that matches the domain type and implementation class
     */
    public DomainImpl getDomainImplForTypeAndClass(String domainType, Class<?> implClass) {
        // implClass must be non-null.
        return getDomainImplForTypeAndClass(domainType, implClass.getName());
    }

    /**
     * Gets a configured property value for a given domain type name and implementation 
     * class name and property name
     * 
     * @param domainType the domain type name
     * @param implClassName the implementation class name to look in
     * @param propName the property name to get a value for
     * @return the property value as a string
     */
    public String getDomainImplProperty(String domainType, String implClassName, String propName) {
        // Null when no impl matches the type and class.
        String propValue = null;

        DomainImpl domainImpl = getDomainImplForTypeAndClass(domainType, implClassName);
        if (domainImpl != null) {
            propValue = domainImpl.getProperty(propName);
        }

        return propValue;
    }

    /**
     * Gets a configured property value for a given domain type name and implementation 
     * class name and property name
     * 
     * @param domainType the domain type name
     * @param implClass the implementation class to look in
     * @param propName the property name to get a value for
     * @return the property value as a string
     */
    public String getDomainImplProperty(String domainType, Class<?> implClass, String propName) {
        return getDomainImplProperty(domainType, implClass.getName(), propName);
    }
}
