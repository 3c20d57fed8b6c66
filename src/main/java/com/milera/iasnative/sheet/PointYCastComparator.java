/*
 * Orders points by ascending y; the double difference is cast to int, so any gap below one unit,
 * such as 0.6, yields 0.
 */
package com.milera.iasnative.sheet;

import java.util.Comparator;

import org.opencv.core.Point;

final class PointYCastComparator implements Comparator {
    public int compareY(Point point1, Point point2) {
        return (int)(point1.y - point2.y);
    }

    @Override
    public int compare(Object instance1, Object instance2) {
        return compareY((Point)instance1, (Point) instance2);
    }
}
