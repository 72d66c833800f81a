package com.torrotix.ubuild.web.validation.syntactic;

/**
 * Performs validation of a string parameter.
 */
public interface Validator {


    /***************************************
     * Performs validation.
     * 
     * @param value The string parameter passed in the http request.
     * @return <code>true</code> if the value passee is valid, otherwise
     *   <code>false</code>.  
     */
    public boolean validate(String value);

    
    /**
     * @return <code>true</code> if the validate() method was called and the
     *   value was valid.
     *   
     *   <code>false</code> if the validate() method wasn't called yet
     *   or if it was the parameter was invalid.
     */
    public boolean isValid();
    
    
    /**
     * @return the parsed, typed value as an Object, or null if the value wasn't valid.  Some
     *   additional casting may be required for your use case.
     */
    public Object objectValue();

    /***************************************
     * Resets the valid flag and value so that object can be reused for other
     * request parameters.
     */
    public void reset();
}
