package com.torrotix.ubuild.domain.source;

/**
 * Interface for configurations that represent labeling with source
 */
public interface LabelStepConfig {
    
    /**
     * Label text and the message that go with a labeling step.
     */
    String getLabelString();
    
    void setLabelString(String labelString);
    
    String getMessage();
    
    void setMessage(String message);

}
