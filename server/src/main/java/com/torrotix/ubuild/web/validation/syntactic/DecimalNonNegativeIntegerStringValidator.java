package com.torrotix.ubuild.web.validation.syntactic;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * Validates a string parameter to be an decimal representation of a non-negative
 * integer.  Leading '0's are allowed.  Any value of 0 or greater is allowed.
 * Can be set to accept just an empty string (sometimes used for
 * form fields), or to null values.
 */
public class DecimalNonNegativeIntegerStringValidator
implements Validator {

    /**
     * \d* also matches the empty string, so minimumLength alone decides whether "" passes when
     * nulls are not permitted.
     */
    private final static Pattern nonNegativeDecimalIntegerPattern = Pattern.compile("\\d*");


    private final int minimumLength;
    private final int maximumLength;
    private final boolean nullPermitted;

    private boolean valid = false;
    private String value = null;



    /***************************************
     * Constructor.
     *
     * @param minimumLength greater than or equal to 0; use 0 to allow an empty-string.
     * @param maximumLength maximum number of characters allowed, inclusive.
     * @param nullPermitted If this is set to false, then null will be treated
     *   as invalid; if this is set to true, then null or an empty string passed
     *   to the <code>validate</code> method is considered valid.
     */
    public DecimalNonNegativeIntegerStringValidator(
            int minimumLength,
            int maximumLength,
            boolean nullPermitted) {
        super();

        this.minimumLength = minimumLength;
        this.maximumLength = maximumLength;
        this.nullPermitted = nullPermitted;
    }


    /***************************************
     * Constructor.  Sets the minumum length to zero.
     *
     * @param maximumLength greater than 0.
     */
    public DecimalNonNegativeIntegerStringValidator(int maximumLength) {
        // Nulls are rejected, but with a minimum length of 0 an empty string still reaches the
        // length and pattern checks and passes.
        this(0, maximumLength, false);
    }


    /**
     * @return minimum number of characters allowed, inclusive; set to 0 to allow an
     *   empty-string.
     */
    public int getMinimumLength() {
        return minimumLength;
    }


    /**
     * @return maximum number of characters allowed, inclusive.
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
        valid = false;
        // Cleared first so an input of the wrong length never leaves an earlier value in place.
        this.value  = null;

        // check for null
        if (nullPermitted
        && ((value == null) || (value.equals("")))) {
            // The empty string is accepted here without a length check, and the value stays null.
            valid = true;
        }
        else if (value != null) {
            // Lengths are inclusive character counts. With a range of 1 to 3, "042" passes and
            // "1234" is rejected before the pattern is tried.
            if ((value.length() >= minimumLength) && (value.length() <= maximumLength)) {
                if (nonNegativeDecimalIntegerPattern.matcher(value).matches()) {
                    valid = true;
                }

                this.value = value;
            }
        }

        return valid;
    }


    /**
     * @return <code>true</code> if the validate() method was called and the
     *   value was valid; <code>false</code> if the validate() method wasn't
     *   called yet or if it was but the parameter was invalid.
     */
    @Override
    public boolean isValid() {
        return valid;
    }


    /**
     * @return value as a String, or null if it was null, empty or of a
     *   disallowed length.
     */
    public String value() {
        return value;
    }
    
    
    @Override
    public Object objectValue() {
        return value();
    }
    
    
    /**
     * @return value as a BigInteger, or null if there is no value.
     */
    public BigInteger bigIntegerValue() {
        BigInteger result = null;
        String value = value();
        if (value != null) {
            // Each conversion parses the stored string again on every call instead of caching a
            // number.
            result = new BigInteger(value);
        }
        
        return result;
    }
    
    
    /**
     * @return value as a BigDecimal, or null if there is no value.
     */
    public BigDecimal bigDecimalValue() {
        BigDecimal result = null;
        String value = value();
        if (value != null) {
            result = new BigDecimal(value);
        }
        
        return result;
    }
    
    
    /**
     * @return value as an Integer, or null if there is no value.
     */
    public Integer integerObjectValue() {
        Integer result = null;
        String value = value();
        if (value != null) {
            result = new Integer(value);
        }
        
        return result;
    }
    
    
    /**
     * @return value as a Long, or null if there is no value.
     */
    public Long longObjectValue() {
        Long result = null;
        String value = value();
        if (value != null) {
            result = new Long(value);
        }
        
        return result;
    }
    
    
    public int intValue() {
        // Returns 0 when there is no value, so 0 and absent look the same; use integerObjectValue
        // to tell them apart.
        int result = 0;
        Integer value = integerObjectValue();
        if (value != null) {
            result = value;
        }
        
        return result;
    }
    
    
    public long longValue() {
        long result = 0;
        Long value = longObjectValue();
        if (value != null) {
            result = value;
        }
        
        return result;
    }
    
    
    @Override
    public void reset() {
        valid = false;
        value = null;
    }
}
