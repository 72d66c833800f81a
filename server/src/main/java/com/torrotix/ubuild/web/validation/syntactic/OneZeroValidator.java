package com.torrotix.ubuild.web.validation.syntactic;

/**
 * Checks if a string is one of two representations of booleans:
 * "1" or "0";<br /> 1 is <code>true</code>, 0 is <code>false</code>
 * 
 * @see DecimalIntegerValidator
 */
public class OneZeroValidator
extends DecimalIntegerValidator  {
    
    
    public OneZeroValidator(boolean nullPermitted) {
        // The inclusive range 0 to 1 also accepts forms like "00" and "+1", because parsing is
        // numeric.
        super(0, 1, nullPermitted);
    }
}
