package com.torrotix.ubuild.domain.xml;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.InstalledVersion;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.Handle;
import com.torrotix.ubuild.domain.persistent.NamedHandle;
import com.torrotix.ubuild.domain.persistent.Persistent;
import com.torrotix.ubuild.domain.persistent.PersistentDependent;
import com.torrotix.ubuild.domain.xml.upgraders.ScriptGroupRemover;
import com.torrotix.ubuild.exception.Severity;
import com.torrotix.ubuild.persistence.UnitOfWork;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The XMLImporterExporter handles the import and export of objects but delegating
 * XML handling.  It uses subdelegates to do importing and exporting and uses
 * a context object to pass along the current state of the world.
 */
public abstract class XMLImporterExporter {
    /**
     * Delegates are found by name: the delegate for class a.b.Foo must be
     * a.b.FooXMLImporterExporter.
     */
    private static final Logger log = Logger.getLogger(XMLImporterExporter.class);

    /**
     * A null object gets a NullXMLImporterExporter, so null values export as empty named elements;
     * otherwise the object's runtime class decides.
     */
    public static XMLImporterExporter getImporterExporter(Object obj) {
        XMLImporterExporter importerExporter = null;
        if (obj != null) {
            importerExporter = getImporterExporter(obj.getClass());
        }
        else {
            importerExporter = new NullXMLImporterExporter();
        }

        return importerExporter;
    }

    /**
     * Walks superclasses until a delegate exists, e.g. a SubFoo without its own delegate uses
     * FooXMLImporterExporter. Interfaces are not searched. A new delegate instance is created on
     * every call.
     */
    public static XMLImporterExporter getImporterExporter(Class<?> targetClass) {
        XMLImporterExporter importerExporter = null;
        Class<?> currentTargetClass = targetClass;

        try {
            // Repeat until we find an importerExporter or run out of classes
            // from the inheritance list.
            while (currentTargetClass != null && importerExporter == null) {

                // Create the name of the importerExporter class
                String importerExporterClassName = currentTargetClass.getName() + "XMLImporterExporter";

                // Lookup the importer class.  If not found, try the super.
                Class<?> importerExporterClass = classForName(importerExporterClassName);
                if (importerExporterClass != null) {
                    // Needs an accessible no-arg constructor. A class with the right name that
                    // does not extend XMLImporterExporter causes a ClassCastException.
                    importerExporter = (XMLImporterExporter) importerExporterClass.newInstance();
                }
                else {
                    currentTargetClass = currentTargetClass.getSuperclass();
                }
            }
        }
        catch (RuntimeException e) {
            // Runtime exceptions, including that ClassCastException, pass through unchanged; only
            // checked reflection failures are wrapped, and their cause is not kept.
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException("XMLImporterExporter for " + targetClass + " could not be created");
        }

        // Reached when no class in the chain had a delegate.
        if (importerExporter == null) {
            throw new RuntimeException("No XMLImporterExporter found for " + targetClass);
        }

        return importerExporter;
    }

    /**
     * Returns null instead of throwing, so the lookup can move on to the superclass. Errors such
     * as linkage failures are not caught.
     */
    protected static Class<?> classForName(String className) {
        Class<?> classForName = null;
        try {
            classForName = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // Not found; null is returned to the caller.
        }

        return classForName;
    }

    /**
     * Export a class.
     *
     * @param obj The object to be exported.
     * @param name The name used to export the object.
     * @return The exported document.
     * @throws ParserConfigurationException If the document cannot be created.
     */
    public static Document exportXML(Object obj, String name)
    throws ParserConfigurationException {
        // A new document and context for every export, so the exported-object set applies only to
        // this call.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.newDocument();
        XMLExportContext context = new XMLExportContext(doc);
        
        // Create the main export node for the document
        Element exportElement = doc.createElement("export");
        
        // We need a properly formatted date string, so use a simple date formatter
        SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        
        // Set the date attribute using our date formatter
        exportElement.setAttribute("date", df.format(new Date()));

        // Export the current user
        exportElement.setAttribute("user", UnitOfWork.getCurrent().getUser().getName());
        
        // Export the installed version that created this document.
        exportElement.setAttribute("version", InstalledVersion.getInstance().getVersion());
        
        // The root must exist before the object is exported: addToExport, called during that
        // export, appends to getDocumentElement().
        doc.appendChild(exportElement);

        // Fail early if no importer/exporter exists for the object
        getImporterExporter(obj);

        // Export the object as an element
        Element element = exportXML(obj, name, context);
        // Appended only after its export finishes, so objects added through addToExport come
        // before the main object under the export element.
        exportElement.appendChild(element);

        return doc;
    }

