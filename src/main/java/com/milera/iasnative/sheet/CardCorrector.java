/*
 * Finds an answer sheet's outline in a photo, warps the sheet to a fixed upright size and reads a
 * barcode from set regions of it. orientByCorners drives the first half: correctPerspective
 * shrinks, grays and thresholds a copy, findFourCorners picks a four-point outline,
 * detectSheetType picks the A3 or A4 target size, and the full-size image is warped. sampleCorners
 * then fills cornerDarkness from the warped sheet, rotateIfNeeded may turn it by 180 degrees, and
 * the result replaces the image field. decodeAnyRegion reads the barcode from that field.
 */
package com.milera.iasnative.sheet;

import com.google.zxing.Result;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import com.milera.iasnative.ExamSession;
import com.milera.iasnative.imaging.ImageProcessor;

/**
 * 试卷卡校正处理
 */
public class CardCorrector {
	/**
	 * These are the warp targets in correctPerspective: a detectSheetType result of 2 selects
	 * a4Size, and any other result selects a3Size.
	 */
	public static final Size a3Size = new Size(1200, 1700);
	public static final Size a4Size = new Size(800, 1200);
	/**
	 * Only the value 3 changes behaviour, widening the morphology kernel in correctPerspective
	 * from 1% to 1.2% of the longer side.
	 */
	private int paperType = 1;//纸张类型
	/**
	 * Holds the input photo until orientByCorners succeeds, then holds the warped and possibly
	 * rotated sheet.
	 */
	private Mat image;

	private ImageProcessor barcodeReader;//条码解析器
	/**
	 * A value of 1 makes decodeAnyRegion try the sheet-code regions before the bottom region; any
	 * other value reverses that order.
	 */
	private int scanOrder;//是否使用顺扫
	/**
	 * The order is top-left, top-right, bottom-right, bottom-left; the list stays empty until
	 * orientByCorners has a warped image.
	 */
	private List<Integer> cornerDarkness = new ArrayList<Integer>();//试卷四个角的灰度值

	public CardCorrector(Mat img,ImageProcessor reader,int scanOrderValue){
		barcodeReader = reader;
		image = img;
		scanOrder = scanOrderValue;
	}

	/**
	 * Cuts a square inward from each detected corner, with a side of 2.5% of the average outline
	 * side (20 pixels for an average of 800); the crop offsets treat corners 0 to 3 as top-left,
	 * top-right, bottom-right and bottom-left. Returns 1 when the highest binarized mean sits at
	 * corner 0 or 2 on a landscape outline, or at corner 1 or 3 otherwise, and 2 in all other
	 * cases. Tied maxima all count, so four equal means give 1.
	 */
	private int detectSheetType(Mat thresh,List<Point> corners){
		int sheetType = 1;
		boolean isLandscape = ImageUtils.isLandscape(corners);//判读是否为横版卷
		int length1 = (int) ImageUtils.distance(corners.get(0), corners.get(3));
		int length2 = (int) ImageUtils.distance(corners.get(1), corners.get(2));
		int length3 = (int) ImageUtils.distance(corners.get(0), corners.get(1));
		int length4 = (int) ImageUtils.distance(corners.get(2), corners.get(3));
		int avgLength = (length1+length2+length3+length4)/4;
		int width = (int) (avgLength*0.025);
		System.out.println("width="+width);
		List<Integer>cornerValues = new ArrayList<Integer>();
		Point point1 = corners.get(0);
		Mat cropCorner1 = ImageUtils.crop(thresh, (int) point1.x, (int)point1.y, width, width);
		Point point2 = corners.get(1);
		Mat cropCorner2 = ImageUtils.crop(thresh, (int) point2.x - width, (int)point2.y, width, width);
		Point point3 = corners.get(2);
		Mat cropCorner3 = ImageUtils.crop(thresh, (int) point3.x - width, (int)point3.y - width, width, width);
		Point point4 = corners.get(3);
		Mat cropCorner4 = ImageUtils.crop(thresh, (int) point4.x, (int)point4.y - width, width, width);
		ImageUtils.binarize(cropCorner1);
		ImageUtils.binarize(cropCorner2);
		ImageUtils.binarize(cropCorner3);
		ImageUtils.binarize(cropCorner4);
		cornerValues.add(ImageUtils.meanValue(cropCorner1));
		cornerValues.add(ImageUtils.meanValue(cropCorner2));
		cornerValues.add(ImageUtils.meanValue(cropCorner3));
		cornerValues.add(ImageUtils.meanValue(cropCorner4));
        int maxValue = maxValue(cornerValues);
        if(isLandscape){
			if(cornerValues.get(0) == maxValue || cornerValues.get(2) == maxValue){
				sheetType = 1;
				System.out.println("A3答题卡");
			}else {
				sheetType = 2;
				System.out.println("A4答题卡");
			}
		}else{
			if(cornerValues.get(1) == maxValue || cornerValues.get(3) == maxValue){
				sheetType = 1;
				System.out.println("A3答题卡");
			}else {
				sheetType = 2;
				System.out.println("A4答题卡");
			}
		}


		return sheetType;
	}

