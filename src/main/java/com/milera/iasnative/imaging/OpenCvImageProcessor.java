/*
 * Provides image loading, saving, card-corner finding and QR decoding on OpenCV and zxing. Both
 * loaders decode to a 3-channel colour Mat and then shrink it through fit. locateCorners
 * thresholds the image and hands it to CardCorrector, then orders the corners with
 * ImageUtils.sortCorners. decodeBarcode turns the image into 8-bit gray bytes that zxing reads as
 * luminance. The class keeps no state beyond the one-time native load.
 */
package com.milera.iasnative.imaging;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.qrcode.QRCodeReader;
import com.milera.iasnative.sheet.CardCorrector;
import com.milera.iasnative.sheet.ImageUtils;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.Point;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * The library's ImageProcessor, on OpenCV and zxing. The OpenCV native library is loaded once,
 * when this class is first used.
 */
public class OpenCvImageProcessor implements ImageProcessor {

    static {
        // Runs at class initialisation, before any Imgcodecs or Mat call here, because those calls
        // need the native code to be loaded.
        nu.pattern.OpenCV.loadLocally();
    }

    @Override
    public Mat loadImage(String path, int width, int height) {
        // imread returns an empty Mat for a missing or unreadable file, and fit passes it back
        // unchanged, so callers must check empty().
        return fit(Imgcodecs.imread(path, Imgcodecs.IMREAD_COLOR), width, height);
    }

    @Override
    public Mat loadImage(byte[] data, int width, int height) {
        return fit(Imgcodecs.imdecode(new MatOfByte(data), Imgcodecs.IMREAD_COLOR), width, height);
    }

    /**
     * Scales the image down to fit within width x height, keeping its aspect ratio.
     */
    private static Mat fit(Mat image, int width, int height) {
        if (image.empty()) {
            return image;
        }
        // The smaller of the two ratios wins: a 4000 by 3000 image fitted to 2000 by 2000 gets f =
        // min(0.5, 0.667) = 0.5 and becomes 2000 by 1500.
        double f = Math.min(width * 1.0 / image.width(), height * 1.0 / image.height());
        // Images that already fit are never enlarged, and the resize writes back into the same
        // Mat.
        if (f < 1) {
            ImageUtils.resize(image, image, f);
        }
        return image;
    }

    @Override
    public boolean save(Mat image, File file, int quality) {
        // Returns imwrite's success flag. The file extension picks the format, and the quality
        // setting only affects JPEG output.
        return Imgcodecs.imwrite(file.getPath(), image, new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, quality));
    }

    @Override
    public int[][] locateCorners(Mat image) {
        Mat thresh = new Mat();
        // Block 45 with offset 12 makes ink 0 and paper 255 against the local mean, which copes
        // with uneven lighting better than a fixed threshold would.
        ImageUtils.adaptiveThreshold(image, thresh, 45, 12.0);
        List<Point> corners = CardCorrector.findFourCorners(thresh);
        // Anything other than exactly four corners is reported as an empty array, not null.
        if (corners.size() != 4) {
            return new int[0][];
        }
        corners = ImageUtils.sortCorners(corners);
        int[][] ret = new int[4][];
        for (int i = 0; i < 4; i++) {
            // Coordinates are truncated toward zero, and the order follows sortCorners: top-left,
            // top-right, bottom-right, bottom-left.
            ret[i] = new int[]{(int) corners.get(i).x, (int) corners.get(i).y};
        }
        return ret;
    }

    @Override
    public Result decodeBarcode(Mat image) {
        Mat gray = new Mat();
        ImageUtils.toGray(image, gray);
        // toGray yields one 8-bit channel, so width times height bytes hold the whole image. The
        // gray bytes serve directly as the Y plane of the luminance source.
        byte[] pixels = new byte[gray.width() * gray.height()];
        gray.get(0, 0, pixels);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(pixels, gray.width(), gray.height(),
                0, 0, gray.width(), gray.height(), false);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            // ReaderException covers not-found, checksum and format failures, and all of them
            // return null.
            return null;
        }
    }
}