    /**
     * Actually call the importer export to export the object.
     * 
     * @param obj The object to be exported.
     * @param name The name used in the exported node.
     * @param context The XML export context.
     * 
     * @return DOM element containing the XML.
     */
    protected static Element exportXML(Object obj, String name, XMLExportContext context) {
        // No isExported check is made here; each call exports the object again, so avoiding
        // duplicates is up to the caller and the context.
        XMLImporterExporter exporter = getImporterExporter(obj);
        return exporter.doExport(obj, name, context);
    }

    /**
     * @param doc The document to read.
     * @return The import context containing all imported items.
     * 
     * @throws DOMException
     * @throws ParserConfigurationException
     * @throws ClassNotFoundException
     */
    public static XMLImportContext importXML(Document doc)
    throws DOMException, ParserConfigurationException, ClassNotFoundException {
        // Handle and property sheet mappings start empty for each document and are not shared
        // between imports.
        XMLImportContext context = new XMLImportContext();

        // Get the main export node.
        Element exportElement = doc.getDocumentElement();
        
        // Log when the document was exported
        String date = exportElement.getAttribute("date");
        
        // Log who exported it.
        String user = exportElement.getAttribute("user");
        
        // Log what version exported it.
        String version = exportElement.getAttribute("version");
        
        // The header is only logged. A missing attribute logs as empty, and the version plays no
        // part in choosing a delegate.
        log.info("Importing content by " + user + " exported on " + date + " using version " + version);
        
        // Upgraders run in list order, rewriting the document in place before any element is
        // imported; an upgrader that depends on another's output must come after it.
        List<XMLImporterExporterDocumentUpgrader> upgraders = new ArrayList<>();
        Collections.addAll(upgraders, new ScriptGroupRemover());

        // Apply all of the upgraders to the document
        for (XMLImporterExporterDocumentUpgrader upgrader : upgraders) {
            // Outside the try below, so an upgrader failure is thrown to the caller rather than
            // recorded in the context.
            upgrader.upgradeDocument(doc);
        }

        // The first failure ends the loop. Objects imported before it stay in the context, and the
        // error becomes an ERROR result instead of being thrown, so callers must check
        // getResultException.
        try {

            // List the children of the export node
            NodeList exportList = exportElement.getChildNodes();
            // Elements are imported in document order. Objects added through addToExport precede
            // the main object, so mappings they record exist when it is imported.
            for (int i = 0; i < exportList.getLength(); i++) {

                // Ignore non-element nodes (text, etc.)
                if (exportList.item(i) instanceof Element) {
                    Element element = (Element) exportList.item(i);

                    // Import the object and add it to the context
                    context.addImportedObject(importXML(element, context));
                }
            }
        }
        catch (RuntimeException e) {
            log.error(e.getMessage(), e);
            context.addProcessResult(getCauseMessage(e), Severity.ERROR, e);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            context.addProcessResult(getCauseMessage(e), Severity.ERROR, e);
        }

        return context;
    }
    
    /**
     * Gets the cause message. The message of the deepest cause in the chain is used.
     * If a NullPointerException is found in the cause chain, then "NullPointerException" is used.
     * 
     * @param t The throwable
     * 
     * @return The cause message
     */
    private static String getCauseMessage(Throwable t) {
        // The deepest cause's message wins, e.g. "a" caused by "b" caused by "c" gives "c", and
        // that message may be null. A NullPointerException anywhere below the top gives
        // "NullPointerException"; one at the top keeps its own message.
        String message = t.getMessage();
        
        while (t.getCause() != null) {
            t = t.getCause();
            
            if (t instanceof NullPointerException) {
                message = "NullPointerException";
                break;
            }
            else {
                message = t.getMessage();
            }   
        }
        
        return message;
    }

