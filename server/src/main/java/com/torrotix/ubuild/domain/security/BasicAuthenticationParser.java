package com.torrotix.ubuild.domain.security;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * If a request uses Basic Authentication, extract the username and password so
 * they can be used.
 *
 */
public class BasicAuthenticationParser {
    private static final Logger log = Logger.getLogger(BasicAuthenticationParser.class);
    
    public static final String AUTHORIZATION_HEADER = "Authorization";
    
    private String name = null;
    private String password = null;

    /**
     * Parses a string from the {@code Authorization} HTTP header.
     * Only the "Basic" auth scheme is supported.
     * @param authHeaderValue The value of an "Authorization" header.
     */
    public void parseHeaderValue(String authHeaderValue) {
        // Clear fields just in case we don't get anything.
        this.name = null;
        this.password = null;
        
        StringTokenizer st = new StringTokenizer(authHeaderValue);
        if (st.hasMoreTokens()) {
            String authType = st.nextToken();
            
            if (authType.equalsIgnoreCase("Basic")) {
                String credCode = st.nextToken();
                Base64 decoder = new Base64();
                try {
                    String creds = 
                            new String(decoder.decode(
                                    credCode.getBytes("US-ASCII")), "UTF-8");
                    String [] credArray = creds.split(":", 2);
                    if (credArray.length == 2) {
                        this.name = credArray[0];
                        this.password = credArray[1];
                    }
                }
                catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
            else {
                log.warn("Authorization header type of " + authType + 
                        " is not supported (only Basic)");
            }
        }
    }
    
    /**
     * Get name parsed from the "Authorization" HTTP header's value.
     * @return
     */
    public String getName() {
        return this.name;
    }

    /**
     * Get password parsed from the "Authorization" HTTP header's value.
     * @return
     */
    public String getPassword() {
        return this.password;
    }
}
