/*
 * Supplies the text for the U conversion in a log pattern. It returns the name of the user that
 * SecurityHelper reports for the current call, or "(unknown)" when that lookup returns null.
 */
package com.torrotix.commons.util.logging;

import com.torrotix.ubuild.domain.security.SecurityHelper;
import com.torrotix.ubuild.domain.security.UBuildUser;

import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class LogWithUserNamePatternConverter
extends PatternConverter {
    /*-------------------------------------------------------------------------
     * Constructors
     *-----------------------------------------------------------------------*/
    public LogWithUserNamePatternConverter() {
    }

    /*-------------------------------------------------------------------------
     * PatternConverter Methods
     *-----------------------------------------------------------------------*/
    @Override
    protected String convert(LoggingEvent event) {
        // A new SecurityHelper is created for every logged event, and the event itself is never
        // consulted.
        UBuildUser currUser = new SecurityHelper().getCurrentUser();
        String result = null;

        if (currUser != null) {
            result = currUser.getName();
        }
        else {
            result = "(unknown)";
        }

        return result;
    }
}