    /**
     * Actually call the importer export to import the object.
     *
     * @param element The element to be imported.
     * @param context The XML import context.  This contains the mapping of
     * old ids to the new persistent objects.
     *
     * @return The new object constructed from the element.
     * @throws ClassNotFoundException
     */
    protected static Object importXML(Element element, XMLImportContext context)
    throws ClassNotFoundException {
        // Names the exported object's class, not its delegate. A missing attribute reads as empty,
        // fails Class.forName and takes the fallback path.
        String className = element.getAttribute("class");
        XMLImporterExporter importer = null;
        try {
            // Resolution goes through getImporterExporter, so superclass delegates apply; its
            // RuntimeException when none is found is not caught here.
            Class<?> clazz = Class.forName(className);
            importer = getImporterExporter(clazz);
        }
        catch (ClassNotFoundException e) {
            // When the named class cannot be loaded, a delegate named after it can still import
            // the element. Any failure here, including a delegate class that is not found, leaves
            // importer null.
            try {
                String importerExporterClassName = className + "XMLImporterExporter";
                Class<?> importerClass = classForName(importerExporterClassName);
                importer = (XMLImporterExporter) importerClass.newInstance();
            }
            catch (Exception e2) {
            }

            if (importer == null) {
                String s = "Class Not Found: '" + className + "' in element: '" + element.getNodeName() + "'";
                log.error(s + ": " + e.getMessage());
                // importXML(Document) catches this and records it as an ERROR result.
                throw new ClassNotFoundException(s);
            }
        }

        return importer.doImport(element, context);
    }

    /**
     * Create an element with embedded text.
     *
     * @param doc The document.
     * @param name The name of the element.
     * @param value The embedded text.
     * @return The new element.
     */
    protected static Element createTextElement(Document doc, String name, String value) {
        Element element = doc.createElement(name);
        if (value != null) {
            // Values containing '<' go into a CDATA section; others become a plain text node. A
            // null value leaves the element empty.
            if (value.indexOf("<") >= 0) {
                element.appendChild(doc.createCDATASection(value));
            }
            else {
                element.appendChild(doc.createTextNode(value));
            }
        }
        return element;
    }
    
    /**
     * Create an element for a persistent object.  The class, id and version
     * of the persistent object are set.
     *
     * @param persistent The persistent object represented by the element.
     * @param context The context used to store the elements.
     * @param name The name of the element.
     * @param version The version of the class representing the persistent.
     * @return The new element.
     */
    protected Element createPersistentElement(Persistent persistent,
    XMLExportContext context, String name, int version) {
        Document doc = context.getDocument();
        Element element = doc.createElement(name);
        // The runtime class is written, so a subclass is recorded under its own name and import
        // resolves its delegate from it.
        element.setAttribute("class", persistent.getClass().getName());
        // A null id is written as "null", which getPersistentId cannot parse.
        element.setAttribute("id", String.valueOf(persistent.getId()));
        // The delegate's format version, read back by getPersistentVersion.
        element.setAttribute("version", String.valueOf(version));
        return element;
    }

    /**
     * Create an element for a persistent dependent.  The class and version
     * of the dependent object are set.
     *
     * @param dependent The dependent object represented by the element.
     * @param context The context used to store the elements.
     * @param name The name of the element.
     * @param version The version of the class representing the dependent.
     * @return The new element.
     */
    protected Element createPersistentDependentElement(PersistentDependent dependent,
    XMLExportContext context, String name, int version) {
        Document doc = context.getDocument();
        Element element = doc.createElement(name);
        // Unlike createPersistentElement, no id is written.
        element.setAttribute("class", dependent.getClass().getName());
        element.setAttribute("version", String.valueOf(version));
        return element;
    }

    /**
     * Create an element and add version information.
     *
     * @param obj The object being represented.
     * @param context The context used to store the elements.
     * @param name The name of the element.
     * @param version The version of the class representing the object.
     * @return The new element.
     */
    protected Element createClassElement(Object obj,
    XMLExportContext context, String name, int version) {
        Document doc = context.getDocument();
        Element element = doc.createElement(name);
        element.setAttribute("class", obj.getClass().getName());
        element.setAttribute("version", String.valueOf(version));
        return element;
    }

    /**
     * Create an array element that contains other elements.
     *
     * @param array Array of objects to be exported.
     * @param context The context used to store the elements.
     * @param arrayName The name of the array node.
     * @param itemName The name of each item in the array node.
     * @return The new array element.
     */
    protected Element createArrayElement(Object[] array,
    XMLExportContext context, String arrayName, String itemName) {
        // A null array throws. Null entries export as empty elements through
        // NullXMLImporterExporter.
        return createArrayElement(Arrays.asList(array),
            context, arrayName, itemName);
    }

