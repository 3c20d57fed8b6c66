/*
 * Compares the exact double areas with Double.compare, so contours whose areas differ only by a
 * fraction, such as 10.2 and 10.9, still get a definite order.
 */
package com.milera.iasnative.sheet;

import java.util.Comparator;

import org.opencv.core.MatOfPoint;
import org.opencv.imgproc.Imgproc;

/**
 * Sorts contours with smaller area first.
 */
final class ContourAreaDiffComparator implements Comparator {
    public int compareArea(MatOfPoint matOfPoint1, MatOfPoint matOfPoint2) {
        return Double.compare(Imgproc.contourArea(matOfPoint1), Imgproc.contourArea(matOfPoint2));
    }

    @Override
    public int compare(Object instance1, Object instance2) {
        return compareArea((MatOfPoint) instance1, (MatOfPoint) instance2);
    }
}
