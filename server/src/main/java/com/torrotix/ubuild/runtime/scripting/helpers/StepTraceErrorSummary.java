/*
 * Serializable holder for a step's name and URL plus three pairs of fields, a URL and error text
 * each for log, output and error, exposed through getters and setters with no logic.
 */
package com.torrotix.ubuild.runtime.scripting.helpers;

import java.io.Serializable;

public class StepTraceErrorSummary implements Serializable {

    /**
     * Fixed so serialized summaries stay compatible across recompiles while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 364523546521735481L;

    private String stepName = null;
    private String stepURL = null;

    /**
     * These six are protected, so subclasses and classes in this package can read and write them
     * directly, without the setters.
     */
    protected String logURL;
    protected String logErrors;
    protected String outputURL;
    protected String outputErrors;
    protected String errorURL;
    protected String errorErrors;
    
    public String getStepName() {
        return this.stepName;
    }
    
    public void setStepName(String stepName) {
        this.stepName = stepName;
    }
    
    public String getStepURL() {
        return this.stepURL;
    }
    
    public void setStepURL(String stepURL) {
        this.stepURL = stepURL;
    }

    public String getLogErrors() {
        return this.logErrors;
    }
    
    public void setLogErrors(String logErrors) {
        this.logErrors = logErrors;
    }

    public String getLogURL() {
        return this.logURL;
    }
    
    /**
     * Package-private, like the other two URL setters, so only code in this package can set URLs,
     * while the error-text setters are public.
     */
    void setLogURL(String logURL) {
        this.logURL = logURL;
    }

    public String getOutputErrors() {
        return this.outputErrors;
    }
    
    public void setOutputErrors(String outputErrors) {
        this.outputErrors = outputErrors;
    }
    
    public String getOutputURL() {
        return this.outputURL;
    }
    
    void setOutputURL(String outputURL) {
        this.outputURL = outputURL;
    }

    public String getErrorErrors() {
        return this.errorErrors;
    }

    public void setErrorErrors(String errorErrors) {
        this.errorErrors = errorErrors;
    }
    public String getErrorURL() {
        return this.errorURL;
    }

    void setErrorURL(String errorURL) {
        this.errorURL = errorURL;
    }

}
