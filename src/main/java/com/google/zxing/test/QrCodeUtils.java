/*
 * Renders text as a 200 by 200 pixel QR code image with zxing's QRCodeWriter and
 * MatrixToImageWriter, asking for UTF-8 so non-ASCII text survives. An encoding failure becomes an
 * IllegalArgumentException that wraps the WriterException.
 */
package com.google.zxing.test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class QrCodeUtils {

	/**
	 * The text encoded as a UTF-8 QR code.
	 */
	public static BufferedImage makeQrCode(String text) {
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		try {
			return MatrixToImageWriter.toBufferedImage(
					new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200, hints));
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
