/*
 * Sorts points by ascending y; the result is the truncated y difference, which is zero whenever
 * two points sit within one unit vertically.
 */
package com.milera.iasnative.sheet;

import java.util.Comparator;

import org.opencv.core.Point;

final class PointYRangeComparator implements Comparator{
    public int compareY(Point p1, Point p2){
        return  (int)(p1.y - p2.y);
    }

    @Override
    public int compare(Object instance1, Object instance2) {
        return compareY((Point)instance1, (Point)instance2);
    }
}
