/*
 * Extends log4j's PatternParser so that the conversion character U produces a converter for the
 * current user's name, while every other character goes to the base parser.
 */
package com.torrotix.commons.util.logging;

import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;

public class LogWithUserNamePatternParser
extends PatternParser {
    /*-------------------------------------------------------------------------
     * Constructors
     *-----------------------------------------------------------------------*/
    public LogWithUserNamePatternParser(String conversionPattern) {
        super(conversionPattern);
    }

    /*-------------------------------------------------------------------------
     * PatternParser Methods
     *-----------------------------------------------------------------------*/
    @Override
    public void finalizeConverter(char c) {
        PatternConverter pc = null;

        switch (c) {
            // Width and alignment modifiers written before U are not passed to this converter.
            case 'U':
                // This converter will get the Current User's name
                pc = new LogWithUserNamePatternConverter();
                // Clears the buffered text of the conversion just read, so it is not also emitted
                // as literal output.
                currentLiteral.setLength(0);
                addConverter(pc);
                break;

            default:
                super.finalizeConverter(c);
        }
    }
}
