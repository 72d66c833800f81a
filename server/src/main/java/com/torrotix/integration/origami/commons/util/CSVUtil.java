package com.torrotix.integration.origami.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public class CSVUtil {

    /**
     * <p>The multiple strategies applied to the escaped output may be summarized as follows:</p>
     *
     * <ol>
     * <li>If there is a quote character in the text, replace each with 2 quote characters and surround with quotes.</li>
     * <li>If there is a space, comma, newline, carriage return or tab, surround with quotes.</li>
     * </ol>
     *
     * <p>Otherwise a simple text value.</p>
     *
     * @param   value   Value to escape.
     * @return  Escaped value that may be embedded into a CSV field.
     */
    public static String escapeValue(String value) {
        // if null then emit the empty string
        String escapedValue = "";

        // Null and empty input both give the empty string.
        if (value != null && value.length() > 0) {
            escapedValue = value;
            boolean addQuotes = false;

            // for each quote, add another quote
            if (escapedValue.indexOf("\"") >= 0) {
                addQuotes = true;
                // Quotes are doubled before the value is wrapped, so the wrapping quotes are not
                // doubled. The text say "hi" becomes "say ""hi""".
                escapedValue = escapedValue.replaceAll("\"", "\"\"");
            }

            // if space, comma, newline, carriage return, horizontal tab
            if (escapedValue.indexOf(32) >= 0 ||
                escapedValue.indexOf(44) >= 0 ||
                escapedValue.indexOf(10) >= 0 ||
                escapedValue.indexOf(13) >= 0 ||
                escapedValue.indexOf(9) >= 0) {
                addQuotes = true;
            }

            // Any one trigger is enough. A value with none of them is returned unquoted.
            if (addQuotes) {
                escapedValue = "\"" + escapedValue + "\"";
            }
        }
        return escapedValue;
    }
}
