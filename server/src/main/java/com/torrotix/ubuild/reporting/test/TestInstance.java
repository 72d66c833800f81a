/*
 * Holds one test's outcome, fixed in the constructor and never changed: its suite, its name, a
 * pass flag, the raw result text, a message and its duration. The pass flag is stored apart from
 * the result text, so readers need not work out pass or fail from the text themselves.
 */
package com.torrotix.ubuild.reporting.test;

public class TestInstance {

    private final TestSuite suite;
    private final String name;
    private final boolean success;
    private final String result;
    private final String message;
    private final long duration;
    
    public TestInstance(TestSuite suite, String name, boolean success, String result, String message,
            long duration) {
        this.suite = suite;
        this.name = name;
        this.success = success;
        this.result = result;
        this.message = message;
        this.duration = duration;
    }

    public TestSuite getSuite() {
        return suite;
    }

    public String getName() {
        return name;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public long getDuration() {
        return duration;
    }
}
