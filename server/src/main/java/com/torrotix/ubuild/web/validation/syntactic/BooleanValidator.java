/*
 * Parses a request string into a Boolean by comparing it with two configured spellings for true
 * and false, exactly or ignoring case, and accepts null only when allowed. validate stores its
 * outcome in fields that isValid, value, booleanValue and objectValue read afterwards, and reset
 * clears them for reuse with another parameter.
 */
package com.torrotix.ubuild.web.validation.syntactic;

/**
 * Validates a string parameter which can represent true or false.
 */
public class BooleanValidator
implements Validator {

    protected final String trueRepresentation;
    protected final String falseRepresentation;
    protected final boolean caseSensitive;
    protected final boolean nullPermitted;

    /**
     * Set only when validate accepts the input; a failing call leaves it as it was.
     */
    protected Boolean value = null;
    protected boolean valid = false;

    public BooleanValidator(String trueRepresentation,
            String falseRepresentation, boolean caseSenstive, boolean nullPermitted) {
        super();
        
        this.trueRepresentation = trueRepresentation;
        this.falseRepresentation = falseRepresentation;
        this.caseSensitive = caseSenstive;
        this.nullPermitted = nullPermitted;
    }


    public boolean validate(String newValue) {
        valid = false;
        // Null is accepted here with a null value; when not permitted, it matches neither spelling
        // and fails.
        if (isNullPermitted() && (newValue == null)) {
            valid = true;
            this.value = null;

        } else if (isCaseSensitive()) {
            // True is checked first, so equal spellings always give TRUE.
            if (trueRepresentation.equals(newValue)) {
                valid = true;
                value = Boolean.TRUE;
            }
            else if (newValue != null && falseRepresentation.equals(newValue)) {
                valid = true;
                value = Boolean.FALSE;
            }
        }
        else {
            // With spellings "Yes" and "No", input "YES" gives TRUE here but fails when
            // case-sensitive.
            if (trueRepresentation.equalsIgnoreCase(newValue)) {
                valid = true;
                value = Boolean.TRUE;
            }
            else if (newValue != null && falseRepresentation.equalsIgnoreCase(newValue)) {
                valid = true;
                value = Boolean.FALSE;
            }
        }

        return valid;
    }


    public boolean isValid() {
        return valid;
    }
    

    public Boolean value() {
        return value;
    }
    
    
    /**
     * A null value reads as false.
     */
    public boolean booleanValue() {
        return Boolean.TRUE.equals(value);
    }
    
    
    @Override
    public Object objectValue() {
        return value();
    }
    
    
    public void reset() {
        value = null;
        valid = false;
    }


    public boolean isNullPermitted() {
        return nullPermitted;
    }


    public boolean isCaseSensitive() {
        return caseSensitive;
    }


    public String getTrueRepresentation() {
        return trueRepresentation;
    }


    public String getFalseRepresentation() {
        return falseRepresentation;
    }
}
