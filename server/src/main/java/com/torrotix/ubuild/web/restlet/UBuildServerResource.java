package com.torrotix.ubuild.web.restlet;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.resource.ServerResource;

/**
 * Subclass of ServerResource that re-implements getRequestAttribute so that 
 * "incorrectly" encoded passed parameters such as path elements will be 
 * decoded correctly. The extracted values are manually URL-decoded.
 */
public class UBuildServerResource extends ServerResource { 

    protected String getRequestAttribute(String name) {
        String s = null;
        Object o = getRequestAttributes().get(name);
        if (o == null) {
            o = getQuery().getValues(name);
        }
        if (o instanceof String) {
            s = (String)o;
            try {
                s = URLDecoder.decode(s, "UTF-8");
            }
            catch (UnsupportedEncodingException uee) {
                // Should never get this error because UTF-8 should always be supported
                throw new RuntimeException(uee);
            }
        }
        return s;
    }

}
