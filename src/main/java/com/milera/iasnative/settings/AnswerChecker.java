/*
 * Holds a mode value, readable through the public field or getMode.
 */
package com.milera.iasnative.settings;

public class AnswerChecker {
    public int mode;

    public int getMode() {
        return mode;
    }
}
