package com.torrotix.integration.origami.commons.lang.text;

import java.text.Format;
import java.util.Locale;

/**
 * Factory creating java.text.Format instances based on type, style
 * and locale.
 */
public interface FormatFactory {

    /**
     * Get a Format instance based on the specified params.
     *
     * @param name The format type
     * @param arguments A String representing the arguments for the format
     * @param locale The Locale
     * @return the Format instance
     */
    Format getFormat(String name, String arguments, Locale locale);

}
