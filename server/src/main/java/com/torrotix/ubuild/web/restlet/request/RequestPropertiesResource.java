/*
 * Reads and writes the properties of one build request, found by the requestId attribute. POST
 * checks that the current user is an admin or the UBuild user, then restores the request. It
 * streams the uploaded XML through a PropertyValueHolderContentHandler built on that request, then
 * stores the request and commits the current unit of work. GET resolves properties through a
 * LookupContext, returning one value as text when propName is given and all of them as XML
 * otherwise. Both log failures and set a 500 status.
 */
package com.torrotix.ubuild.web.restlet.request;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.buildrequest.BuildRequestFactory;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;
import com.torrotix.ubuild.web.restlet.common.PropertyValueHolderContentHandler;
import com.torrotix.ubuild.web.restlet.common.PropertyValueHolderHelper;
import com.torrotix.ubuild.web.restlet.common.PropertyValueHolderSaxRepresentation;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

/**
 * This class implements a resource for dealing with properties for
 * a build request.
 *
 */
public class RequestPropertiesResource extends UBuildServerResource {

    private static final Logger log = 
        Logger.getLogger(RequestPropertiesResource.class);

    @Post
    public Representation postProperties(Representation input) {
        String requestId = getRequestAttribute("requestId");
        
        Representation result;
        try {
            // check permissions
            UBuildUser user = UnitOfWork.getCurrent().getUser();
            // Anyone who is neither admin nor the UBuild user gets an exception here, so the error
            // text and a 500 status come back before the id is even parsed.
            if (!user.isAdmin() && !user.isUBuild()) {
                throw new Exception(TranslateMessage.translate("TestCoverageUserBuildLifePermissionsException"));
            }
            
            BuildRequest buildRequest = BuildRequestFactory.getInstance().restore(Long.valueOf(requestId));
            
            PropertyValueHolderContentHandler handler = 
                new PropertyValueHolderContentHandler((PropertyValueHolder) buildRequest);
            SaxRepresentation saxRep = new SaxRepresentation(input);
            // The handler is built around the restored request, so parsing must finish before
            // store is called below.
            saxRep.parse(handler);
            handler.clearState();
            
            // The request is stored and only then is the current unit of work committed; an
            // exception from either skips the success message.
            buildRequest.store();
            UnitOfWork.getCurrent().commit();
            
            result = new StringRepresentation("Properties uploaded successfully");
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            // The translated prefix is joined to the message with no space, then a period is
            // appended.
            result = new StringRepresentation(TranslateMessage.translate("Error") + e.getMessage() + ".");
        }
        return result;
    }
    
    @Get
    public Representation getProperties() {
        String requestId = getRequestAttribute("requestId");
        String propName = getRequestAttribute("propName");

        Representation result;
        try {
            BuildRequest buildRequest =
                    BuildRequestFactory.getInstance().restore(Long.valueOf(requestId));
            
            LookupContext context = new LookupContext(buildRequest);
            // A non-null propName selects a single resolved value; null selects the full XML
            // listing.
            if (propName != null) {
                PropertyValueHolderHelper helper = 
                    new PropertyValueHolderHelper((PropertyValueHolder) buildRequest, context);
                result = new StringRepresentation(helper.getValue(propName));
            }
            else {
                result = new PropertyValueHolderSaxRepresentation((PropertyValueHolder) buildRequest, context);
            }
            
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());

            // The error body follows the same split as the success path: text for one property,
            // exception XML for the whole set.
            if (propName != null) {
                result = new StringRepresentation(
                    TranslateMessage.translate("Error") + e.getMessage() + ".");
            }
            else {
                result = new ExceptionSaxRepresentation(e);
            }
            
        }
        return result;
    }
}
