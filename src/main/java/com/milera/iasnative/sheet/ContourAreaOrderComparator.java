/*
 * Sorts contours largest first by subtracting the truncated first area from the truncated second;
 * findAnswerCardContour uses it to rank its candidates.
 */
package com.milera.iasnative.sheet;

import java.util.Comparator;

import org.opencv.core.MatOfPoint;
import org.opencv.imgproc.Imgproc;

final class ContourAreaOrderComparator implements Comparator {
    public int compareAreaOrder(MatOfPoint matOfPoint1, MatOfPoint matOfPoint2) {
        int area1 = (int) Imgproc.contourArea(matOfPoint1);
        return (int) Imgproc.contourArea(matOfPoint2) - area1;
    }

    @Override
    public int compare(Object instance1, Object instance2) {
        return compareAreaOrder((MatOfPoint) instance1, (MatOfPoint) instance2);
    }
}
