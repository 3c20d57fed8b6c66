/*
 * Finds square locating marks by binarizing an image and scanning the binary grid for square
 * outlines whose cells are mostly 0. detectRects prepares the image, keeps the binarized copy in
 * image as BGRA, and passes the grid to findRectsInGrid. findRectsInGrid tests each candidate
 * corner with borderPoints and filterBlackPoints. The grid is indexed [x][y].
 */
package com.milera.iasnative.sheet;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class GridDetector {
    public Mat image;

    /**
     * Lists the outline points in order: top edge, right edge at left+w, bottom edge at top+h,
     * then left edge. That makes 2w+2h points; for example, w=h=10 gives 40. The corner point
     * (left+w, top+h) is left out.
     */
    public List<Point> borderPoints(int left, int top, int w, int h) {
        List<Point> array = new ArrayList<Point>();
        int i;
        for (i = 0; i < w; ++i)
            array.add(new Point(left + i, top));
        for (i = 0; i < h; ++i)
            array.add(new Point(left + w, top + i));
        for (i = 0; i < w; ++i)
            array.add(new Point((left + i), top + h));
        for (i = 0; i < h; ++i)
            array.add(new Point(left, top + i));
        return array;
    }

    //二值化图像后查找定位方块
    public List<Rect> detectRects(Mat grayscaleImage, Size markSize, int side) {
        List<Rect> array = new ArrayList<Rect>();
        Mat tempMat = grayscaleImage.clone();

        if (grayscaleImage.channels() != 1)
            ImageUtils.enhance(tempMat, tempMat, 1);

        Imgproc.blur(tempMat, tempMat, new Size(2, 2));

        ImageUtils.adaptiveThreshold(tempMat, tempMat, 45, 4);
        int[][] binaryGrid = ImageUtils.toBinaryGrid(tempMat);
        image = tempMat;
        Imgproc.cvtColor(image, image, Imgproc.COLOR_GRAY2BGRA, 4);
        array = findRectsInGrid(binaryGrid, markSize, side);

        return array;
    }

    public List<Point> filterBlackPoints(int[][] binaryGrid, List<Point> pointList) {
        // Points beyond the grid are skipped, and because the caller divides by the full list
        // size, they count as not 0.
        int cols = binaryGrid.length, rows = binaryGrid[0].length;
        List<Point> result = new ArrayList<Point>();
        int i;
        for (i = 0; i < pointList.size(); ++i) {
            Point point = pointList.get(i);
            if (point.x >= cols || point.y >= rows)
                continue;
            int v = binaryGrid[(int) point.x][(int) point.y];
            if (v == 0) {
                result.add(point);
            }
        }
        return result;
    }

    //在二值网格中查找定位方块
    public List<Rect> findRectsInGrid(int[][] binaryGrid, Size markSize, int side) {
        List<Rect> array = new ArrayList<Rect>();
        int i, j;

        // The scan goes column by column. A cell is a candidate top-left corner when it and the
        // cell markHeight below it are both 0. A hit ends the column and skips past the mark's
        // width, plus 3 more columns when the hit is mark number side-1.
        int cols = binaryGrid.length, rows = binaryGrid[0].length;
        int markWidth = (int) markSize.width;
        int markHeight = (int) markSize.height;

        for (i = 0; i < cols; ++i) {
            for (j = 0; j < rows; ++j) {
                //找到定位点的左上角
                if (binaryGrid[i][j] == 0 && ((j + markHeight) < rows
                        && binaryGrid[i][j + markHeight] == 0)) {
                    //计算边框各个点的数量
                    List<Point> framePoints = borderPoints(i, j, markWidth, markHeight);
                    List<Point> blackFramePoints = filterBlackPoints(binaryGrid, framePoints);
                    // For example, a 10x10 mark has 40 outline points, so at least 35 of them must
                    // be 0 to exceed 0.85.
                    float percent = 1.0f * blackFramePoints.size() / framePoints.size();

                    if ((percent) > 0.85) {
                        array.add(new Rect(i, j, markWidth, markHeight));
                        if (array.size() == side - 1) {
                            i += markWidth + 3;
                            break;
                        }
                        i += markWidth;
                        break;
                    }
                }
                // The column ends once a mark of full height no longer fits below j.
                if (!((j + markHeight) < rows))
                    break;

            }

        }

        return array;
    }

}
