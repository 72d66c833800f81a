package com.torrotix.commons.math;

/**
 * Calculates the greatest common divisor and least common multiples of two integers.
 */
public class EuclideanAlgorithm {
    /**
     * Calculates the greatest common divisor (gcd) of a and b.
     * 
     * @param a a natural number, n >= 0
     * @param b a natural number, n >= 0
     * @return the gcd of a and b
     * @throws IllegalArgumentException if a or b is negative, or both are zero
     */
    public static int gcd(int a, int b) {
        if (a < 0 || b < 0) {
            throw new IllegalArgumentException("The parameters a and b must be natural numbers.");
        }
        if (a == 0 && b == 0) {
            throw new IllegalArgumentException("The parameters a and b must not both be zero!");
        }
        
        // Example gcd(12, 18): (12,18) -> (18,12) -> (12,6) -> (6,0), giving 6. If a is 0, the
        // first pass swaps and returns b.
        while (b != 0) {
            int t = b;
            b = a % b;
            a = t;
        }
        
        return a;
    }
    
    /**
     * Calculates the greatest common divisor (gcd) of a and b.
     * 
     * @param a a natural number, n >= 0
     * @param b a natural number, n >= 0
     * @return the gcd of a and b
     * @throws IllegalArgumentException if a or b is negative, or both are zero
     */
    public static long gcd(long a, long b) {
        if (a < 0 || b < 0) {
            throw new IllegalArgumentException("The parameters a and b must be natural numbers.");
        }
        if (a == 0 && b == 0) {
            throw new IllegalArgumentException("The parameters a and b must not both be zero!");
        }
        
        // Same loop as the int version, in long arithmetic.
        while (b != 0) {
            long t = b;
            b = a % b;
            a = t;
        }
        
        return a;
    }

    /**
     * Calculates the least common multiple (lcm) of a and b.
     * 
     * @param a a natural number, n >= 0
     * @param b a natural number, n >= 0
     * @return the lcm of a and b
     */
    public static int lcm(int a, int b) {
        // Returning 0 here also keeps gcd from rejecting (0, 0). Negative nonzero arguments still
        // throw from gcd.
        if (a == 0 || b == 0) {
            return 0;
        }
        
        // Example lcm(4, 6): gcd is 2, and (4 / 2) * 6 = 12. The result still wraps if the true
        // lcm exceeds Integer.MAX_VALUE.
        int gcd = gcd(a, b);
        
        // divide first to avoid overflow of the intermediate product
        return (a / gcd) * b;
    }
    
    /**
     * Calculates the least common multiple (lcm) of a and b.
     * 
     * @param a a natural number, n >= 0
     * @param b a natural number, n >= 0
     * @return the lcm of a and b
     */
    public static long lcm(long a, long b) {
        if (a == 0 || b == 0) {
            return 0;
        }
        
        // Same computation as the int version. The result wraps beyond Long.MAX_VALUE.
        long gcd = gcd(a, b);
        
        // divide first to avoid overflow of the intermediate product
        return (a / gcd) * b;
    }

    private EuclideanAlgorithm() {
        // instantiation not allowed
    }
}
