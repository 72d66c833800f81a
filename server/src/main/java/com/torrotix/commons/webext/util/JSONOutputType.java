package com.torrotix.commons.webext.util;

/**
 * The parts of an object a REST resource puts in its JSON: the basic properties, the linked
 * objects, the extended details, or all of them.
 */
public enum JSONOutputType {
    BASIC,
    LINKED,
    EXTENDED,
    ALL;
}
