/*
 * OpenCV helpers for the sheet code. Most of them write into a caller-supplied Mat or modify it in
 * place, and toGray underlies adaptiveThreshold, binarize and enhance. The helpers cover cropping,
 * scaling and rotation; thresholding; measures such as black-pixel count and sharpness; corner
 * ordering and perspective warp, where sortCorners' order has to match warpToSize's targets; and
 * contour and grid sampling. findMarkedCells reads pixels through toBinaryGrid.
 */
package com.milera.iasnative.sheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * OpenCV helpers shared by the sheet code. Binary images hold dark pixels as 0 and light ones as
 * 255.
 */
public class ImageUtils {

    /**
     * The region clipped to the image, as a view onto the same pixels.
     */
    public static Mat crop(Mat image, Rect rect) {
        int x = Math.max(0, rect.x);
        int y = Math.max(0, rect.y);
        int x2 = Math.min(image.width(), rect.x + rect.width);
        int y2 = Math.min(image.height(), rect.y + rect.height);
        // Clips the rect to the image: (-5, 10, 20, 20) on a 100 by 100 image gives (0, 10, 15,
        // 20), and a rect wholly outside gives a zero-sized view. Writes to the result change the
        // source image.
        return image.submat(new Rect(x, y, Math.max(0, x2 - x), Math.max(0, y2 - y)));
    }

    public static Mat crop(Mat image, int x, int y, int w, int h) {
        return crop(image, new Rect(x, y, w, h));
    }

    /**
     * Turns counter-clockwise by 90, 180 or 270 degrees; any other angle gives a copy.
     */
    public static Mat rotate(Mat image, double degrees) {
        Mat rotated = new Mat();
        // The cast truncates, so 90.7 counts as 90, and negative or other angles fall through to
        // the copy.
        int angle = (int) degrees;
        if (angle == 90) {
            Core.rotate(image, rotated, Core.ROTATE_90_COUNTERCLOCKWISE);
        } else if (angle == 180) {
            Core.rotate(image, rotated, Core.ROTATE_180);
        } else if (angle == 270) {
            Core.rotate(image, rotated, Core.ROTATE_90_CLOCKWISE);
        } else {
            // Copying means the caller always gets a new Mat, never the input itself.
            image.copyTo(rotated);
        }
        return rotated;
    }

    public static Mat scale(Mat image, double f) {
        Mat scaled = new Mat();
        resize(image, scaled, f);
        return scaled;
    }

    public static void resize(Mat src, Mat dst, double f) {
        // The empty Size tells OpenCV to compute the output size from the factors, so 800 by 600
        // at 0.5 becomes 400 by 300. INTER_AREA is used when shrinking to average pixels, and
        // linear interpolation when enlarging.
        Imgproc.resize(src, dst, new Size(), f, f, f < 1 ? Imgproc.INTER_AREA : Imgproc.INTER_LINEAR);
    }

    public static void smooth(Mat image, int k) {
        // Applies a k by k box blur in place.
        Imgproc.blur(image, image, new Size(k, k));
    }

    public static void denoise(Mat image, int k) {
        // medianBlur needs an odd kernel, so k | 1 turns 4 into 5 and leaves 5 as it is.
        Imgproc.medianBlur(image, image, k | 1);
    }

    public static void toGray(Mat src, Mat dst) {
        if (src.channels() != 1) {
            // Assumes multi-channel input is in BGR order, OpenCV's colour layout.
            Imgproc.cvtColor(src, dst, Imgproc.COLOR_BGR2GRAY);
        } else if (src != dst) {
            src.copyTo(dst);
        }
    }

    public static void adaptiveThreshold(Mat src, Mat dst, int block, double c) {
        // The gray copy goes into dst and the threshold then runs on dst in place, so src is left
        // unchanged. A pixel becomes 255 when it is above its block's mean minus c, and 0
        // otherwise.
        toGray(src, dst);
        Imgproc.adaptiveThreshold(dst, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, block, c);
    }

