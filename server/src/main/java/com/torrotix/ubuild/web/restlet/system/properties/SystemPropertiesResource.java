/*
 * Serves the server-wide settings as a REST resource. A POST parses an XML body into the stored
 * settings and commits them. A GET returns either one named property as plain text or all settings
 * as XML. Each method restores the settings from ServerSettingsFactory on every request, and turns
 * any exception into a logged error and a 500 response.
 */
package com.torrotix.ubuild.web.restlet.system.properties;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ubuild.domain.property.Property;
import com.torrotix.ubuild.domain.property.PropertyHolder;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettings;
import com.torrotix.ubuild.domain.singleton.serversettings.ServerSettingsFactory;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.ParameterResolver;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;
import com.torrotix.ubuild.web.restlet.common.PropertyHolderContentHandler;
import com.torrotix.ubuild.web.restlet.common.PropertyHolderSaxRepresentation;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public class SystemPropertiesResource extends UBuildServerResource {
    private static final Logger log = Logger.getLogger(
        SystemPropertiesResource.class );

    /**
     * Handles POST. The body must be XML that PropertyHolderContentHandler can parse. The reply is
     * a plain-text success message or, on failure, the exception's toString text with status 500.
     */
    @Post
    public Representation postProperties(Representation input) {

        Representation result;

        try {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            // The handler writes parsed properties straight into the restored settings object, so
            // the cast relies on ServerSettings being a PropertyHolder; a ClassCastException would
            // land in the catch.
            PropertyHolderContentHandler handler = new PropertyHolderContentHandler( (PropertyHolder)settings);
            SaxRepresentation saxRep = new SaxRepresentation(input);
            saxRep.parse(handler);
            // Runs only after parse returns normally; a parse failure skips it and goes straight
            // to the catch.
            handler.clearState();
            
            // The settings are stored first and the current unit of work is committed after. A
            // failure in either step sends control to the catch, so the success message is never
            // built.
            settings.store();
            UnitOfWork.getCurrent().commit();
            result = new StringRepresentation("Properties uploaded successfully");
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);

            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            result = new StringRepresentation(e.toString());
        }

        return result;
    }

    /**
     * Handles GET. The optional propName request attribute chooses between the single-property
     * text reply and the full XML listing.
     */
    @Get
    public Representation getProperties() {
        
        String propName = getRequestAttribute("propName");
        Representation result;

        try {
            ServerSettings settings = ServerSettingsFactory.getInstance().restore();
            if (propName != null) {
                String propValue = null;
                Property property = settings.getProperty(propName);
                
                // A name with no stored property leaves propValue null, and that null is what goes
                // into the StringRepresentation.
                if (property != null) {
                    propValue = ParameterResolver.resolve(property.getValue());
                    // The value is resolved first and then, for a secure property, encrypted with
                    // CryptStringUtil for any user who is not isUBuild. Only that user receives
                    // the resolved plaintext.
                    if (property.isSecure() && !UnitOfWork.getCurrent().getUser().isUBuild()) {
                        propValue = CryptStringUtil.encrypt(propValue);
                    }
                }
                
                result = new StringRepresentation(propValue);

            } 
            else {
                // Without a name, all settings stream as XML; the null second argument is passed
                // unchanged to PropertyHolderSaxRepresentation.
                result = new PropertyHolderSaxRepresentation((PropertyHolder) settings, null);
            }
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);

            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            
            // The error body matches the request form: plain text with a translated prefix for a
            // single property, or an XML exception document for the full listing.
            if (propName != null) {
                result = new StringRepresentation(TranslateMessage.translate("ErrorWithColon") + " " + 
                                                  e.getMessage() + ".");
            }
            else {
                result = new ExceptionSaxRepresentation(e);
            }
        }

        return result;
    }

}
