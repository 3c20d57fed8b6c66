/*
 * Two triangles with areas 0.5 and 1 must compare with the smaller one first, so a half-unit
 * difference is not lost. The static block constructs an OpenCvImageProcessor before the test
 * runs.
 */
package com.milera.iasnative.sheet;

import static org.junit.Assert.assertTrue;

import com.milera.iasnative.imaging.OpenCvImageProcessor;

import org.junit.Test;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;

public class ContourAreaDiffComparatorTest {
    static {
        new OpenCvImageProcessor();
    }

    @Test
    public void areasHalfAUnitApartAreOrdered() {
        MatOfPoint half = new MatOfPoint(new Point(0, 0), new Point(1, 0), new Point(0, 1));
        MatOfPoint one = new MatOfPoint(new Point(0, 0), new Point(2, 0), new Point(0, 1));
        assertTrue(new ContourAreaDiffComparator().compare(half, one) < 0);
    }
}
