/*
 * Holds the name of the HTTP header that carries an error message.
 */
package com.torrotix.ubuild.web.rest;

public interface RestConstants {
    public static final String HEADER_ERROR_MESSAGE = "Error-Message";

}
