package com.torrotix.air.plugin_command.redaction;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class responsible for accurately redacting a string when the string is being input as a stream.
 * 
 */
public class Redactor {
    
    //------------------------------------------------------------------------------------------------
    // Instance variables
    //------------------------------------------------------------------------------------------------
    
    /**
     * String value used in place of a redacted string.
     */
    public static final String MASK = "****";
    
    /**
     * Ordered longest first, with equal lengths in reverse natural order. first() is therefore the
     * longest value, and equal strings collapse into one entry.
     */
    private TreeSet<String> secureProperties;
    
    /**
     * Text received but not yet emitted. index is an offset into this buffer, not into the whole
     * stream.
     */
    private String input = "";
    
    /**
     * Current position in the input stream.
     */
    private int index = 0;
    
    /**
     * Count of secure values found in the input stream.
     */
    private int secureValuesFound = 0;
    
    /**
     * The largest number of characters some secure value will contain. We take this value and roughly 
     * doubling it so that we can make sure we have read enough in front of the index being checked for
     * overlapping secure values. ie: "ab" and "bc" - if we are at "a" on the first pass and stop after we 
     * find the redactable string "ab", then on the next pass we will be at "b". We copy it to the output
     * since there is no secure string that is a single character. However, the next character "c" will 
     * actually become "****" because of the overlap of the secure values "ab" and "bc".
     */
    int possibleRedactionRange = -1;
    
    private Comparator<String> secValComparator = new Comparator<String>() {
        public int compare(String s1, String s2) {
            // default to 0 if lengths match
            int compVal = 0;
            
            // Lengths are compared explicitly rather than subtracted.
            if (s2.length() > s1.length()) {
                compVal = 1;
            }
            else if (s2.length() < s1.length()) {
                compVal = -1;
            }
            else {
                // if lengths match, compare in reverse order 
                // to get like Strings together
                compVal = s2.compareTo(s1);
            }
            
            return compVal;
        }
    };
    
    //------------------------------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------------------------------

    /**
     * Constructor
     * @param secureValues A collection containing the secure values to redact.
     */
    public Redactor(Collection<String> secureValues) {
        secureProperties = new TreeSet<String>(secValComparator);
        secureProperties.addAll(secureValues);
    }

    public Redactor() {
        secureProperties = new TreeSet<String>(secValComparator);
    }

    //------------------------------------------------------------------------------------------------
    // Public
    //------------------------------------------------------------------------------------------------

    /**
     * Redact a string based on passed in secure values. 
     * @param secureValues The values we want to redact from the string
     * @param src The value we want redaction to happen on
     * @return The redacted value
     */
    public String redact(Set<String> secureValues, String src) {
        // Replaces the whole set of values, then treats src as end of input, so any text buffered
        // from earlier calls is also emitted.
        clearSecureProperties();
        for (String secureValue : secureValues) {
            addSecureProperty(secureValue);
        }
        return redact(src, true);
    }
    
    /**
     * Removes all instances of secure values from the input, including partial values that make their way
     * to the complete value as more characters are fed to the method. Assumes all input has been supplied.
     * @param src A string that should not contain any secure values.
     * @return The redacted string.
     */
    public String redact(String src) {
        return redact(src, true);
    }
    
    /**
     * Removes all instances of secure values from the input, including partial values that make their way
     * to the complete value as more characters are fed to the method. 
     * @param src A string that should not contain any secure values.
     * @param atEndOfInput should be true if redacting the last block, false if unsure.
     * @return The redacted string.
     */
    public String redact(String src, boolean atEndOfInput) {
        
        updateInput(src);
        
        StringBuilder stringBuilder = new StringBuilder();
        
        // Recomputed on every call because values can be added or removed between calls.
        updatePossibleRedactionRange();
        
        // With nothing to redact, everything buffered is returned, including text held back
        // earlier, and the buffer is reset.
        if (secureProperties.size() == 0 || getLongestValue() == 0) {
            String result  = input;
            input = "";
            index = 0;
            return result;
        }
        
        // When not at the end of input, only positions with more than possibleRedactionRange
        // characters after them are processed. For example, with longest 3 the range is 5, so a
        // 10-character buffer processes positions 0 to 4 and keeps the rest.
        while(canRead(atEndOfInput)) {
            CharSequence reading = substring(input, index);
            
            // Because of the set ordering, this returns the longest value that starts here and
            // sets secureValuesFound to 1.
            CharSequence secureValue = findMatch(reading);
            
            if (secureValue == null) {
                // An empty view means index has reached the end of the buffer.
                if (reading.length() != 0) {
                    // no secure value starts at this index so append current char and move on
                    stringBuilder.append(input.charAt(index));
                    index++;
                    continue;
                }
                else {
                    // nothing left to read
                    break;
                }
            }
            
            // May widen the match to cover values that overlap it, and returns null when more
            // lookahead is needed.
            CharSequence resolvedSecureValue = resolveOverlappingSecureValues(secureValue, atEndOfInput);
            if (resolvedSecureValue != null) {
                // One mask is written per value merged into the span. For example, values "ab" and
                // "bc" over input "abc" give "********".
                for (int i = 0; i < secureValuesFound; i++) {
                    stringBuilder.append(MASK);
                }
            }
            else {
                // not enough input has been read past the found value to rule out a longer or overlapping
                // secure value, so wait for more data before redacting
                break;
            }
            
            // Reset so the next match starts counting from zero.
            secureValuesFound = 0;
            index += resolvedSecureValue.length();
        }
        
        // Emitted characters are dropped, and held-back characters stay at the start of the buffer
        // for the next call.
        trimInput();
        
        return stringBuilder.toString();
    }
    
