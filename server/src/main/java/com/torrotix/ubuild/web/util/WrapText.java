/*
 * Inserts "<br>" after every maxWidth characters, and returns null or short input unchanged. For
 * example, "abcdefg" at width 3 becomes "abc<br>def<br>g". An exact multiple such as "abcdef"
 * gives "abc<br>def", with no trailing break.
 */
package com.torrotix.ubuild.web.util;

public class WrapText {

    public static String wrapText(String val, int maxWidth) {
        if (val == null || val.length() <= maxWidth) {
            return val;
        }
        
        String result = "";
        int idx = 0;
        do {
            result += val.substring(idx, idx + maxWidth) + "<br>";
            idx += maxWidth;
            if (idx < val.length() && idx + maxWidth >= val.length()) {
                break;
            }
        } while (idx < val.length());
        result += val.substring(idx, val.length());
        
        return result;
    }
}
