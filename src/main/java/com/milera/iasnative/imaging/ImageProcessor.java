/*
 * Declares the imaging steps the scanner relies on: loading an OpenCV Mat from a path or from
 * bytes at a requested size, saving it, finding the four corner markers and decoding a barcode.
 */
package com.milera.iasnative.imaging;

import com.google.zxing.Result;

import java.io.File;

import org.opencv.core.Mat;

public interface ImageProcessor {

    /**
     * 读取图片文件为Mat图像格式
     */
    Mat loadImage(String path, int width, int height);


    /**
     * 将byte数组转换为image
     */
    Mat loadImage(byte[] data, int width, int height);

    /**
     * 保存图片
     */
    boolean save(Mat image, File file, int quality);

    /**
     * 查找四角定位块
     */
    int[][] locateCorners(Mat image);

    /**
     * 解析图像上的二维码
     */
    Result decodeBarcode(Mat image);

}
