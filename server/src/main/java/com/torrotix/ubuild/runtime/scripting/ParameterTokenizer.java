package com.torrotix.ubuild.runtime.scripting;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Tokenizes a string of text that may contain parameters.
 */
public class ParameterTokenizer {
    
    /** The string to tokenize */
    private final String s;
    
    /** The tokens array of a tokenized version of the string.  Will not exist
     * until tokenize() is called.*/
    private Token[] tokens;
    
    /** The next token to be returned from nextToken() */
    private int currentIndex;
    
    
    public enum TokenType {
        PARAMETER,
        STRING;
    }
    
    
    /**
     * A token in the tokenized string.
     */
    public static class Token {
        /** the value */
        private final String value;
        
        /** the token type */
        private final TokenType type;
        
        /**
         * Constructor
         * @param value
         * @param type
         */
        protected Token(String value, TokenType type) {
            this.value = value;
            this.type = type;
        }
        
        public String getValue() {
            return value;
        }
        
        public TokenType getType() {
            return type;
        }
        
        public boolean isParameter() {
            return TokenType.PARAMETER.equals(getType());
        }
        
        public boolean isString() {
            return TokenType.STRING.equals(getType());
        }
    }
    
    /** Flag to indicate if tokenize() had been called */
    private boolean tokenized = false;
    
    
    /**
     * Constructor
     * @param s The string to tokenize; null yields no tokens
     */
    public ParameterTokenizer(String s) {
        this.s = s;
    }
    
    public int countTokens() {
        tokenize();
        return tokens.length;
    }
    

    public boolean hasMoreTokens() {
        tokenize();
        return currentIndex < tokens.length;
    }
    

    /**
     * Returns null once all tokens have been read, rather than throwing.
     */
    public Token nextToken() {
        tokenize();
        Token token = null;
        
        if (hasMoreTokens()) {
            token = tokens[currentIndex];
            currentIndex++;
        }
        
        return token;
    }
    
    public String getString() {
        return s;
    }
    
    /**
     * Tokenizes the string.
     */
    protected void tokenize() {
        // Tokenizing happens once, on first use. Later calls reuse the same tokens and keep the
        // read position.
        if (!tokenized) {
            tokenized = true;
            currentIndex = 0;
            
            ArrayList<Token> tokenList = new ArrayList<Token>();
            
            // A null or empty string yields zero tokens, so countTokens() returns 0 and
            // nextToken() returns null.
            if (getString() != null && getString().length() > 0) {
                // The index where the current string token starts
                int start = 0;
                
                Matcher matcher = ParameterResolver.tokenPattern.matcher(getString());
                
                // Tokens cover the string in order with no gaps, so joining their values gives
                // back the original string. Adjacent parameters produce no empty string token
                // between them.
                while (matcher.find()) {
                    // The index where the parameter value starts
                    int parameterStart = matcher.start();
                    
                    // The index after the last character of the parameter value
                    int parameterEnd = matcher.end();
                    
                    // If start is before parameterStart, we have a string token
                    if (parameterStart > start) {
                        Token token = new Token(getString().substring(start, parameterStart), TokenType.STRING);
                        tokenList.add(token);
                    }
                    
                    // The original parameter value
                    String parameterValue = matcher.group();
                    
                    // Add the parameter token
                    Token token = new Token(parameterValue, TokenType.PARAMETER);
                    // A parameter token keeps its "${" and "}" delimiters, matching what
                    // ParameterResolver passes to its evaluators.
                    tokenList.add(token);

                    // Set start for the next iteration
                    start = parameterEnd;
                }
                
                // Add a string token for the remaining part of the original string
                if (start < getString().length()) {
                    Token token = new Token(getString().substring(start), TokenType.STRING);
                    tokenList.add(token);
                }
            }
            
            // Populate tokens array
            tokens = tokenList.toArray(new Token[tokenList.size()]);
        }
    }
}
