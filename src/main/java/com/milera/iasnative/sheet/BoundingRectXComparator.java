/*
 * Orders contours from left to right by the x of each contour's upright bounding rectangle, using
 * OpenCV's boundingRect.
 */
package com.milera.iasnative.sheet;

import java.util.Comparator;

import org.opencv.core.MatOfPoint;
import org.opencv.imgproc.Imgproc;

final class BoundingRectXComparator implements Comparator{
    public int compareRectX(MatOfPoint m1, MatOfPoint m2){
        return Imgproc.boundingRect(m1).x -  Imgproc.boundingRect(m2).x;
    }

    @Override
    public int compare(Object instance1, Object instance2) {
        return compareRectX((MatOfPoint)instance1, (MatOfPoint)instance2);
    }
}