    public static void binarize(Mat image) {
        toGray(image, image);
        // Uses a fixed cut: values above 128 become 255 and all others 0.
        threshold(image, 128);
    }

    public static void threshold(Mat image, int t) {
        Imgproc.threshold(image, image, t, 255, Imgproc.THRESH_BINARY);
    }

    /**
     * The number of black pixels in a binarized patch: the darker, the higher.
     */
    public static int meanValue(Mat binary) {
        // Counts the zero pixels, total minus the non-zero ones: a 10 by 10 patch with 30 white
        // pixels gives 70. Needs a single-channel Mat.
        return (int) binary.total() - Core.countNonZero(binary);
    }

    public static double distance(Point p1, Point p2) {
        return Math.hypot(p1.x - p2.x, p1.y - p2.y);
    }

    public static boolean isLandscape(List<Point> corners) {
        // Expects corners in sortCorners order, so it compares the top edge (0 to 1) with the left
        // edge (0 to 3).
        return distance(corners.get(0), corners.get(1)) > distance(corners.get(0), corners.get(3));
    }

    public static Size boundingSize(List<Point> points) {
        MatOfPoint mat = new MatOfPoint();
        mat.fromList(points);
        // MatOfPoint stores integer coordinates, so fractional parts of the points are dropped
        // before the box is measured.
        return Imgproc.boundingRect(mat).size();
    }

    public static List<MatOfPoint2f> filterContours(List<MatOfPoint> contours, int minArea, int maxArea) {
        List<MatOfPoint2f> curves = new ArrayList<MatOfPoint2f>();
        for (MatOfPoint contour : contours) {
            double area = Imgproc.contourArea(contour);
            // Both bounds are inclusive. Kept contours are converted to floating-point point
            // lists.
            if (area >= minArea && area <= maxArea) {
                curves.add(new MatOfPoint2f(contour.toArray()));
            }
        }
        return curves;
    }

    /**
     * Top-left, top-right, bottom-right, bottom-left.
     */
    public static List<Point> sortCorners(List<Point> corners) {
        // Needs at least four points, or subList throws. After sorting by y, only the first four
        // are used.
        List<Point> byY = new ArrayList<Point>(corners);
        Collections.sort(byY, new PointYAscComparator());
        List<Point> top = new ArrayList<Point>(byY.subList(0, 2));
        List<Point> bottom = new ArrayList<Point>(byY.subList(2, 4));
        Collections.sort(top, new PointXAscComparator());
        Collections.sort(bottom, new PointXAscComparator());
        List<Point> sorted = new ArrayList<Point>();
        sorted.add(top.get(0));
        sorted.add(top.get(1));
        // The bottom pair is added right point first, so the list runs around the quad in the same
        // order as warpToSize's targets.
        sorted.add(bottom.get(1));
        sorted.add(bottom.get(0));
        return sorted;
    }

    public static Mat warpToSize(Mat image, List<Point> corners, Size size) {
        MatOfPoint2f src = new MatOfPoint2f();
        src.fromList(corners);
        // The targets are top-left, top-right, bottom-right and bottom-left of the output, so
        // corners must come in sortCorners order or the result is mirrored or twisted.
        // getPerspectiveTransform needs exactly four points.
        MatOfPoint2f dst = new MatOfPoint2f(new Point(0, 0), new Point(size.width, 0),
                new Point(size.width, size.height), new Point(0, size.height));
        Mat warped = new Mat();
        Imgproc.warpPerspective(image, warped, Imgproc.getPerspectiveTransform(src, dst), size);
        return warped;
    }