    /**
     * Create an array element that contains other elements.
     *
     * @param list List of objects to be exported.
     * @param context The context used to store the elements.
     * @param arrayName The name of the array node.
     * @param itemName The name of each item in the array node.
     * @return The new array element.
     */
    protected Element createArrayElement(List<?> list,
    XMLExportContext context, String arrayName, String itemName) {
        Document doc = context.getDocument();
        Element element = doc.createElement(arrayName);
        for (Object object : list) {
            // Each item is exported inline even if it was exported elsewhere. It is marked only
            // afterwards, so a later addToExport skips it, but isExported during its own export is
            // still false.
            element.appendChild(exportXML(object, itemName, context));
            context.markAsExported(object);
        }
        return element;
    }
    
    /**
     * Create an array element that contains just text elements.
     *
     * @param array Array of objects to be exported.
     * @param context The context used to store the elements.
     * @param arrayName The name of the array node.
     * @param itemName The name of each item in the array node.
     * @return The new array element.
     */
    protected Element createTextArrayElement(String[] array,
    XMLExportContext context, String arrayName, String itemName) {
        // A null array throws; null strings become empty elements.
        return createTextArrayElement(Arrays.asList(array),
            context, arrayName, itemName);
    }

    /**
     * Create an array element that contains just text elements.
     *
     * @param list List of objects to be exported.
     * @param context The context used to store the elements.
     * @param arrayName The name of the array node.
     * @param itemName The name of each item in the array node.
     * @return The new array element.
     */
    protected Element createTextArrayElement(List<String> list,
    XMLExportContext context, String arrayName, String itemName) {
        Document doc = context.getDocument();
        Element element = doc.createElement(arrayName);
        for (String string : list) {
            element.appendChild(createTextElement(
                context, itemName, string));
        }
        return element;
    }

    /**
     * Append a child element containing the text value to the parent
     * element.  A null value gives an empty element.
     *
     * @param parent The parent element.
     * @param context The context used to store the elements.
     * @param name The name of the element to be created.
     * @param value The value to be stored in the element.
     */
    protected void appendChildTextElement(Element parent, XMLExportContext context,
    String name, String value) {
        Element element = createTextElement(context, name, value);
        // createTextElement never returns null, so the element is always appended.
        if (element != null) {
            parent.appendChild(element);
        }
    }

    /**
     * Create a child element containing the text value.  A null value
     * gives an empty element.
     *
     * @param context The context used to store the elements.
     * @param name The name of the element to be created.
     * @param value The value to be stored in the element.
     */
    protected Element createTextElement(XMLExportContext context,
    String name, String value) {
        Document doc = context.getDocument();
        return createTextElement(doc, name, value);
    }

    /**
     * Create a child element containing the text value of a boolean.
     *
     * @param context The context used to store the elements.
     * @param name The name of the element to be created.
     * @param value The value to be stored in the element.
     */
    protected Element createTextElement(XMLExportContext context,
    String name, boolean value) {
        return createTextElement(context, name, String.valueOf(value));
    }

    /**
     * Create a child element containing the text value of a long.
     *
     * @param context The context used to store the elements.
     * @param name The name of the element to be created.
     * @param value The value to be stored in the element.
     */
    protected Element createTextElement(XMLExportContext context,
    String name, long value) {
        return createTextElement(context, name, String.valueOf(value));
    }

    /**
     * Append a child element containing the encrypted text value to the
     * parent element.
     *
     * @param parent The parent element.
     * @param context The context used to store the elements.
     * @param name The name of the element to be created.
     * @param value The value to be stored in the element.
     *
     * @throws Exception
     */
    protected void appendSecureChildTextElement(Element parent,
    XMLExportContext context, String name, String value)
    throws Exception {
        Element element = createSecureTextElement(context, name, value);
        if (element != null) {
            parent.appendChild(element);
        }
    }

    /**
     * Create a child element containing the text value.  The value is
     * encrypted.
     *
     * @param context The context used to store the elements.
     * @param name The name of the element to be created.
     * @param value The value to be stored in the element.
     *
     * @throws Exception
     */
    protected Element createSecureTextElement(XMLExportContext context,
    String name, String value)
    throws Exception {
        // The value is encrypted before it becomes text; readSecureText reverses this on import.
        String secureValue = CryptStringUtil.encrypt(value);
        return createTextElement(context, name, secureValue);
    }

