package com.torrotix.ubuild.web.validation.syntactic;

/**
 * Tests the length of a string.
 */
public class StringLengthValidator
implements Validator {
    
    private final int maximumLength;

    private final boolean nullPermitted;

    private boolean valid = false;
    private String value = null;


    /***************************************
     * Constructor.
     *
     * @param maximumLength non-negative, maximum size of string, inclusive.
     * @param nullPermitted If this is set to false, then null will be treated
     *   as invalid; if this is set to true, then null passed to the
     *   <code>validate</code> method is considered valid.
     */
    public StringLengthValidator(int maximumLength, boolean nullPermitted) {
        super();

        this.maximumLength = maximumLength;
        this.nullPermitted = nullPermitted;
    }

    
    public StringLengthValidator(int maximumLength) {
        this(maximumLength, false);
    }
    

    /**
     * @return maximum number of characters allowed.
     */
    public int getMaximumLength() {
        return maximumLength;
    }

    
    /**
     * @return <code>true</code> if null will pass the validation check; <code>false</code> if
     *   null will fail the validation check.
     */
    public boolean isNullPermitted() {
        return nullPermitted;
    }


    @Override
    public boolean validate(String value) {
        // The stored value is not cleared, so value() keeps the last valid non-null string through
        // null or rejected inputs.
        valid = false;

        // check for null
        if (nullPermitted && (value == null)) {
            // A permitted null leaves any earlier stored value in place.
            valid = true;
        }
        else if ((value != null) && (value.length() <= maximumLength)) {
            valid = true;
            this.value = value;
        }
                
        return valid;
    }


    /**
     * @return <code>true</code> if the validate() method was called and the
     *   value was valid; <code>false</code> if the validate() method wasn't
     *   called yet or if it was but the parameter was invalid.
     */
    public boolean isValid() {
        return valid;
    }


    /**
     * @return the last valid non-null String, or null if there is none.
     */
    public String value() {
        return value;
    }
    
    
    @Override
    public Object objectValue() {
        return value();
    }
    
    
    @Override
    public void reset() {
        valid = false;
        value = null;
    }
}
