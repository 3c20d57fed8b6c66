/*
 * Paints solid bars into a blank 100x100 BitMatrix, starts ImgProcess.scanColorZone from a small
 * rectangle inside them, and checks how many points it gathers. Each expected count is the painted
 * area, so a point gathered twice or left out changes the number.
 */
package com.google.zxing.qrcode.detector;

import static org.junit.Assert.assertEquals;

import com.google.zxing.common.BitMatrix;

import java.util.List;

import org.junit.Test;

public class ImgProcessTest {

    static List<Point> scanBar(int left, int top, int width, int height, Rect start) {
        BitMatrix matrix = new BitMatrix(100, 100);
        // BitMatrix.setRegion takes left, top, width and height, so the bar covers x from left to
        // left+width-1.
        matrix.setRegion(left, top, width, height);
        return ImgProcess.scanColorZone(matrix, start, 100, 100, 5);
    }

    @Test
    public void scanGrowsOverAWholeTallBar() {
        List<Point> points = scanBar(40, 10, 10, 60, new Rect(45, 20, 5, 5));
        // The bar is 10 by 60 set cells, which is 600.
        assertEquals(600, points.size());
        assertEquals(new Point(44, 40), ImgProcess.computePointsCenter(points));
    }

    @Test
    public void scanGrowsOverAWholeWideBar() {
        assertEquals(600, scanBar(10, 40, 60, 10, new Rect(45, 42, 5, 5)).size());
    }

    @Test
    public void scanOfABarOnTheLeftBorderTakesEachPointOnce() {
        assertEquals(600, scanBar(0, 40, 60, 10, new Rect(2, 42, 5, 5)).size());
    }

    @Test
    public void leftGrowthFollowsABarUpAndDown() {
        BitMatrix matrix = new BitMatrix(100, 100);
        matrix.setRegion(10, 40, 60, 10);
        matrix.setRegion(10, 20, 10, 50);
        // The two bars cover 600 and 500 cells and share the 10x10 block at x 10..19, y 40..49, so
        // their union is 600 + 500 - 100 = 1000.
        assertEquals(1000, ImgProcess.scanColorZone(matrix, new Rect(45, 42, 5, 5), 100, 100, 5).size());
    }
}
