/*
 * Buffers the tag body, Base64-encodes its UTF-8 bytes, and writes the ASCII result to the
 * enclosing writer in place of the body.
 */
package com.torrotix.anthill3.web.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.codec.binary.Base64;

public class EncodeBase64Tag extends BodyTagSupport 
{
    private static final long serialVersionUID = 1L;

    public EncodeBase64Tag() 
    {
    }

    @Override
    public int doStartTag() 
    {
        // Buffering is needed so doAfterBody can read the whole body and replace it.
        return EVAL_BODY_BUFFERED;
    }

    @Override
    public int doAfterBody() throws JspException 
    {
        try 
        {
            final String bodyString = getBodyContent().getString();

            // An empty body writes nothing at all, not even an empty encoding.
            if (bodyString != null && bodyString.length() > 0) 
            {
                final byte[] dataIn = bodyString.getBytes("UTF-8");
                final byte[] dataOut = Base64.encodeBase64(dataIn);

                getBodyContent().clearBody();
                getBodyContent().print(new String(dataOut, "US-ASCII"));
                getBodyContent().writeOut(getBodyContent().getEnclosingWriter());
            }
            // Returning SKIP_BODY means the body is evaluated and encoded only once.
            return SKIP_BODY;
        } 
        catch (final IOException ex) 
        {
            // Write failures are wrapped so the JSP engine reports them with the original cause.
            throw new JspException(ex);
        }
    }
}
