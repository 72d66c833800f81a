/*
 * Extends Jersey's WADL generator so that the generated WADL carries documentation taken from this
 * package's runtime annotations. Each of the three create hooks first lets the superclass build
 * the WADL element. It then builds a fresh DOM document, adds summary, description, template or
 * example elements to a new Doc, and appends that Doc to the element. Any exception while building
 * the Doc is logged, including the RuntimeExceptions raised for a bad template field, and the
 * element is then returned without that Doc. No state is shared between calls apart from the
 * static logger.
 */
package com.torrotix.ubuild.web.wadl;

import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.api.model.Parameter;
import com.sun.jersey.server.wadl.WadlGenerator;
import com.sun.jersey.server.wadl.WadlGeneratorImpl;
import com.sun.research.ws.wadl.Doc;
import com.sun.research.ws.wadl.Method;
import com.sun.research.ws.wadl.Param;
import com.sun.research.ws.wadl.Resource;
import com.torrotix.commons.xml.DocumentBuilderFactoryBuilder;
import com.torrotix.ubuild.web.wadl.annotation.DefaultValue;
import com.torrotix.ubuild.web.wadl.annotation.Description;
import com.torrotix.ubuild.web.wadl.annotation.ExampleRequest;
import com.torrotix.ubuild.web.wadl.annotation.Required;
import com.torrotix.ubuild.web.wadl.annotation.Summary;
import com.torrotix.ubuild.web.wadl.annotation.Template;

import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BuildWadlGenerator extends WadlGeneratorImpl {
    private static final Logger log = Logger.getLogger(BuildWadlGenerator.class);

    @Override
    public Param createParam(AbstractResource resource,
            AbstractMethod method, Parameter param) {
        // The superclass may return null; then nothing is annotated and only a warning is logged.
        Param result = super.createParam(resource, method, param);
        if (result != null) {
            Description description = param.getAnnotation(Description.class);
            Required required = param.getAnnotation(Required.class);
            DefaultValue defaultValue = param.getAnnotation(DefaultValue.class);
            
            // Set only when annotated; otherwise the superclass's default is left as it is.
            if (defaultValue!=null) {
                result.setDefault(defaultValue.value());
            }
            // Required is a marker, so its presence alone decides the flag; when it is absent the
            // flag is set explicitly to false rather than left as the superclass built it.
            result.setRequired(required != null);
            
            try {
                // A new factory and document are built on each call; the document only serves as
                // the owner of the created elements.
                DocumentBuilderFactory factory = DocumentBuilderFactoryBuilder.newBuilder()
                        .newDocumentBuilderFactory();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document paramDocument = builder.newDocument();
                Doc doc = new Doc();
                if (description != null) {
                    // Uses the same element name as createMethod, so params and methods share the
                    // description format.
                    Element descriptionElement = paramDocument.createElement("description");
                    descriptionElement.setTextContent(description.value());
                    doc.getContent().add(descriptionElement);
                }
                // Added even without a description, so every non-null param gets a Doc, possibly
                // an empty one.
                result.getDoc().add(doc);
            }
            catch (Exception e) {
                log.error(e);
            }
        }
        else {
            log.warn(resource.getResourceClass().getSimpleName() + " / "
                    + method.getMethod().getName() + " param is null");
        }
        
        return result;
    }

    @Override
    public Method createMethod(AbstractResource resource,
            AbstractResourceMethod method) {
        Method result = super.createMethod(resource, method);
        // Each annotation is optional; an absent one adds no element, and with none at all the
        // method still gets an empty Doc.
        Summary summary = method.getAnnotation(Summary.class);
        Description description = method.getAnnotation(Description.class);
        Template template = method.getAnnotation(Template.class);
        ExampleRequest exampleRequest = method.getAnnotation(ExampleRequest.class); 
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactoryBuilder.newBuilder()
                    .newDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document methodDocument = builder.newDocument();
            Doc doc = new Doc();
            if (summary != null) {
                Element summaryElement = methodDocument.createElement("summary");
                summaryElement.setTextContent(summary.value());
                doc.getContent().add(summaryElement);
            }
            if (description != null) {
                Element descriptionElement = methodDocument.createElement("description");
                descriptionElement.setTextContent(description.value());
                doc.getContent().add(descriptionElement);
            }
            if (template != null) {
                // templateField is declared outside the try so the ClassCastException handler can
                // read the same field again as a JSONArray.
                JSONObject templateJsonObject = null;
                JSONArray templateJsonArray = null;
                Field templateField = null;
                try {
                    // getField finds only public fields, so the template must be a public field
                    // reachable from the class declaring the resource method, and get(null)
                    // requires it to be static.
                    templateField = method.getMethod().getDeclaringClass().getField(template.value());
                    templateJsonObject = (JSONObject) templateField.get(null);
                }
                catch (NoSuchFieldException e) {
                    throw new RuntimeException("The resource class " +
                        method.getMethod().getDeclaringClass().getSimpleName() +
                        " has no " + "static field matching the JSON template annotation value of " +
                        template.value() + " on method " + method.getMethod().getName());
                }
                catch (ClassCastException e) {
                    // A failed JSONObject cast falls back to JSONArray; any other type ends in the
                    // RuntimeException below, which the outer catch logs.
                    try {
                        templateJsonArray = (JSONArray) templateField.get(null);
                    } catch (ClassCastException cce) {
                        throw new RuntimeException("Invalid field type for static field " + template.value() +
                                " in resource class " +
                                method.getMethod().getDeclaringClass().getSimpleName() +
                                " for method " + method.getMethod().getName() + " - Expected a JSONObject or JSONArray.");
                    }
                }
                Element templateElement = methodDocument.createElement("template");
                // The template's JSON text is wrapped in CDATA so its characters are kept
                // unescaped in the XML.
                String cData = (templateJsonObject != null ? templateJsonObject.toString() : templateJsonArray.toString());
                templateElement.appendChild(methodDocument.createCDATASection(cData));
                
                doc.getContent().add(templateElement);
            } 
            if (exampleRequest != null) {
                Element exampleElement = methodDocument.createElement("example");
                exampleElement.setTextContent(exampleRequest.value());
                doc.getContent().add(exampleElement);
            }
            // Reached only if no step above threw; a missing or mistyped template drops the whole
            // Doc, summary and description included.
            result.getDoc().add(doc);
        }
        catch (Exception e) {
            log.error(e);
        }
        
        return result;
    }

	/*
	 * On the resource level, only the Summary annotation is documented.
	 */
	@Override
	public Resource createResource(AbstractResource abstractResource, String path) {
		// Resources get an empty Doc when no Summary is present.
		Resource result = super.createResource(abstractResource, path);
		Summary summary = abstractResource.getAnnotation(Summary.class);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactoryBuilder.newBuilder()
					.newDocumentBuilderFactory();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document methodDocument = builder.newDocument();
			Doc doc = new Doc();
			if (summary != null) {
				Element summaryElement = methodDocument.createElement("summary");
				summaryElement.setTextContent(summary.value());
				doc.getContent().add(summaryElement);
			}
			result.getDoc().add(doc);
		}
		catch (Exception e) {
			log.error(e);
		}

		return result;
	}

    /**
     * Ignores the delegate and only logs at debug level, so this generator does not chain to
     * another WADL generator.
     */
    public void setWadlGeneratorDelegate(WadlGenerator delegate) {
        log.debug("Attempted to set a delegate (" + delegate + ") on WadlGenerator " + this
                + ", which does not use delegates.");
        
    }
}
