/*
 * Holds the counts and accumulated times for execute, commit and rollback calls recorded in one
 * profiling session, and renders them as one line of text. The package-private constructor sets
 * the values once, and they are only read afterwards. toString builds the line through a
 * Formatter, and formatSeconds turns each time into seconds with three decimal places.
 */
package com.torrotix.integration.origami.commons.util.dbprofiler;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.text.DecimalFormatSymbols;
import java.util.Formatter;
import java.util.Locale;

/**
 * An immutable object that represents the result of a profiling session.
 */
@BridgeMethodsAdded
public class DbProfile {

    private final long executeCount;
    private final long commitCount;
    private final long rollbackCount;
    private final long executeTimeNanos;
    private final long commitTimeNanos;
    private final long rollbackTimeNanos;
    
    /* package */ DbProfile(long executeCount, long commitCount, long rollbackCount,
            long executeTimeNanos, long commitTimeNanos, long rollbackTimeNanos) {
        this.executeCount = executeCount;
        this.commitCount = commitCount;
        this.rollbackCount = rollbackCount;
        this.executeTimeNanos = executeTimeNanos;
        this.commitTimeNanos = commitTimeNanos;
        this.rollbackTimeNanos = rollbackTimeNanos;
    }
    
    public long getExecuteCount() {
        return executeCount;
    }
    
    public long getCommitCount() {
        return commitCount;
    }
    
    public long getRollbackCount() {
        return rollbackCount;
    }
    
    public long getExecuteTimeNanos() {
        return executeTimeNanos;
    }
    
    public long getCommitTimeNanos() {
        return commitTimeNanos;
    }
    
    public long getRollbackTimeNanos() {
        return rollbackTimeNanos;
    }

    /**
     * Sum of the three timed categories; no separate total is stored, so it always matches the
     * parts.
     */
    public long getTotalTimeNanos() {
        return executeTimeNanos + commitTimeNanos + rollbackTimeNanos;
    }

    @Override
    public String toString() {
        // Locale.US fixes the grouping comma and, through formatSeconds, a '.' decimal separator
        // for the default string.
        Formatter f = new Formatter(Locale.US);
        toString(f);
        return f.toString();
    }

    /**
     * Writes "Ex=count, seconds; Cm=...; Rb=...; Tt=seconds" into the caller's formatter, whose
     * locale picks the separators.
     */
    public void toString(Formatter f) {
        f.format("Ex=%,d, ", getExecuteCount());
        formatSeconds(f, getExecuteTimeNanos());
        f.format("; Cm=%,d, ", getCommitCount());
        formatSeconds(f, getCommitTimeNanos());
        f.format("; Rb=%,d, ", getRollbackCount());
        formatSeconds(f, getRollbackTimeNanos());
        f.format("; Tt=");
        formatSeconds(f, getTotalTimeNanos());
    }
    
    private void formatSeconds(Formatter f, long nanos) {
        // Whole milliseconds; the sub-millisecond remainder is dropped, e.g. 1,234,567,890 ns
        // gives 1234 ms, printed as 1.234.
        long millis = nanos / 1000000;
        
        char decimalSeparator = '.';
        Locale locale = f.locale();
        // A formatter without a locale keeps the '.' default.
        if (locale != null) {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
            decimalSeparator = symbols.getDecimalSeparator();
        }

        f.format("%,d%c%03d", millis / 1000, decimalSeparator, millis % 1000);
    }
}
