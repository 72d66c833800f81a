package com.torrotix.air.plugin.runtime;

/**
 * An interface for classes that support property referencing within
 * strings.
 *
 * Property expressions syntax:
 * ${ name } ${ env/name } // plugin properties
 * ${property: name } ${p: name } // plugin properties, left as is if not found
 * ${property?: name } ${p?: name } // optional plugin properties, empty if not found
 * ${agent: name } ${a: name } // agent tool properties, left as is if not found
 * ${agent?: name } ${a?: name } ${?: name } // optional agent tool properties, empty if not found
 *
 * If a prefix that is not listed above is used, we resolve the expression as if
 * the prefix was not supplied, e.g. ${xyz: name } will resolve to the value of
 * name and not be errored.
 */
public interface PropertyResolver {

    /**
     * Resolves any unresolved properties found in the given String to
     * values taken from the property map.
     *
     * @param input the String to be resolvd
     * 
     * @return the resolved String
     */
    public String resolve(String input);
}
