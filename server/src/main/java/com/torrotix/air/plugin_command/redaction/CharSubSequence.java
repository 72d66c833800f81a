/*
 * A read-only window onto a range of another character sequence, addressed by offsets from the
 * window's own start. Reads translate indexes into the backing sequence without copying
 * characters, and subSequence returns a new window on the same backing sequence rather than
 * wrapping this one.
 */
package com.torrotix.air.plugin_command.redaction;

/**
 * An immutable CharSequence that encapsulates a portion of another CharSequence.
 */
final class CharSubSequence implements CharSequence {
    
    //------------------------------------------------------------------------------------------------
    // Instance variables
    //------------------------------------------------------------------------------------------------
    private final CharSequence cs;
    
    private final int startIndex;
    
    private final int endIndex;
    
    //------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------
    /**
     * Constructor.
     * @param cs The original sequence of characters.
     * @param start The first character in the subsequence (inclusive).
     * @param end The end of the subsequence (exclusive).
     */
    CharSubSequence(CharSequence cs, int start, int end) {
        // Throws NullPointerException for a null sequence before its length is read.
        cs.getClass();
        if (start < 0) {
            throw new StringIndexOutOfBoundsException(start);
        } 
        // Only the end is checked against the backing length, because a non-negative start that is
        // not past the end is then also in range.
        if (end > cs.length()) {
            throw new StringIndexOutOfBoundsException(end);
        }
        if (start > end) {
            throw new StringIndexOutOfBoundsException(end - start);
        }
        
        this.cs = cs;
        this.startIndex = start;
        this.endIndex = end;
    }

    //------------------------------------------------------------------------------------------------
    // Public
    //------------------------------------------------------------------------------------------------

    /**
     * @see java.lang.CharSequence#length()
     */
    @Override
    public int length() {
        // For example, start 2 and end 5 give length 3.
        return endIndex - startIndex;
    }

    /**
     * @see java.lang.CharSequence#charAt(int)
     */
    @Override
    public char charAt(int index) {
        if ((index < 0) || (index >= length())) {
            throw new StringIndexOutOfBoundsException(index);
        }
        
        // With start 2, index 1 reads the backing sequence's character 3.
        return cs.charAt(startIndex + index);
    }

    /**
     * @see java.lang.CharSequence#subSequence(int, int)
     */
    @Override
    public CharSequence subSequence(int start, int end) {
        if (start < 0) {
            throw new StringIndexOutOfBoundsException(start);
        } 
        // These bounds are relative to this window, not to the backing sequence.
        if (end > length()) {
            throw new StringIndexOutOfBoundsException(end);
        }
        if (start > end) {
            throw new StringIndexOutOfBoundsException(end - start);
        }
        
        // For a window of [2,5), subSequence(1,3) becomes backing range [3,5), which the
        // constructor checks again.
        start = startIndex + start;
        end = startIndex + end;
        
        return new CharSubSequence(cs, start, end);
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.cs.subSequence(startIndex, endIndex).toString();
    }
}
