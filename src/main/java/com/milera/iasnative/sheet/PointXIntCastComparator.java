/*
 * Orders points by ascending x after cutting each x to an int, so 3.9 against 4.1 gives 3 - 4 =
 * -1, while 3.2 and 3.8 tie.
 */
package com.milera.iasnative.sheet;

import java.util.Comparator;

import org.opencv.core.Point;

final class PointXIntCastComparator implements Comparator {
    public int compareIntX(Point point1, Point point2) {
        return (int)point1.x - (int)point2.x;
    }

    @Override
    public int compare(Object instance1, Object instance2) {
        return compareIntX((Point)instance1, (Point)instance2);
    }
}