    /**
     * Empties any partially redacted values held in the read buffer.
     * @return The partially redacted values.
     */
    public String flush() {
        return redact("");
    }
    
    /**
     * Add a secure property for redaction purposes. Secure properties must be unique.
     * @param secureProp The string to redact.
     */
    public void addSecureProperty(String secureProp) {
        // Null and empty values are ignored; an empty value would match at every position.
        if (secureProp != null && secureProp.length() > 0) {
            secureProperties.add(secureProp);
        }
    }
    
    /**
     * Stop redaction of a secure property.
     * @param secureProp The string to no longer redact.
     */
    public void removeSecureProperty(String secureProp) {
        secureProperties.remove(secureProp);
    }
    
    /**
     * Stops redaction of all values.
     */
    public void clearSecureProperties() {
        secureProperties.clear();
    }
    
    /**
     * Add a list of secure values to redact.
     * @param secureProps The values to hide.
     */
    public void addAll(List<String> secureProps) {
        for (String secureProp : secureProps) {
            addSecureProperty(secureProp);
        }
    }
    
    /**
     * Indicates whether it is possible to read current data at the current index and have all 
     * secure values in the stream be correctly found. 
     * @param atEnd should be true if this is the last block, false if unsure.
     * @return True for possible to read in, false otherwise.
     */
    public boolean canRead(boolean atEnd) {
        // An empty candidate checks only whether enough lookahead remains past index.
        return canRedactThisValue("", atEnd);
    }
    
    //------------------------------------------------------------------------------------------------
    // Private

    private CharSequence resolveOverlappingSecureValues(CharSequence initialSecureVal, boolean atEnd) {
        CharSequence secureValue = initialSecureVal;
        
        // The bound is re-read as secureValue grows, so chained overlaps such as "ab", "bc" and
        // "cd" extend to "abcd".
        for (int i = 0; i < secureValue.length(); i++) {
            for (String secVal : secureProperties) {
                // Values already inside the span are skipped so they are not counted twice.
                if (!contains(secureValue, secVal)) {
                    if (startsWith(input, secVal, index + i)) {
                        // The span now runs from index to the end of the value found at offset i.
                        secureValue = substring(input, index, index + secVal.length() + i);
                        secureValuesFound++;
                        break;
                    }
                }
            }
        }
        
        // Too little text follows the widened span to rule out a further overlap, so the count is
        // discarded and the caller waits for more data.
        if (!canRedactThisValue(secureValue, atEnd)) {
            secureValuesFound = 0;
            secureValue = null;
        }
        
        return secureValue;
    }

    private boolean canRedactThisValue(CharSequence secValue, boolean atEnd) {
        // Example: not at end, buffer 20, index 3, span 4, range 9 gives 13 > 9, so the span is
        // redacted.
        return atEnd || (input.length() - index - secValue.length() > possibleRedactionRange);
    }
    
    private String findMatch(CharSequence reading) {
        for (String value : secureProperties) {
            if (startsWith(reading, value, 0)) {
                secureValuesFound = 1;
                return value;
            }
        }
        return null;
    }

    private CharSequence substring(CharSequence s, int start) {
        return new CharSubSequence(s, start, s.length());
    }
    
    private CharSequence substring(CharSequence s, int start, int end) {
        return new CharSubSequence(s, start, end);
    }
    
    private boolean startsWith(CharSequence source, CharSequence target, int offset) {
        int tlen = target.length();
        // Also returns false when the target is longer than the space remaining, instead of
        // reading past the end.
        if (offset < 0 || offset > (source.length() - tlen)) {
            return false;
        }
        
        for (int ti = 0, si = offset; ti < tlen; ti++, si++) {
            if (source.charAt(si) != target.charAt(ti)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Determines if a CharSequence contains another CharSequence.
     * @param source The broader CharSequence in which to find the sequence parameter.
     * @param target The sequence to find.
     * @return True if target was found in source, false otherwise. 
     */
    private boolean contains(CharSequence source, CharSequence target) {
        if (source == null || target == null) {
            return false;
        }
        
        int slen = source.length();
        int tlen = target.length();
        if (slen < tlen) {
            return false;
        }
        if (tlen == 0) {
            return true;
        }
        
        char first = target.charAt(0);
        int max = (slen - tlen);
        
        nextSourceCheck:
        for (int si = 0; si <= max; si++) {
            /* Look for first character. */
            while (si <= max && source.charAt(si) != first) {
                si++;
            }
            if (si <= max) {
    
                // found first character on slot si
                int sj = si + 1;
                // end equals si + tlen, so the remaining tlen - 1 characters are compared.
                for (int ti = 1, end = sj + tlen - 1; sj < end; sj++, ti++) {
                    
                    if (source.charAt(sj) != target.charAt(ti)) {
                        // the slot analyzed does not have the value
                        continue nextSourceCheck;
                    }
                }
                
                // found every character in source[si, si+tlen]
                return true;
            }
        }
        
        return false;
    }
    
    private void trimInput() {
        input = input.substring(index);
        index = 0;
    }
    
    private int getLongestValue() {
        if (secureProperties.size() == 0) {
            return 0;
        }
        
        // The comparator puts the longest value first.
        String longest = secureProperties.first();
        int longestValue = 0;
        if (longest != null) {
            
            longestValue = longest.length();
        }
        
        return longestValue;
    }

    private void updateInput(String in) {
        input += in;
    }
    
    private void updatePossibleRedactionRange() {
        // Twice the longest value minus one. For example, longest 5 gives 9 characters of required
        // lookahead.
        possibleRedactionRange = (getLongestValue() * 2) - 1;
    }
}
