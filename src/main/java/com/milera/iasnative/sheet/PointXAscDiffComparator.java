/*
 * Orders points by ascending x using the truncated difference, so points less than one unit apart,
 * such as 5.9 and 5.1, compare as equal.
 */
package com.milera.iasnative.sheet;

import java.util.Comparator;

import org.opencv.core.Point;

final class PointXAscDiffComparator implements Comparator{
    public int compareX(Point point1, Point point2) {
        return (int) (point1.x - point2.x);
    }

    @Override
    public int compare(Object instance1, Object instance2) {
        return compareX((Point)instance1, (Point)instance2);
    }
}
