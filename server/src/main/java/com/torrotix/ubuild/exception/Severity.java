/*
 * Fixed set of two failure levels, ERROR and WARN, each backed by an int where a lower value means
 * more severe.
 */
package com.torrotix.ubuild.exception;

/**
 * represents the failure level of an exception or problem
 */
public class Severity
implements Comparable<Severity> {

    /**
     * ERROR's level 1 is below WARN's level 2, so ERROR.compareTo(WARN) gives 1 - 2 = -1 and
     * errors sort first.
     */
    public static final Severity ERROR = new Severity(1);
    public static final Severity WARN = new Severity(2);

    private int severity;

    private Severity(int severity) {
        this.severity = severity;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Severity) {
            Severity s = (Severity) obj;

            return (this.severity == s.severity);
        }
        return false;
    }

    public boolean isError() {
        return this.equals(ERROR);
    }

    public boolean isWarn() {
        return this.equals(WARN);
    }

    public int compareTo(Severity s) {
        return this.severity - s.severity;
    }

    public String toString() {
        if (isError()) {
            return "ERROR";
        }
        else if (isWarn()) {
            return "WARN";
        }
        else {
            // Not reached through the two constants, since the private constructor lets only they
            // be created.
            return super.toString();
        }
    }

    public int hashCode() {
        return this.severity;
    }
}
