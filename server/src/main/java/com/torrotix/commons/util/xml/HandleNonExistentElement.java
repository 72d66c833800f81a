/*
 * Declares a marker interface with no methods for types to implement.
 */
package com.torrotix.commons.util.xml;

public interface HandleNonExistentElement {
}
