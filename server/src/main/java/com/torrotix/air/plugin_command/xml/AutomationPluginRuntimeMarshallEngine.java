/*
 * Reads XML into JAXB objects through one shared instance. unmarshal parses the stream into a DOM
 * with a factory from DocumentBuilderFactoryBuilder, then binds that document to the requested
 * type, turning parse and binding errors into an IOException.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.commons.xml.DocumentBuilderFactoryBuilder;
import com.torrotix.commons.xml.marshall.MarshallingEngine;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The plug-in runtime's marshalling engine: JAXB over a parser that resolves no external
 * entities, for the XML types of this package such as {@link PluginXml}.
 */
public class AutomationPluginRuntimeMarshallEngine implements MarshallingEngine {

    private static final AutomationPluginRuntimeMarshallEngine instance = new AutomationPluginRuntimeMarshallEngine();

    public static AutomationPluginRuntimeMarshallEngine getInstance() {
        return instance;
    }

    @Override
    public <T> T unmarshal(InputStream in, Class<T> type) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory();
            // Namespace awareness lets JAXB match element names together with their namespaces
            // when binding the DOM.
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(in);
            Unmarshaller unmarshaller = JAXBContext.newInstance(type).createUnmarshaller();
            // Binding with an explicit type returns a JAXBElement whose value is the object, so
            // the root element's name is not required to match the type's @XmlRootElement.
            return unmarshaller.unmarshal(document, type).getValue();
        }
        catch (JAXBException | SAXException | ParserConfigurationException e) {
            throw new IOException("Unable to read " + type.getSimpleName() + ": " + e.getMessage(), e);
        }
    }
}
