/*
 * Marshals Project objects to and from XML elements named project. marshal produces an empty
 * project element, and unmarshal turns a project element into a new, empty Project.
 */
package com.torrotix.ubuild.domain.project;

import com.torrotix.persistence.ClassMetaData;
import com.torrotix.ubuild.domain.persistent.AbstractXMLMarshaller;
import com.torrotix.ubuild.domain.persistent.MarshallingException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A strategy to marshal/unmarshal objects of the {@link Project} class.
 */
public class ProjectXMLMarshaller extends AbstractXMLMarshaller<Project> {
    private static Logger log = Logger.getLogger(ProjectXMLMarshaller.class);
    
    private static final long serialVersionUID = 1L;
    
    private static final String CLASS = "class";
    private static final String PROJECT = "project";
    
    @Override
    public Element marshal(Project project, Document doc) throws MarshallingException {
        Element result = doc.createElement(PROJECT);
        
        return result;
    }

    
    @Override
    public Project unmarshal(Element element) throws MarshallingException {
        Project result = null;
        ClassMetaData cmd = ClassMetaData.get(Project.class);

        try {
            // A null element, or one with another tag name, yields null instead of an exception.
            if ((element != null) && element.getTagName().equals(PROJECT)) {
                result = new Project();
            }
            
            return result;
        }
        catch (Exception ex) {
            // Any failure while reading is rethrown wrapped in MarshallingException.
            throw new MarshallingException(ex);
        }
    }
}
