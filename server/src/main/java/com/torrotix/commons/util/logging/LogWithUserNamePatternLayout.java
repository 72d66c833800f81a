/*
 * A log4j PatternLayout whose parser also understands the conversion character U, so patterns
 * given to it can include the current user's name; all other pattern handling stays with
 * PatternLayout.
 */
package com.torrotix.commons.util.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternParser;

public class LogWithUserNamePatternLayout
extends PatternLayout {
    /*-------------------------------------------------------------------------
     * Constructors
     *-----------------------------------------------------------------------*/
    public LogWithUserNamePatternLayout() {
        super();
    }

    /*-------------------------------------------------------------------------
     * Java Bean Properties
     *-----------------------------------------------------------------------*/
    private boolean ignoresThrowable = true;

    public void setIgnoresThrowable(boolean ignoresThrowable) {
        this.ignoresThrowable = ignoresThrowable;
    }
    /**
     * log4j appenders check this to decide whether to write an event's throwable themselves; the
     * default of true matches PatternLayout, which does not format throwables.
     */
    public boolean ignoresThrowable() {
        return ignoresThrowable;
    }

    /*-------------------------------------------------------------------------
     * PatternLayout Methods
     *-----------------------------------------------------------------------*/
    @Override
    public PatternParser createPatternParser(String pattern) {
        return new LogWithUserNamePatternParser(pattern);
    }
}
