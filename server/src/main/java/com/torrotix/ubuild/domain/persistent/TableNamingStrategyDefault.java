/*
 * Turns a class's simple name into an upper-case table name with an underscore in front of each
 * capital letter after the first. For example, com.acme.BuildLife becomes BUILD_LIFE.
 */
package com.torrotix.ubuild.domain.persistent;

public class TableNamingStrategyDefault
    extends TableNamingStrategy {
//**********************************************************************************************
// METHODS
//**********************************************************************************************
    /**
     * @see com.torrotix.ubuild.domain.persistent.TableNamingStrategy#getTableNameFor(java.lang.Class)
     */
    public String getTableNameFor(Class clazz) {
        String result = null;
        String name = clazz.getName();
        // Strips the package. A name with no dot, or a dot only at index 0, is used whole.
        int index = name.lastIndexOf('.');
        if (index > 0) {
            name = name.substring(index+1);
        }
        StringBuilder buf = new StringBuilder();
        // charAt(0) assumes a non-empty name, which a loaded class always has.
        buf.append(Character.toUpperCase(name.charAt(0)));
        for (int i = 1; i < name.length(); i++) {
            // Each capital after the first gets its own underscore, so a run of capitals splits
            // apart: URLPath becomes U_R_L_PATH.
            if (Character.isUpperCase(name.charAt(i))) {
                buf.append('_');
            }
            buf.append(Character.toUpperCase(name.charAt(i)));
        }
        result = buf.toString();
        return result;
    }}
