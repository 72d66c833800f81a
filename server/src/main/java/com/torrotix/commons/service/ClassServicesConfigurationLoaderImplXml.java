/*
 * Finds a class's service element by scanning the class elements of all class-services.xml
 * resources on the class path, which are loaded and parsed on the first lookup and then kept. A
 * lookup compares the full names of the class and the service type with the "name" and "type"
 * attributes, and returns the first match in resource order, so an earlier resource wins when two
 * configure the same pair.
 */
package com.torrotix.commons.service;

import com.torrotix.commons.xml.DOMUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the services from every class path resource named <code>class-services.xml</code>:
 * <pre>
 * &lt;class-services&gt;
 *   &lt;class name="the.providing.Class"&gt;
 *     &lt;service type="the.service.Type" class="the.Implementation"/&gt;
 *     &lt;service type="other.Type" class="a.ClassServiceProducer"&gt;...configuration...&lt;/service&gt;
 *   &lt;/class&gt;
 * &lt;/class-services&gt;
 * </pre>
 * The resources are read once, on first use.
 */
public class ClassServicesConfigurationLoaderImplXml implements ClassServicesConfigurationLoader {

    private static final Logger log = Logger.getLogger(ClassServicesConfigurationLoaderImplXml.class);

    public static final String RESOURCE_NAME = "class-services.xml";

    private List<Element> classElements = null;

    public ClassServicesConfigurationLoaderImplXml() {
    }

    @Override
    public synchronized Element getServiceConfiguration(Class<?> klass, Class<?> serviceClass)
    throws Exception {
        // Loading happens under the method's lock, so concurrent first lookups read the resources
        // only once; if loading throws, the field stays null and the next lookup tries again.
        if (classElements == null) {
            classElements = loadClassElements();
        }
        for (Element classElement : classElements) {
            if (klass.getName().equals(classElement.getAttribute("name"))) {
                for (Element service : DOMUtils.getChildElementList(classElement, "service")) {
                    if (serviceClass.getName().equals(service.getAttribute("type"))) {
                        return service;
                    }
                }
            }
        }
        return null;
    }

    private List<Element> loadClassElements()
    throws Exception {
        List<Element> result = new ArrayList<Element>();
        // Resources are found through the thread's context class loader, or through this class's
        // own loader when the thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = getClass().getClassLoader();
        }
        Enumeration<URL> resources = loader.getResources(RESOURCE_NAME);
        while (resources.hasMoreElements()) {
            URL url = resources.nextElement();
            log.debug("Reading class services from " + url);
            Document doc = DOMUtils.loadDocument(url);
            result.addAll(DOMUtils.getChildElementList(doc.getDocumentElement(), "class"));
        }
        return result;
    }
}