    /**
     * Given a persistent, create a handle element containing the
     * handle's content.
     *
     * @param context The context used to store the elements.
     * @param name The name of the element to be created.
     * @param persistent The persistent object represented by the handle.
     * @return The element created or an empty element.
     */
    protected Element createHandleElement(XMLExportContext context,
    String name, Persistent persistent) {
        Document doc = context.getDocument();
        Element element = null;
        if (persistent != null) {
            // A null persistent gives an element with no class or id, which readHandle reads back
            // as null.
            element = createHandleElement(context, name, Handle.valueOf(persistent));
        }
        else {
            element = doc.createElement(name);
        }
        return element;
    }

    /**
     * Create an element that houses a Handle's content.
     *
     * @param context The context used to store the elements.
     * @param name The name of the element.
     * @param handle The handle to store in the element.
     * @return The new Element.
     */
    protected Element createHandleElement(XMLExportContext context,
    String name, Handle handle) {
        Document doc = context.getDocument();
        Element element = doc.createElement(name);
        if (handle != null) {
            // Both class and id are written; readHandle needs both to be non-empty.
            element.setAttribute("class", handle.getTargetClass().getName());
            element.setAttribute("id", String.valueOf(handle.getId()));
        }
        return element;
    }

    /**
     * Create an element that houses a Handle's content.  Using a
     * NamedHandle provides more context of object if you are a human
     * trying to read XML.
     *
     * @param context The context used to store the elements.
     * @param name The name of the element.
     * @param persistent The persistent object to store in the element.
     * @return The new Element.
     */
    protected Element createNamedHandleElement(XMLExportContext context,
    String name, Persistent persistent) {
        Document doc = context.getDocument();
        Element element = null;
        if (persistent != null) {
            element = createHandleElement(context, name, Handle.valueOf(persistent));
            // The name is for people reading the file; readHandle ignores it and only
            // readNamedHandle reads it.
            element.setAttribute("name", persistent.getName());
        }
        else {
            element = doc.createElement(name);
        }
        return element;
    }

    /**
     * Create an element that stores an array of handles.
     *
     * @param array The array of handles to be stored.
     * @param context The context used to store the elements.
     * @param arrayName The name of the array node.
     * @param itemName The name of each item in the array node.
     *
     * @return The new element.
     */
    protected Element createHandleArrayElement(Handle[] array,
    XMLExportContext context, String arrayName, String itemName) {
        Document doc = context.getDocument();
        Element element = doc.createElement(arrayName);
        for (Handle handle : array) {
            element.appendChild(createHandleElement(context, itemName, handle));
        }
        return element;
    }

    /**
     * Create an element that stores an array of handles.
     *
     * @param array The array of persistent objects to be stored as handles.
     * @param context The context used to store the elements.
     * @param arrayName The name of the array node.
     * @param itemName The name of each item in the array node.
     *
     * @return The new element.
     */
    protected Element createHandleArrayElement(Persistent[] array,
    XMLExportContext context, String arrayName, String itemName) {
        Document doc = context.getDocument();
        Element element = doc.createElement(arrayName);
        for (Persistent persistent : array) {
            // Null entries become empty handle elements.
            element.appendChild(createHandleElement(context, itemName, persistent));
        }
        return element;
    }

    /**
     * Get the class for the persistent represented by the element.
     *
     * @param element Element representing a persistent object.
     * @return The class name that represents the object's type.
     */
    protected String getPersistentClass(Element element) {
        return element.getAttribute("class");
    }

    /**
     * Get the id of the persistent represented by the element.
     *
     * @param element Element representing a persistent object.
     * @return The id of the element.
     */
    protected Long getPersistentId(Element element) {
        // The id must be a decimal number; a missing attribute reads as empty and throws
        // NumberFormatException.
        return Long.valueOf(element.getAttribute("id"));
    }

    /**
     * Get the version of the stored persistent object.
     *
     * @param element The element that contains the object.
     * @return The version number of the stored object.
     */
    protected int getPersistentVersion(Element element) {
        // Throws NumberFormatException when the version attribute is missing or not an integer.
        return Integer.parseInt(element.getAttribute("version"));
    }

    /**
     * Read secured text from the given element.
     *
     * @param element The element from which the secure text will be read.
     * @return The unencrypted value of the given XML element's value.
     *
     * @throws Exception
     */
    protected String readSecureText(Element element) throws Exception {
        String text = DOMUtils.getChildText(element);
        // Empty or missing text is returned as it is, without decrypting.
        if (!StringUtil.isEmpty(text)) {
            text = CryptStringUtil.decrypt(text);
        }
        return text;
    }

