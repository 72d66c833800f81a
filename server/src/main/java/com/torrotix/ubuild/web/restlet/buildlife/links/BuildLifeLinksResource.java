/*
 * Serves the links of one build life, chosen by the buildLifeId request attribute. A POST parses
 * an XML links document with BuildLifeLinksContentHandler, adds each parsed link to the restored
 * build life, stores it and commits the current unit of work. A GET returns the stored links as
 * XML through BuildLifeLinksSaxRepresentation. Both methods turn exceptions raised inside their
 * try blocks into a 500 status with an error body.
 */
package com.torrotix.ubuild.web.restlet.buildlife.links;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildlife.BuildLifeLink;
import com.torrotix.ubuild.domain.security.UBuildUser;
import com.torrotix.ubuild.persistence.UnitOfWork;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.ext.xml.SaxRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;

public class BuildLifeLinksResource extends UBuildServerResource {
    private final static Logger log = Logger.getLogger(BuildLifeLinksResource.class);
    
    @Post
    public Representation postLinks(Representation input) throws Exception {
        Representation result;
        String buildLifeId = getRequestAttribute("buildLifeId");
        
        try {
        	// authorization - only admins or ubuild can set links
            UBuildUser user = UnitOfWork.getCurrent().getUser();
        	// A user who is neither an admin nor the ubuild user gets an exception here, before
        	// the build life is even restored.
        	if (!user.isAdmin() && !user.isUBuild()) {
        		throw new Exception(TranslateMessage.translate("UserBuildLifeLinksException"));
        	}
        	
        	// A non-numeric id fails in Long.valueOf with NumberFormatException, which the catch
        	// turns into a 500 reply.
        	BuildLife buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
            
        	BuildLifeLinksContentHandler handler = new BuildLifeLinksContentHandler();
            SaxRepresentation saxRep = new SaxRepresentation(input);
            // Entity references are left unexpanded while the request body is parsed.
            saxRep.setExpandingEntityRefs(false);
            saxRep.parse(handler);
            
            for (BuildLifeLink link : handler.getLinks()) {
            	buildLife.addLink(link);
            }
            handler.clearState();

            buildLife.store();
            // Nothing is committed unless parsing, adding every link and storing all succeed; any
            // exception jumps past this line to the catch.
            UnitOfWork.getCurrent().commit();

            result = new StringRepresentation("Links uploaded successfully");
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
    public Representation getLinks() {
        Representation result;
        String buildLifeId = getRequestAttribute("buildLifeId");

        try {
        	BuildLife buildLife = BuildLifeFactory.getInstance().restore(Long.valueOf(buildLifeId));
        	BuildLifeLinksSaxRepresentation linksRep = 
        		new BuildLifeLinksSaxRepresentation(buildLife.getLinks());
        	
        	result = linksRep;
        }
        catch (Exception e) {
        	log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());
            // GET failures answer with an XML error body, whereas POST failures above answer with
            // plain translated text.
            result = new ExceptionSaxRepresentation(e);
        }
        
        return result;
    }
}
