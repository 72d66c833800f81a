/*
 * Checks how Logic combines string criteria made by startsWith, each of which sets its own prefix
 * as the result message before it answers. The tests expect and() to stop at the first criterion
 * that fails and keep that criterion's message, or() and not() to nest, and and() to refuse an
 * empty list.
 */
package com.torrotix.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class LogicTest {

    /**
     * The message is set on every call, whether or not the string matches, so a combined
     * criterion's message names the last criterion that actually ran.
     */
    private static Criteria<String> startsWith(final String prefix) {
        return new Criteria<String>() {
            @Override
            public boolean matches(String obj) {
                setResultMessage("starts with " + prefix);
                return obj.startsWith(prefix);
            }
        };
    }

    @Test
    public void andStopsAtFirstFailureAndKeepsItsMessage() throws Exception {
        Criteria<String> and = Logic.and(startsWith("a"), startsWith("ab"), startsWith("x"));
        assertTrue(Logic.and(startsWith("a"), startsWith("ab")).matches("abc"));
        // "abc" passes "a" and "ab" but fails "x", so "starts with x" is the expected message.
        assertFalse(and.matches("abc"));
        assertEquals("starts with x", and.getResultMessage());
    }

    @Test
    public void orAndNotCombine() throws Exception {
        assertTrue(Logic.or(startsWith("x"), startsWith("a")).matches("abc"));
        assertFalse(Logic.not(Logic.or(startsWith("x"), startsWith("a"))).matches("abc"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyAndIsRejected() {
        Logic.and(Collections.<Criteria<String>>emptyList());
    }
}