	/**
	 * 在二值图中寻找试卷的四条边，四个角
	 */
	public static List<Point> findFourCorners(Mat thresh) {
		// All contours are listed without hierarchy and passed to ImageUtils.filterContours with
		// bounds of 30% and 95% of the image area, and at least two must come back. Each one is
		// simplified in place with a tolerance of 20% of the width (160 pixels at 800 wide), which
		// leaves only coarse polygons. Both finders return only four-vertex contours, so the
		// result has either four points or none.
		List<Point> corners = new ArrayList<Point>();
		System.out.println("findFourCorners");

		System.out.println(thresh.width());
		System.out.println(thresh.height());
		List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
		Mat hierarchy = new Mat();
		int imageArea = thresh.rows() * thresh.cols();
		Imgproc.findContours(thresh, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
		List<MatOfPoint2f> curves = ImageUtils.filterContours(contours, (int) (imageArea * 0.3), (int) (imageArea * 0.95));
		System.out.println("curves "+curves.size());
		if (curves.size() >= 2) {
			for (MatOfPoint2f curve : curves) {
				Imgproc.approxPolyDP(curve, curve, 0.2*thresh.cols(), true);
			}
			MatOfPoint quadContour = findQuadContour(curves);
			if(quadContour == null ){
				System.out.println("再找一次边框");
				quadContour = findAnswerCardContour(curves);
			}
			if (quadContour != null) {
				Point[] approx = quadContour.toArray();
				System.out.println("角"+approx.length);
				corners = quadContour.toList();
			}

		}
		return corners;
	}


	/**
	 * 定位四个角
	 *
	 * @return直接使用绝对值定位
	 */
	private List<Integer> sampleCorners(Mat thresh, int width) {

		// Samples the image's own corners rather than detected ones, so it suits a sheet that
		// fills the frame, as it does after the warp in orientByCorners.
		List<Integer>cornerValues = new ArrayList<Integer>();
		Mat cropCorner1 = ImageUtils.crop(thresh, 0, 0, width, width);
		Mat cropCorner2 = ImageUtils.crop(thresh, thresh.width() - width, 0, width, width);
		Mat cropCorner3 = ImageUtils.crop(thresh, thresh.width() - width, thresh.height() - width, width, width);
		Mat cropCorner4 = ImageUtils.crop(thresh, 0, thresh.height() - width, width, width);
		ImageUtils.binarize(cropCorner1);
		ImageUtils.binarize(cropCorner2);
		ImageUtils.binarize(cropCorner3);
		ImageUtils.binarize(cropCorner4);
		cornerValues.add(ImageUtils.meanValue(cropCorner1));
		cornerValues.add(ImageUtils.meanValue(cropCorner2));
		cornerValues.add(ImageUtils.meanValue(cropCorner3));
		cornerValues.add(ImageUtils.meanValue(cropCorner4));

		return cornerValues;
	}


	/**
	 * 取面积最大的边框
	 */
	public static MatOfPoint findQuadContour(List<MatOfPoint2f> approxCurves) {
		// Keeps the four-vertex curves, sorts them largest first, and returns the first one whose
		// next neighbour has at least 95% of its area; otherwise it returns null. For example,
		// areas of 500000, 300000 and 290000 give ratios of 0.6 and about 0.967, so the 300000
		// quad is chosen.
		MatOfPoint quadContour = null;
		List<MatOfPoint> curves = new ArrayList<>();
		for (MatOfPoint2f curve : approxCurves) {
			Point[] approx = curve.toArray();
			if (approx.length == 4) {
				curves.add(new MatOfPoint(approx));
			}
		}
		System.out.println("四边形数量:"+curves.size());
		if(curves.size() >=2) {
			//降序排列
			Collections.sort(curves, new ContourAreaDescComparator());
			for (int i = 0; i < curves.size(); i++) {
				MatOfPoint current = curves.get(i);
				if (i != curves.size() - 1) {
					MatOfPoint next = curves.get(i + 1);
					int currentArea = (int) Imgproc.contourArea(current);
					int nextArea = (int) Imgproc.contourArea(next);
					float scale = nextArea * 1.0f / currentArea;
					//两个最大四边形的面积相差较小
					if (scale >= 0.95) {
						quadContour = current;
						break;
					}
				}
			}

			return quadContour;
		}else {
			return quadContour;
		}


	}

	/**
	 * 判断是否有角大于某灰度值
	 */
	private boolean anyCornerAbove(int threshold) {
		// Stops at the first entry above threshold; an empty cornerDarkness gives false.
		boolean isBlack = false;
		for (int i = 0; i < cornerDarkness.size(); i++) {
			System.out.println(cornerDarkness.get(i));
			if (cornerDarkness.get(i) > threshold) {
				isBlack = true;
				break;
			}
		}
		return isBlack;
	}


	/**
	 * 取面积最大的边框
	 */
	public static MatOfPoint findAnswerCardContour(List<MatOfPoint2f> approxCurves) {
		// This fallback keeps curves with any number of vertices, sorted largest first. A
		// candidate needs four vertices and a bounding-box ratio of short side to long side
		// strictly between 0.5 and 0.85, and the next contour's bounding-rectangle area must be at
		// least 94% of its own. For example, a 700x1000 box has a ratio of 0.7, and a next box of
		// 680x990 gives 673200 / 700000 ≈ 0.96, so the 700x1000 contour is returned. No match
		// gives null.
		List<MatOfPoint> curves = new ArrayList<>();
		for (MatOfPoint2f curve : approxCurves) {
			Point[] approx = curve.toArray();
			curves.add(new MatOfPoint(approx));
			System.out.println(approx.length + "边形");
		}
		System.out.println("四边形数量:" + curves.size());

		Collections.sort(curves, new ContourAreaOrderComparator());
		for (int i = 0; i < curves.size(); i++) {
			MatOfPoint current = curves.get(i);
			//最后一个轮廓没有可比较的下一个
			if (i != curves.size() - 1) {
				//判断是否是矩形
				Point[] approx = current.toArray();
				if (approx.length == 4) {
					Size rectSize = ImageUtils.boundingSize(current.toList());
					double aspectRatio = 0;
					if (rectSize.width > rectSize.height) {
						aspectRatio = rectSize.height / rectSize.width;
					} else {
						aspectRatio = rectSize.width / rectSize.height;
					}
					System.out.println(rectSize + "长方形:" + aspectRatio);
					//判断是否为长方形
					if (aspectRatio > 0.5 && aspectRatio < 0.85) {
						System.out.println("可能是答题卡");
						MatOfPoint next = curves.get(i + 1);
						Rect rect1 = Imgproc.boundingRect(current);
						Rect rect2 = Imgproc.boundingRect(next);
						int area1 = rect1.width * rect1.height;
						int area2 = rect2.width * rect2.height;
						System.out.println("area1=" + area1);
						System.out.println("area2=" + area2);
						float scale = area2 * 1.0f / area1;
						//相邻两个轮廓的面积相差较小
						if (scale >= 0.94) {
							return current;
						}
					}
				}
			}

		}
		return null;

	}


	/**
	 * Starts from 0, so an empty list or one with only negative values returns 0.
	 */
	private int maxValue(List<Integer> corners){
		int max = 0;
		for (int i = 0; i < corners.size(); i++) {
			if(corners.get(i) > max){
				max = corners.get(i);
			}
		}
		return max;
	}
	
    /**
     * Needs at least two entries in cornerDarkness. If the top-left or top-right entry holds the
     * maximum, the 180-degree turn moves that corner to the bottom.
     */
    private Mat rotateIfNeeded(Mat corrected){
		int maxCornerValue = maxValue(cornerDarkness);
		//黑色角为左上或右上
		if(cornerDarkness.get(0) == maxCornerValue || cornerDarkness.get(1) == maxCornerValue)  {
			corrected = ImageUtils.rotate(corrected,180.0);
		}

    	return corrected;
    }



	/**
	 * Cuts the ratio down to two decimals, so it never rounds up: 900 / 2480 = 0.3629 becomes
	 * 0.36, which gives a short side of about 893 pixels.
	 */
	public double normalizeScale(double targetLength) {
		int minLength = Math.min(image.width(), image.height());
		double scale = targetLength / minLength;
		DecimalFormat df = new DecimalFormat();
		// Root symbols give the "." that parseDouble reads, whatever the default locale.
		df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
		df.setMaximumFractionDigits(2);
		df.setGroupingSize(0);
		df.setRoundingMode(RoundingMode.FLOOR);
		return Double.parseDouble(df.format(scale));

	}

	/**
	 * 根据四个角的颜色调整试卷方向
	 */
    public boolean orientByCorners(){
    	// The image field changes only when some corner mean exceeds 315, so a false result leaves
    	// the unwarped input in place. Because correctPerspective reads that field, a repeat call
    	// after success works on the already warped sheet.
    	boolean orient = false;
		Mat corrected = correctPerspective();
    	if(corrected != null){
            //判断是否需要旋转
    		int width = 30;
			cornerDarkness = sampleCorners(corrected,width);
    	    if(anyCornerAbove(315)){
				corrected = rotateIfNeeded(corrected);
				image = corrected;
				orient = true;
			}


    	}
    	return orient;
    }

    

	/**
	 * isA3 sets which region is tried first. The right-edge region, rotated 270 degrees, is
	 * Rect(960, 170, 235, 306) on a 1200x1700 sheet, and the top region is Rect(80, 10, 360, 204)
	 * on an 800x1200 sheet. Returns null when every attempt fails.
	 */
	public Result decodeSheetCode(Mat corrected) {
		Result result = null;
		if (isA3(corrected)) {
			System.out.println("isA3");
			Rect roi = new Rect((int) (corrected.width() * 0.8), (int) (corrected.height() * 0.1), (int) (corrected.width() * 0.2)-5, (int) (corrected.height() * 0.18));
			long lo = System.currentTimeMillis();
			Mat cropped = ImageUtils.crop(corrected, roi);
			cropped = ImageUtils.rotate(cropped, 270.0);
			result = barcodeReader.decodeBarcode(cropped);
			// The smoothed-threshold and binarize retries work on clones, so cropped stays intact;
			// the fixed threshold of 70 runs on cropped itself, which nothing reads afterwards.
			if(result == null){
				cropped = ImageUtils.scale(cropped,2.0);
				result = barcodeReader.decodeBarcode(cropped);
				System.out.println("耗时4:" + (System.currentTimeMillis() - lo));
				if (result == null) {
					System.out.println("二值化后扫一次");
					Mat cloned = cropped.clone();
					ImageUtils.smooth(cloned, 3);
					ImageUtils.adaptiveThreshold(cloned, cloned, 43, 6.0);
					result = barcodeReader.decodeBarcode(cloned);
				}

				if (result == null) {
					Mat cloned = cropped.clone();
					ImageUtils.binarize(cloned);
					result = barcodeReader.decodeBarcode(cloned);
				}
				if(result == null) {
					ImageUtils.threshold(cropped, 70);
					result = barcodeReader.decodeBarcode(cropped);
				}
				if(result == null){
					roi = new Rect((int) (corrected.width() * 0.1), 10, (int) (corrected.width() * 0.45),(int) (corrected.height() * 0.17));
					cropped = ImageUtils.crop(corrected, roi);
					cropped = ImageUtils.scale(cropped,2.0);
					result = barcodeReader.decodeBarcode(cropped);
				}
			}
		} else {
			System.out.println("isA4");
			Rect roi = new Rect((int) (corrected.width() * 0.1), 10, (int) (corrected.width() * 0.45),(int) (corrected.height() * 0.17));
			Mat cropped = ImageUtils.crop(corrected, roi);
			cropped =ImageUtils.scale(cropped,2.0);
			result = barcodeReader.decodeBarcode(cropped);
			// This is the same chain as the A3 path but with a block size of 39; in the final
			// fallback below, the crop is scaled before it is rotated.
			if(result == null){
				System.out.println("二值化后扫一次");
				Mat cloned = cropped.clone();
				ImageUtils.smooth(cloned, 3);
				ImageUtils.adaptiveThreshold(cloned, cloned, 39, 6.0);
				result = barcodeReader.decodeBarcode(cloned);
			}
			if(result == null) {
				Mat cloned = cropped.clone();
				ImageUtils.binarize(cloned);
				result = barcodeReader.decodeBarcode(cloned);
			}
			if(result == null) {
				ImageUtils.threshold(cropped, 70);
				result = barcodeReader.decodeBarcode(cropped);
			}
            if(result == null){
				roi = new Rect((int) (corrected.width() * 0.8), (int) (corrected.height() * 0.1), (int) (corrected.width() * 0.2)-5, (int) (corrected.height() * 0.18));
				cropped = ImageUtils.crop(corrected, roi);
				cropped = ImageUtils.scale(cropped,2.0);
				cropped = ImageUtils.rotate(cropped, 270.0);
				result = barcodeReader.decodeBarcode(cropped);
			}
		}
		return result;
	}

	/**
	 * 这个方法只能在校正后调用
	 */
	public Mat getImage() {
		return image;
	}

	/**
	 * 默认范围从底部开始
	 */
	public Result decodeBottomRegion(Mat corrected) {
		// Makes one attempt with no retries, on the left 60% of the bottom 20% of the sheet, for
		// example Rect(0, 1360, 720, 340) on a 1200x1700 sheet.
		Result result = null;
		Rect roi = new Rect(0, (int) (corrected.height() * 0.8), (int) (corrected.width() * 0.6),(int) (corrected.height() * 0.2));
		Mat cropped = ImageUtils.crop(corrected, roi);
		result = barcodeReader.decodeBarcode(cropped);
		return result;
	}



	/**
	 * Returns null when the image is missing, when a side is 500 pixels or less, or when no
	 * four-point outline is found. Detection runs on a copy whose short side targets 900 pixels,
	 * or 1000 when ExamSession.examType is 2 or 3.
	 */
	public Mat correctPerspective() {
		long lo = System.currentTimeMillis();
		Mat resized = null;
		if(image != null && image.width() > 500 && image.height() > 500) {
			double scale = 1;
			resized = new Mat();
			double targetLength = 900;
			if(ExamSession.examType == 2 || ExamSession.examType == 3){
					targetLength = 1000;
			}
			scale = normalizeScale(targetLength);
			// The image is never enlarged: a scale of 1 or more becomes 1, so dividing the corners
			// by scale later leaves them unchanged.
			if(scale < 1){
					ImageUtils.resize(image, resized, scale);
			}else{
					resized = image.clone();
					scale = 1;
			}
			Mat thresh = new Mat();
			if (resized.channels() != 1) {
				Imgproc.cvtColor(resized, resized, Imgproc.COLOR_BGRA2GRAY, 1);
			}
			ImageUtils.smooth(resized, 3);
			ImageUtils.adaptiveThreshold(resized, thresh, 45, 12.0);

			System.out.println(resized.width() + "," + resized.height() + " 预处理耗时:" + (System.currentTimeMillis() - lo));

			// The first pass gets a clone, so thresh is kept for the erode-and-dilate retry.
			List<Point> corners = CardCorrector.findFourCorners(thresh.clone());
			System.out.println("findFourCorners:" + (System.currentTimeMillis() - lo));
			if (corners.size() != 4) {
				// Erodes and then dilates with a square kernel of 1% of the longer side (10 pixels
				// for a 1000-pixel side), then searches again.
				int kSize = (int) (Math.max(resized.width(), resized.height()) * 0.01);
				if(paperType == 3){
					kSize =(int) (Math.max(resized.width(), resized.height()) * 0.012);
				}
				System.out.println("kSize=" + kSize);
				Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(kSize, kSize));
				Imgproc.erode(thresh, thresh, element);
				Imgproc.dilate(thresh, thresh, element);
				corners = CardCorrector.findFourCorners(thresh);
				System.out.println("findFourCorners2:" + (System.currentTimeMillis() - lo));
			}
			if (corners.size() == 4) {
				corners = ImageUtils.sortCorners(corners);
				Size size = a3Size;
				// This must run before the corners are mapped back, because it samples the scaled
				// grayscale copy.
				int sheetType = detectSheetType(resized,corners);
				if(sheetType == 2){
					size = a4Size;
				}
				// 映射回原图
				for (int i = 0; i < corners.size(); i++) {
					// Maps each corner back to the original by dividing by scale: x = 100 at a
					// scale of 0.36 becomes round(277.8) = 278.
					Point p = corners.get(i);
					p.x = Math.round(p.x / scale);
					p.y = Math.round(p.y / scale);
				}
				resized = ImageUtils.warpToSize(image, corners, size);
				System.out.println("校正耗时:" + (System.currentTimeMillis() - lo));
			} else {
				resized = null;

			}

		}
		return resized;
	}



