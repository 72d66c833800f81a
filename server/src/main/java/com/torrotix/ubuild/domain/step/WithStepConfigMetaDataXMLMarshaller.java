/*
 * Loads the step metadata for a class from a classpath resource named after it, ending in
 * .steps.xml. read opens the resource, and readStream parses it into a DOM document. unmarshal
 * then builds one StepConfigMetaData per step-config-meta-data element. A missing resource yields
 * null rather than an exception, and any parse or class-loading failure is wrapped in
 * MarshallingException.
 */
package com.torrotix.ubuild.domain.step;

import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WithStepConfigMetaDataXMLMarshaller {

    private static final String META_DATA = "step-config-meta-data";
    private static final String STEP_TYPE_NAME = "step-type-name";
    /**
     * Optional; the step name stays null when this element is absent.
     */
    private static final String STEP_NAME = "step-name";
    private static final String STEP_CONFIG_CLASS = "step-config-class";
    
    /**
     * Constructs a WithStepConfigMetaDataXMLMarshaller.
     */
    public WithStepConfigMetaDataXMLMarshaller() {
        super();
    }
    
    public WithStepConfigMetaData read(Class targetClass)
    throws MarshallingException {
        WithStepConfigMetaData result = null;
        // The resource is looked up through the thread's context class loader, but step classes
        // are loaded through Class.forName at unmarshal time.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // ClassLoader resource names do not turn dots into slashes, so for a.b.Project the
        // resource is the root-level name a.b.Project.steps.xml.
        String fileName = targetClass.getName() + ".steps.xml";
        
        InputStream in = null;
        try {
            in = classLoader.getResourceAsStream(fileName);
            // A missing resource gives a null stream, which readStream turns into a null result.
            result = readStream(targetClass, in);
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }
        finally {
            // A failure to close is ignored, so a result already read is still returned.
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                }
            }
        }

        return result;
    }
    
    public WithStepConfigMetaData readStream(Class targetClass, InputStream inStream)
    throws MarshallingException {
        WithStepConfigMetaData result = null;

        if (inStream != null) {
            try {
                Document doc = DOMUtils.loadDocument(inStream);
                Element rootElement = doc.getDocumentElement();
                
                result = unmarshal(targetClass, rootElement);
            }
            catch (Exception e) {
                throw new MarshallingException(e);
            }
        }
        
        return result;
    }
    
    /**
     * Creates an WithStepConfigMetaData from an XML Element.
     * @param targetClass The with step config targeted class whose metadata
     * an instance of WithStepConfigMetaData will contain.
     * @param element The XML element.
     */
    public WithStepConfigMetaData unmarshal(Class targetClass, Element element)
    throws MarshallingException {
        WithStepConfigMetaData result = null;
        StepConfigMetaData stepMetaData = null;

        try {
            if (element != null) {
                result = new WithStepConfigMetaData(targetClass);

                // Entries are added in the array's order; getStepConfigMetaData returns the first
                // match, so that order decides which entry wins when several match.
                Element[] stepMetaDataElementArray = DOMUtils.getChildElementArray(element, META_DATA);
                for (int i = 0; i < stepMetaDataElementArray.length; i++) {
                    Element stepTypeElement = DOMUtils.getFirstChild(stepMetaDataElementArray[i], STEP_TYPE_NAME);
                    String stepType = DOMUtils.getChildText(stepTypeElement);
                    Element stepClassNameElement = DOMUtils.getFirstChild(stepMetaDataElementArray[i], STEP_CONFIG_CLASS);
                    String stepClassName = DOMUtils.getChildText(stepClassNameElement);
                    // An unknown class name raises ClassNotFoundException, which is wrapped below
                    // and ends the whole read.
                    Class stepClass = Class.forName(stepClassName);
                    Element stepNameElement = DOMUtils.getFirstChild(stepMetaDataElementArray[i], STEP_NAME);
                    String stepName = null;
                    if (stepNameElement != null) {
                        stepName = DOMUtils.getChildText(stepNameElement);
                    }
                    
                    stepMetaData = new StepConfigMetaData(
                            stepType, stepClass, stepName);
                    
                    result.addStepConfigMetaData(stepMetaData);
                }
            }
        
            return result;
        }
        catch (Exception e) {
            throw new MarshallingException(e);
        }
    }
}
