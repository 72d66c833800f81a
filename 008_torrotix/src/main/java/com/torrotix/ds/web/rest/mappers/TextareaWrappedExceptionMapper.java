/*
 * Turns a TextareaWrappedException into a 400 Bad Request HTML page whose body is a textarea
 * holding the exception message. If the cause is translatable, its message is swapped for the
 * translation. @Provider registers the mapper with the JAX-RS runtime, and it plugs into the
 * UCDExceptionMapper base through generateResponse.
 */
package com.torrotix.ds.web.rest.mappers;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.web.util.TextareaWrappedException;
import com.torrotix.ds.web.util.UCDExceptionMapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringEscapeUtils;

@Provider
public class TextareaWrappedExceptionMapper extends UCDExceptionMapper<TextareaWrappedException>{
    // Pads the response past 512 bytes so IE does not show its own error page instead
    private static final String IE_PADDING =
            "<!-- This is dummy text so we get past IE's default error pages for responses less than 512 bytes -->"
            + "<!-- This is dummy text so we get past IE's default error pages for responses less than 512 bytes -->"
            + "<!-- This is dummy text so we get past IE's default error pages for responses less than 512 bytes -->"
            + "<!-- This is dummy text so we get past IE's default error pages for responses less than 512 bytes -->"
            + "<!-- This is dummy text so we get past IE's default error pages for responses less than 512 bytes -->"
            + "<!-- This is dummy text so we get past IE's default error pages for responses less than 512 bytes -->";

    public TextareaWrappedExceptionMapper(){
        super();
    }

    @Override
    public Response generateResponse(TextareaWrappedException e){
        String message = e.getMessage();
        Throwable cause = e.getCause();
        // Only a TranslatableException cause is translated; any other cause, or no cause, leaves
        // the wrapper's message as it is.
        if (cause instanceof TranslatableException) {
            TranslatableException te = (TranslatableException)cause;
            // Replaces each occurrence of the cause's untranslated text inside the wrapper
            // message, so text the wrapper added around it is kept; e.g. "Upload failed: X"
            // becomes "Upload failed: " followed by the translation of X.
            message = message.replace(te.getMessage(), te.getTranslatedMessage());
        }
        // Escaping after translation stops characters such as < and & in either text from closing
        // the textarea or adding markup.
        message = StringEscapeUtils.escapeXml(message);
        String responseText = "<html>" + IE_PADDING + "<body>" + "<textarea>" + message + "</textarea>" + "</body>" + "</html>";
        return Response.status(Response.Status.BAD_REQUEST).entity(responseText).build();
    }
}