    /**
     * Variance of the Laplacian: higher when sharper.
     */
    public static int clarity(Mat gray) {
        Mat laplacian = new Mat();
        // A 64-bit float output keeps the negative Laplacian responses that an 8-bit result would
        // clip to zero.
        Imgproc.Laplacian(gray, laplacian, CvType.CV_64F);
        MatOfDouble mean = new MatOfDouble();
        MatOfDouble stddev = new MatOfDouble();
        Core.meanStdDev(laplacian, mean, stddev);
        // Squares the first channel's standard deviation to get the variance, truncated to int: an
        // sd of 12.5 gives 156.
        double sd = stddev.toArray()[0];
        return (int) (sd * sd);
    }

    /**
     * The largest contour whose area lies in range, or null.
     */
    public static MatOfPoint findMarkContour(Mat binary, int minArea, int maxArea) {
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        // The clone keeps the caller's image untouched whatever findContours does to its input.
        // RETR_LIST returns every contour without a hierarchy.
        Imgproc.findContours(binary.clone(), contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        MatOfPoint found = null;
        double foundArea = 0;
        for (MatOfPoint contour : contours) {
            double area = Imgproc.contourArea(contour);
            // Because the comparison is strict, the first of several equal areas wins. A zero-area
            // contour is never chosen, even when minArea is 0, since foundArea starts at 0.
            if (area >= minArea && area <= maxArea && area > foundArea) {
                found = contour;
                foundArea = area;
            }
        }
        return found;
    }

    public static Mat invert(Mat image) {
        Mat inverted = new Mat();
        // Maps each 8-bit value v to 255 - v, which swaps black and white in a binary image.
        Core.bitwise_not(image, inverted);
        return inverted;
    }

    /**
     * Samples w by h from the area's top-left, clipped to the image, every step pixels, and
     * returns a step by step Rect for each sample whose pixel is not value.
     */
    public static List<Rect> findMarkedCells(Mat binary, int value, Rect area, int w, int h, int step) {
        List<Rect> cells = new ArrayList<Rect>();
        // Converts the whole image on every call, even though only the area is read.
        int[][] grid = toBinaryGrid(binary);
        int x0 = Math.max(0, area.x), y0 = Math.max(0, area.y);
        // area.width and area.height are ignored in favour of w and h. With area at (10, 20), w
        // 30, h 40 and step 10, the samples fall on x 10, 20, 30 and y 20, 30, 40, 50, giving 12
        // in all.
        int x1 = Math.min(binary.width(), area.x + w), y1 = Math.min(binary.height(), area.y + h);
        for (int x = x0; x < x1; x += step) {
            for (int y = y0; y < y1; y += step) {
                if (grid[x][y] != value) {
                    // The step by step cell is not clipped, so cells near the right or bottom edge
                    // can reach past the image.
                    cells.add(new Rect(x, y, step, step));
                }
            }
        }
        return cells;
    }

    /**
     * A gray image of the given channel count, contrast stretched to 0..255.
     */
    public static void enhance(Mat src, Mat dst, int channels) {
        toGray(src, dst);
        // NORM_MINMAX stretches the range so the darkest pixel becomes 0 and the brightest 255.
        Core.normalize(dst, dst, 0, 255, Core.NORM_MINMAX);
        if (channels > 1) {
            // Copies the gray value into every channel when more than one is requested.
            Imgproc.cvtColor(dst, dst, Imgproc.COLOR_GRAY2BGR, channels);
        }
    }

    /**
     * The binary image as int[width][height], indexed [x][y].
     */
    public static int[][] toBinaryGrid(Mat binary) {
        int w = binary.width(), h = binary.height();
        byte[] pixels = new byte[w * h];
        // A crop is a view whose rows are not contiguous in memory, so the clone gives one packed
        // buffer that a single get can read row by row. Needs a single-channel 8-bit Mat.
        binary.clone().get(0, 0, pixels);
        int[][] grid = new int[w][h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // & 0xff turns Java's signed byte into 0..255, so white reads as 255 rather than
                // -1.
                grid[x][y] = pixels[y * w + x] & 0xff;
            }
        }
        return grid;
    }
}
