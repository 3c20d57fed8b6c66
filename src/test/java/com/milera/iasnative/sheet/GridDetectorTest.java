/*
 * Checks GridDetector on two tasks: finding solid squares in a drawn image, and walking the border
 * points of a small rectangle. The static block constructs an OpenCvImageProcessor before the
 * tests run.
 */
package com.milera.iasnative.sheet;

import static org.junit.Assert.assertEquals;

import com.milera.iasnative.imaging.OpenCvImageProcessor;

import java.util.List;

import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class GridDetectorTest {
    static {
        new OpenCvImageProcessor();
    }

    @Test
    public void solidSquaresAreFound() {
        Mat image = new Mat(100, 200, CvType.CV_8UC3, new Scalar(255, 255, 255));
        // Three black squares start at x 20, 80 and 140; each spans 24 pixels inclusive (20..43)
        // and sits at y 30..53.
        for (int x = 20; x < 200; x += 60) {
            Imgproc.rectangle(image, new Point(x, 30), new Point(x + 23, 53), new Scalar(0, 0, 0), -1);
        }
        List<Rect> rects = new GridDetector().detectRects(image, new Size(20, 20), 4);
        assertEquals(3, rects.size());
        for (int i = 0; i < 3; i++) {
            // A delta of 1 accepts a detected corner one pixel off.
            assertEquals(20 + 60 * i, rects.get(i).x, 1);
            assertEquals(30, rects.get(i).y, 1);
        }
    }

    @Test
    public void borderPointsWalkTheWholeBottomEdge() {
        List<Point> points = new GridDetector().borderPoints(0, 0, 4, 2);
        // borderPoints(0, 0, 4, 2) gives 12 points, and those at indices 6 to 9 are (0,2) through
        // (3,2), in order.
        assertEquals(12, points.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(new Point(i, 2), points.get(6 + i));
        }
    }
}
