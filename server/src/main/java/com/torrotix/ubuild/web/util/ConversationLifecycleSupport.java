/*
 * Declares an empty marker interface with no methods.
 */
package com.torrotix.ubuild.web.util;

public interface ConversationLifecycleSupport {

}
