/*
 * Answers GET requests for the properties of the build request that originated a build life. It
 * parses the build life id, restores the build life, takes its originating request and builds a
 * LookupContext on it. With a propName attribute, the one resolved value is returned as plain
 * text; without it, every property is returned as XML. Any exception is logged, turned into a 500
 * status and answered in the same form as the request.
 */
package com.torrotix.ubuild.web.restlet.originating.request;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.domain.buildlife.BuildLifeFactory;
import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.domain.property.PropertyValueHolder;
import com.torrotix.ubuild.runtime.scripting.LookupContext;
import com.torrotix.ubuild.web.restlet.UBuildServerResource;
import com.torrotix.ubuild.web.restlet.common.ExceptionSaxRepresentation;
import com.torrotix.ubuild.web.restlet.common.PropertyValueHolderHelper;
import com.torrotix.ubuild.web.restlet.common.PropertyValueHolderSaxRepresentation;

import org.apache.log4j.Logger;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;

/**
 * This class implements a resource for dealing with properties for
 * the originating build request of a build life.
 *
 */
public class OriginatingRequestPropertiesResource extends UBuildServerResource {

    private static final Logger log = 
        Logger.getLogger(OriginatingRequestPropertiesResource.class);

    @Get
    public Representation getProperties() {
        String buildLifeId = getRequestAttribute("buildLifeId");
        String propertyName = getRequestAttribute("propName");

        Representation result;
        try {
            // Long.valueOf throws NumberFormatException for a missing or non-numeric id such as
            // "abc", which lands in the catch as a 500.
            Long id = Long.valueOf(buildLifeId);
            BuildLife buildLife = BuildLifeFactory.getInstance().restore(id);
            BuildRequest originatingRequest = buildLife.getOriginatingRequest();
            LookupContext context = new LookupContext(originatingRequest);
            if (propertyName != null) {
                PropertyValueHolderHelper helper = 
                    new PropertyValueHolderHelper((PropertyValueHolder) originatingRequest, context);
                result = new StringRepresentation(helper.getValue(propertyName));
            }
            else {
                result = new PropertyValueHolderSaxRepresentation((PropertyValueHolder) originatingRequest, context);
            }
            
        }
        catch (Exception e) {
            log.error("Service error: " + e.getMessage(), e);
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, e.getMessage());

            // Because propertyName is read before the try, the catch can still tell which form the
            // client asked for.
            if (propertyName != null) {
                result = new StringRepresentation(
                    TranslateMessage.translate("ErrorWithColon") + " " + e.getMessage() + ".");
            }
            else {
                result = new ExceptionSaxRepresentation(e);
            }
            
        }
        return result;
    }
}
