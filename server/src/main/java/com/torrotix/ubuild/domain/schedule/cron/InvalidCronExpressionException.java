/*
 * Checked exception that setCronExpression throws when Quartz cannot parse or evaluate an
 * expression. The four constructors mirror those of Exception.
 */
package com.torrotix.ubuild.domain.schedule.cron;

public class InvalidCronExpressionException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public InvalidCronExpressionException() {
        super();
    }

    public InvalidCronExpressionException(String msg) {
        super(msg);
    }

    public InvalidCronExpressionException(Throwable t) {
        super(t);
    }
    
    public InvalidCronExpressionException(String msg, Throwable t) {
        super(msg, t);
    }
}
