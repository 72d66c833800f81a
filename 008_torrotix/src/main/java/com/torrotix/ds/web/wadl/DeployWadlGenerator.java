/*
 * Extends Jersey's WADL generation so that the custom documentation annotations on resource
 * classes, resource methods and parameters appear in the generated WADL. Each of the three
 * overridden create methods first lets the superclass build the WADL element. It then reads the
 * annotations it handles, creates DOM elements from a fresh document, and adds them to a single
 * Doc attached to that element. Any exception while building the Doc is logged, and the superclass
 * element is returned without it. Delegate setting is accepted but ignored.
 */
package com.torrotix.ds.web.wadl;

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
import com.torrotix.ds.web.wadl.annotation.CLIOnly;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.EnvironmentName;
import com.torrotix.ds.web.wadl.annotation.ExampleRequest;
import com.torrotix.ds.web.wadl.annotation.NotDocumented;
import com.torrotix.ds.web.wadl.annotation.RESTOnly;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.lang.reflect.Field;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.Produces;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DeployWadlGenerator extends WadlGeneratorImpl {
    private static final Logger log = Logger.getLogger(DeployWadlGenerator.class);


    /**
     * @see com.sun.jersey.server.wadl.WadlGeneratorImpl
     */
    @Override
    public Param createParam(AbstractResource resource, AbstractMethod method, Parameter param) {
        // The superclass builds the base Param; everything below only adds to it.
        Param result = super.createParam(resource, method, param);
        Description description = param.getAnnotation(Description.class);
        Required required = param.getAnnotation(Required.class);
        DefaultValue defaultValue = param.getAnnotation(DefaultValue.class);
        EnvironmentName environmentName = param.getAnnotation(EnvironmentName.class);
        if (defaultValue != null) {
            // A JAX-RS DefaultValue is copied into the WADL default attribute.
            result.setDefault(defaultValue.value());
        }
        
        try {
            // Presence of Required is the only signal: without the annotation the parameter is
            // marked not required.
            result.setRequired(required != null);
        }
        catch (Exception e) {
            log.error("Parameter is not specified to be required or not. Assuming that it is not required.", e);
        }
        
        try {
            // A new document per call serves only as the factory for elements; the elements are
            // stored in the Doc's content, not appended to the document.
            DocumentBuilderFactory factory = DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document paramDocument = builder.newDocument();
            Doc doc = new Doc();
            // Description and environment name each become a child element of one Doc; with
            // neither annotation an empty Doc is still attached.
            if (description != null) {
                Element descriptionElement = paramDocument.createElement("description");
                descriptionElement.setTextContent(description.value());
                doc.getContent().add(descriptionElement);
            }
            if (environmentName != null) {
                Element environmentNameElement = paramDocument.createElement("environmentName");
                environmentNameElement.setTextContent(environmentName.value());
                doc.getContent().add(environmentNameElement);
            }
            result.getDoc().add(doc);
        }
        catch (Exception e) {
            // On failure the parameter is returned without its Doc.
            log.error(e);
        }
        return result;
    }


    /**
     * The delegate argument is discarded, so generation never chains to another generator.
     */
    public void setWadlGeneratorDelegate(WadlGenerator delegate) {
        // This is only invoked if there is a base wadl generator. We don't use one.
        log.debug("Attempted to set a delegate (" + delegate + ") on WadlGenerator " + this
                + ", which does not use delegates.");
    }


    /**
     * @see com.sun.jersey.server.wadl.WadlGeneratorImpl
     */
    @Override
    public Method createMethod(AbstractResource resource, AbstractResourceMethod method) {
        // Annotations are read up front; their elements go into the Doc in the order of the checks
        // below: summary, description, notDocumented, Deprecated, CLIOnly, RESTOnly, template,
        // example, consumes, produces.
        Method result = super.createMethod(resource, method);
        Summary summary = method.getAnnotation(Summary.class);
        Description description = method.getAnnotation(Description.class);
        Template template = method.getAnnotation(Template.class);
        NotDocumented notDocumented = method.getAnnotation(NotDocumented.class);
        ExampleRequest exampleRequest = method.getAnnotation(ExampleRequest.class);
        Deprecated deprecated = method.getAnnotation(Deprecated.class);
        CLIOnly cliOnly = method.getAnnotation(CLIOnly.class);
        RESTOnly restOnly = method.getAnnotation(RESTOnly.class);
        Consumes consumes = method.getAnnotation(Consumes.class);
        Produces produces = method.getAnnotation(Produces.class);

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory();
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
            if (notDocumented != null) {
                Element notDocumentedElement = methodDocument.createElement("notDocumented");
                // Fixed marker text, whatever the annotation holds.
                notDocumentedElement.setTextContent("Method not documented");
                doc.getContent().add(notDocumentedElement);
            }

            if (deprecated != null) {
                // Empty element: its presence alone marks the method deprecated.
                Element deprecatedElement = methodDocument.createElement("Deprecated");
                doc.getContent().add(deprecatedElement);
            }

            if (cliOnly != null) {
                Element cliOnlyElement = methodDocument.createElement("CLIOnly");
                cliOnlyElement.setTextContent("CLI command only");
                doc.getContent().add(cliOnlyElement);
            }

            if (restOnly != null) {
                Element restOnlyElement = methodDocument.createElement("RESTOnly");
                restOnlyElement.setTextContent("REST method only");
                doc.getContent().add(restOnlyElement);
            }
            // The annotation names a field rather than holding the JSON itself; getField finds
            // only public fields, and get(null) reads it as a static field of the method's
            // declaring class.
            if (template != null) {
                Field templateField;
                JSONObject templateJson;
                try {
                    templateField = method.getMethod().getDeclaringClass().getField(template.value());
                    templateJson = (JSONObject)templateField.get(null);
                    Element templateElement = methodDocument.createElement("template");
                    // The JSON text goes in a CDATA section, so characters such as < and & are
                    // carried as-is rather than escaped.
                    templateElement.appendChild(methodDocument.createCDATASection(templateJson.toString()));
                    doc.getContent().add(templateElement);
                }
                catch (NoSuchFieldException e) {
                    // This exception, and the one for a wrong field type, is caught by the outer
                    // handler and logged, so the method keeps its superclass Method but gets no
                    // Doc at all.
                    throw new RuntimeException("The resource class "
                            + method.getMethod().getDeclaringClass().getSimpleName() + " has no static field matching "
                            + "the JSON template annotation value of " + template.value() + " on method "
                            + method.getMethod().getName());
                }
                
                catch (ClassCastException e) {
                    throw new RuntimeException("Invalid field type for static field " + template.value()
                            + " in resource class " + method.getMethod().getDeclaringClass().getSimpleName()
                            + " for method " + method.getMethod().getName()
                            + " - Expected a JSONObject.");
                }
            }
            
            if (exampleRequest != null) {
                Element exampleElement = methodDocument.createElement("example");
                exampleElement.setTextContent(exampleRequest.value());
                doc.getContent().add(exampleElement);
            }
            if (consumes != null) {
                Element consumesElement = methodDocument.createElement("consumes");
                // Each media type becomes its own type child: @Consumes({"application/json",
                // "text/plain"}) yields one consumes element with two type elements.
                for (String oneType: consumes.value()) {
                    Element consumeTypeElement = methodDocument.createElement("type");
                    consumeTypeElement.setTextContent(oneType);
                    consumesElement.appendChild(consumeTypeElement);
                }
                doc.getContent().add(consumesElement);
            }
            if (produces != null) {
                Element producesElement = methodDocument.createElement("produces");
                for (String oneType: produces.value()) {
                    Element producesTypeElement = methodDocument.createElement("type");
                    producesTypeElement.setTextContent(oneType);
                    producesElement.appendChild(producesTypeElement);
                }
                doc.getContent().add(producesElement);
            }
            result.getDoc().add(doc);
        }
        catch (Exception e) {
            // On any failure none of the annotation elements are attached; the superclass Method
            // is still returned.
            log.error(e);
        }
        return result;
    }


    @Override
    public Resource createResource(AbstractResource abstractResource, String path) {
        // Resource level reads only summary and the four marker annotations; descriptions,
        // templates, examples and media types are documented per method in createMethod.
        Resource result = super.createResource(abstractResource, path);
        Summary summary = abstractResource.getAnnotation(Summary.class);
        Deprecated deprecated = abstractResource.getAnnotation(Deprecated.class);
        NotDocumented notDocumented = abstractResource.getAnnotation(NotDocumented.class);
        CLIOnly cliOnly = abstractResource.getAnnotation(CLIOnly.class);
        RESTOnly restOnly = abstractResource.getAnnotation(RESTOnly.class);

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactoryBuilder.newBuilder().newDocumentBuilderFactory();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document methodDocument = builder.newDocument();
            Doc doc = new Doc();
            if (summary != null) {
                Element summaryElement = methodDocument.createElement("summary");
                summaryElement.setTextContent(summary.value());
                doc.getContent().add(summaryElement);
            }

            if (deprecated != null) {
                // Empty element, as at method level; presence alone marks deprecation.
                Element deprecatedElement = methodDocument.createElement("Deprecated");
                doc.getContent().add(deprecatedElement);
            }

            if (cliOnly != null) {
                Element cliOnlyElement = methodDocument.createElement("CLIOnly");
                // The marker text here is shorter than the method-level text ("CLI command only").
                cliOnlyElement.setTextContent("CLI only");
                doc.getContent().add(cliOnlyElement);
            }

            if (restOnly != null){
                Element restOnlyElement = methodDocument.createElement("RESTOnly");
                restOnlyElement.setTextContent("REST only");
                doc.getContent().add(restOnlyElement);
            }
            if (notDocumented != null) {
                Element notDocumentedElement = methodDocument.createElement("notDocumented");
                notDocumentedElement.setTextContent("Method not documented");
                doc.getContent().add(notDocumentedElement);
            }
            result.getDoc().add(doc);
        }
        catch (Exception e) {
            // As for methods, failure leaves the superclass Resource without the extra Doc.
            log.error(e);
        }
        return result;
    }
}
