/*
 * Compares points on y alone, truncating each coordinate first: 4.2 and 4.9 both become 4 and tie,
 * while 4.9 and 5.0 differ by one.
 */
package com.milera.iasnative.sheet;

import java.util.Comparator;

import org.opencv.core.Point;

final class PointYIntDiffOrderComparator implements Comparator {
    public int compareIntY(Point point1, Point point2) {
        return (int)point1.y - (int)point2.y;
    }

    @Override
    public int compare(Object instance1, Object instance2) {
        return compareIntY((Point)instance1, (Point)instance2);
    }
}