	/**
	 * The second region is tried only when the first one gives null.
	 */
	public Result decodeAnyRegion() {
		Result result;
		if (scanOrder == 1) {
			result = decodeSheetCode(image);
			if (result == null) {
				result = decodeBottomRegion(image);
			}
		} else {
			result = decodeBottomRegion(image);
			if (result == null) {
				result = decodeSheetCode(image);
			}
		}
		return result;
	}

	/**
	 * 判断是否为A3试卷
	 */
	public boolean isA3(Mat corrected){
		// Returns true only when the bottom-left mean is strictly greater, so equal means and a
		// null image both give false; the squares are 30 pixels wide and inset 2 pixels from the
		// edges.
		boolean isA3 = false;
		if(corrected != null) {
			// 截取左下角和右下角
			int cropWidth = 30;
			int inset = 2;
			Mat leftCorner = ImageUtils.crop(corrected, inset, corrected.height() - cropWidth - inset, cropWidth, cropWidth);
			Mat rightCorner = ImageUtils.crop(corrected, corrected.width() - cropWidth - inset,
					corrected.height() - cropWidth - inset, cropWidth, cropWidth);
			ImageUtils.binarize(leftCorner);
			ImageUtils.binarize(rightCorner);
			isA3 = ImageUtils.meanValue(leftCorner) > ImageUtils.meanValue(rightCorner);
		}
		return isA3;
	}

}