    /**
     * Read a handle from the given element.
     *
     * @param element The element to read.
     * @return The handle.
     * @throws ClassNotFoundException
     */
    protected Handle readHandle(Element element)
    throws ClassNotFoundException {
        Handle handle = null;

        String className = element.getAttribute("class");
        String idStr = element.getAttribute("id");

        // DOM returns an empty string for a missing attribute, so this is the test that matters. A
        // non-numeric id throws NumberFormatException.
        if (className != null && className.length() > 0
        && idStr != null && idStr.length() > 0) {
            handle = new Handle(className, Long.valueOf(idStr));
        }

        return handle;
    }

    /**
     * Read a named handle from the given element.
     *
     * @param element The element to read.
     * @return The named handle.
     * @throws ClassNotFoundException
     */
    protected NamedHandle readNamedHandle(Element element)
    throws ClassNotFoundException {
        NamedHandle handle = null;

        String className = element.getAttribute("class");
        String idStr = element.getAttribute("id");
        // Empty when the attribute is missing; the handle is still created.
        String name = element.getAttribute("name");

        if (className != null && className.length() > 0
        && idStr != null && idStr.length() > 0) {
            handle = new NamedHandle(className, Long.valueOf(idStr), name);
        }

        return handle;
    }
    
    /**
     * Read a handle from the first child element with the given name.
     * 
     * @param element Parent element of the handle element.
     * @param handleElementName The name of the element that contains the handle.
     * 
     * @return The child handle, or null if there is no such child.
     * 
     * @throws ClassNotFoundException
     */
    protected Handle readChildHandle(Element element,
    String handleElementName)
    throws ClassNotFoundException {
        // Only the first child with that name is read. The result is also null when that child is
        // an empty handle element.
        Element handleElem = DOMUtils.getFirstChild(element, handleElementName);
        if (handleElem != null) {
            return readHandle(handleElem);
        }
        else {
            return null;
        }
    }

    /**
     * Read an array of handles from the given element.
     *
     * @param element The element to read.
     * @param elementName The element name for elements representing handles.
     *
     * @return The handle array contained in the given element.
     * @throws ClassNotFoundException
     */
    protected Handle[] readHandleArray(Element element,
    String elementName)
    throws ClassNotFoundException {
        Handle[] handleArray = null;

        Element[] childElements =
                DOMUtils.getChildElementArray(element, elementName);

        // One slot per matching child, with positions kept; empty handle elements give null
        // entries, and no matches give an empty array rather than null.
        handleArray = new Handle[childElements.length];
        for (int i = 0; i < childElements.length; i++) {
            handleArray[i] = readHandle(childElements[i]);
        }

        return handleArray;
    }

    /**
     * Read an array of text strings from the given element using the given element name.
     *
     * @param element The element to read.
     * @param elementName The element name used for array entries.
     *
     * @return The string array contained in the given element.
     */
    protected String[] readTextArray(Element element,
    String elementName) {
        String[] textArray = null;

        Element[] childElements =
                DOMUtils.getChildElementArray(element, elementName);

        // One entry per matching child, in document order.
        textArray = new String[childElements.length];
        for (int i = 0; i < childElements.length; i++) {
            textArray[i] = DOMUtils.getChildText(childElements[i]);
        }

        return textArray;
    }
    
    /**
     * Read a list of text strings from the given element using the given element name.
     * 
     * @param element The element to read.
     * @param elementName The element name used for array entries.
     * 
     * @return The string list contained in the given element.
     */
    protected List<String> readTextList(Element element,
    String elementName) {
        // A mutable copy, so callers may add or remove entries.
        return new ArrayList<String>(Arrays.asList(readTextArray(element, elementName)));
    }
    

    /**
     * Abstract method called to do the actual exporting of an object.
     *
     * The child classes create the export node in the DOM document held
     * by the context.
     *
     * @param obj The object to export.
     * @param name The name of the node to use.
     * @param context The context for the export process.
     *
     * @return The export node (created from context.getDocument()).
     */
    public abstract Element doExport(Object obj, String name, XMLExportContext context);

    /**
     * Abstract method called to do the actual importing of an object.
     *
     * The child classes create the object from the element.  See the
     * subclasses for more information.
     *
     * @param element The element to import.
     * @param context The context for the import process.  The context
     * contains the latest persistent mapping for the context.
     *
     * @return The imported object.
     */
    public abstract Object doImport(Element element, XMLImportContext context);
}
