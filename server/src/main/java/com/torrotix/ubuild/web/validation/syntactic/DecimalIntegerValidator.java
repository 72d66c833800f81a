package com.torrotix.ubuild.web.validation.syntactic;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Validates a string parameter to be an decimal representation of an integer.  Both
 * negative and 0 and positive values are allowed.  Whitespace is disallowed.  Sign
 * prefixes are allowed.  Leading '0's are allowed.  Can be set to accept just an
 * empty string (sometimes used for form fields), or to null values.
 */
public class DecimalIntegerValidator
implements Validator {

    private final BigInteger minimumValue;
    private final BigInteger maximumValue;
    
    private final boolean nullPermitted;

    private boolean valid;
    private BigInteger value;


    /***************************************
     * Constructor.
     *
     * @param minimumValue smallest value allowed, inclusive.
     * @param maximumValue largest value allowed, inclusive.
     * @param nullPermitted If this is set to false, then null will be treated
     *   as invalid; if this is set to true, then null or an empty string passed
     *   to the <code>validate</code> method is considered valid.
     */
    public DecimalIntegerValidator(
            BigInteger minimumValue,
            BigInteger maximumValue,
            boolean nullPermitted) {
        super();

        this.minimumValue = minimumValue;
        this.maximumValue = maximumValue;
        this.nullPermitted = nullPermitted;
    }
    
    /** see other constructor */
    public DecimalIntegerValidator(long minimumValue, long maximumValue, boolean nullPermitted) {
        this(BigInteger.valueOf(minimumValue), BigInteger.valueOf(maximumValue), nullPermitted);
    }


    @Override
    public boolean validate(String value) {
        // Both fields are cleared first, so a failed call never leaves an earlier value behind.
        valid = false;
        this.value  = null;

        // check for null
        if (isNullPermitted()
        && ((value == null) || (value.equals("")))) {
            valid = true;
        }
        else if (value != null) {
            try {
                // Accepts an optional sign and leading zeros but no whitespace, so "+007" parses
                // to 7 and " 7" fails.
                BigInteger biValue = new BigInteger(value);
                
                // Both bounds are inclusive: with a range of 0 to 1, only 0 and 1 pass.
                if ((minimumValue.compareTo(biValue) <= 0)
                &&  (maximumValue.compareTo(biValue) >= 0)) {
                    valid = true;
                    this.value = biValue;
                }
            }
            catch (NumberFormatException e) {
                valid = false;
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
     * @return value as a BigInteger, or null if the value wasn't valid.   
     */
    public BigInteger value() {
        return value;
    }
    
    
    /**
     * @return value as a BigDecimal, or null if the value wasn't valid.   
     */
    public BigDecimal bigDecimalValue() {
        BigDecimal result = null;
        BigInteger value = value();
        if (value != null) {
            result = new BigDecimal(value);
        }
        
        return result;
    }
    
    
    public Integer integerObjectValue() {
        Integer result = null;
        BigInteger value = value();
        // Values outside the int range return null rather than a wrapped int.
        if ((value != null) && (value.compareTo(BigInteger.valueOf(Integer.MAX_VALUE)) <= 0)
        && (value.compareTo(BigInteger.valueOf(Integer.MIN_VALUE)) >= 0)) {
            result = new Integer(value.intValue());
        }
        
        return result;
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


    public boolean isNullPermitted() {
        return nullPermitted;
    }
}
