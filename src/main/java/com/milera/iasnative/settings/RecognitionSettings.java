/*
 * Holds the qualityLevel that ScanContext copies when it is constructed.
 */
package com.milera.iasnative.settings;

public class RecognitionSettings {
    public int qualityLevel;
}
