/*
 * Alternates between the strings even and odd on each getNext call, while getLast repeats the
 * current value.
 */
package com.torrotix.ubuild.web.util;

/**
 * This class is used to keep track of the next odd or even state.
 * 
 */
public class EvenOdd {
    boolean even = true;
    
    public static final String EVEN_STR = "even";
    public static final String ODD_STR = "odd";
    
    /**
     * Overrides the field's initial true, so the first getNext flips false to true and returns
     * even.
     */
    public EvenOdd() {
        even = false;
    }

    public EvenOdd(EvenOdd eo) {
        even = eo.isEven();
    }
    
    public String getNext() {
        even = !even;
        return toString();
    }
    
    public String getLast() {
        return toString();
    }
    
    public boolean isEven() {
        return even;
    }

    public void setEven() {
        even = true;
    }

    public boolean isOdd() {
        return !even;
    }

    public void setOdd() {
        even = false;
    }

    public String toString() {
        return even?EVEN_STR:ODD_STR;
    }
}
