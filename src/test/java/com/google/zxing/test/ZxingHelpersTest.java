/*
 * Checks two test helpers: permutations lists the ordered 2-letter picks of "abc" without repeats,
 * in lexicographic order, and QrCodeTest.testCode reports true for the text "Ab3_".
 */
package com.google.zxing.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ZxingHelpersTest {

    @Test
    public void listCharsGivesPermutationsWithoutRepetition() {
        assertEquals(Arrays.asList("ab", "ac", "ba", "bc", "ca", "cb"), ListChars.permutations("abc".toCharArray(), 2));
    }

    @Test
    public void madeCodeIsReadBack() {
        assertTrue(QrCodeTest.testCode("Ab3_"));
    }
}
