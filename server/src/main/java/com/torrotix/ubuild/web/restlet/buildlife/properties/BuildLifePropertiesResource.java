/*
 * Reads and sets the properties of one build life over REST. A POST from an admin or the ubuild
 * user parses an XML body with PropertyValueHolderContentHandler bound to the restored build life,
 * then stores the build life and commits the unit of work. A GET returns one of two things: the
 * value of the single property named by the propName attribute as plain text, or all properties as
 * XML when that attribute is absent. Both forms resolve values through a LookupContext built from
 * the same build life.
 */
package com.torrotix.ubuild.web.restlet.buildlife.properties;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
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

public class BuildLifePropertiesResource extends UBuildServerResource {
    private final static Logger log = Logger.getLogger(BuildLifePropertiesResource.class);
    
    @Post
    public Representation postProperties(Representation input) throws Exception {
        Representation result;
        String buildLifeId = getRequestAttribute("buildLifeId");
        
        try {
        	// authorization - only admins or ubuild can set properties
            UBuildUser user = UnitOfWork.getCurrent().getUser();
        	if (!user.isAdmin() && !user.isUBuild()) {
        		throw new Exception(
        				TranslateMessage.translate("UserBuildLifePropertiesException"));
        	}
        	
        	BuildLife buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
            
            
        	// The handler is given the build life itself, and nothing else touches the build life
        	// between parsing and store, so the stored change is whatever the handler applied
        	// during the parse.
        	PropertyValueHolderContentHandler handler = 
            	new PropertyValueHolderContentHandler((PropertyValueHolder) buildLife);
	        
            SaxRepresentation saxRep = new SaxRepresentation(input);
            // Entity references in the posted XML are not expanded during the parse.
            saxRep.setExpandingEntityRefs(false);
            saxRep.parse(handler);
            
            // State is cleared only after a full parse; a parse error skips this step, the store
            // and the commit.
            handler.clearState();

            buildLife.store();
            UnitOfWork.getCurrent().commit();

            result = new StringRepresentation(
            		TranslateMessage.translate("PropertiesUploadedSuccessfully"));
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            result = new StringRepresentation(
            		TranslateMessage.translate("ErrorOccurredWithMessage", e.getMessage()));        
        }
        
        return result;
    }
    
    @Get
    public Representation getProperties() {
        Representation result;
        String buildLifeId = getRequestAttribute("buildLifeId");
        // Null when the request names no property, which selects the XML listing below instead of
        // a single value.
        String propName = getRequestAttribute("propName");

        try {
        	BuildLife buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
        	// One lookup context serves both the single-value branch and the full-listing branch.
        	LookupContext context = new LookupContext(buildLife);
        	if (propName != null) {
            	PropertyValueHolderHelper helper = new PropertyValueHolderHelper((PropertyValueHolder) buildLife, context);
        		result = new StringRepresentation(helper.getValue(propName));
        	}
        	else {
	        	PropertyValueHolderSaxRepresentation propRep = 
	        		new PropertyValueHolderSaxRepresentation((PropertyValueHolder) buildLife, context);
	        	
	        	result = propRep;
        	}
        }
        catch (Exception e) {
        	log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            // The error body follows the shape of the success body: plain text when one property
            // was asked for, XML otherwise.
            if (propName != null) {
            	result = new StringRepresentation(
                		TranslateMessage.translate("ErrorOccurredWithMessage", e.getMessage()));        
            }
            else {
            	result = new ExceptionSaxRepresentation(e);
            }
        }
        
        return result;
    }
    
}
