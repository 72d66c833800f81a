/*
 * Shared constant naming the message type used for error messages.
 */
package com.torrotix.air.devilfish.common;

public interface SaContainerConstants {
    public static final String MSG_TYPE_ERROR = "error";
}
