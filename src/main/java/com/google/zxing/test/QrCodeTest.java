/*
 * Checks, for each string in a list, whether the image QrCodeUtils.makeQrCode returns for it
 * decodes as a QR code, and records the strings that fail. The list comes from a file of earlier
 * failures or from ListChars, and must be in codes before startCheck runs. Two threads split the
 * list by even and odd index and share failCodes and finishCount; the last to finish writes the
 * failures to a file, and the even-index thread also prints progress and writes snapshots.
 */
package com.google.zxing.test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class QrCodeTest {
	
	static List<String> codes;
	static AtomicInteger finishCount = new AtomicInteger();
	static List<String> failCodes = Collections.synchronizedList(new ArrayList<String>());
	static int failCount = 0;
	
	//从文件中读取所有的前置扫描二维码，然后进行多线程对后面组合二维码进行检测
	public static void startFromFile() {
		try {
			String codeStr = readTxtFile(new File(
					"/Users/devuser/Documents/Coding/javaProject/zxingTest/code/15000000-code.txt"));
			// The file is in List.toString form, as saveCode writes it. The brackets are stripped
			// and the text is split on ", ".
			codes = Arrays.asList(codeStr.substring(1, codeStr.length() - 1)
					.split(", "));
			
			startCheck();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//从头算起检测二维码是否正常
	public static void startTest() {
		char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-"
						.toCharArray();
		
		codes = ListChars.permutations(chars, 4);
		
		startCheck();
	}
	
	public static void startCheck() {
		final int length = codes.size();
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < length; i += 2) {
					String str = codes.get(i);
					if (!testCode(str))
						failCodes.add(str);
					// Every 5000 even indices the failure count is printed; every 100000 a
					// snapshot file named after the index is written, but only if failures grew
					// since the last snapshot.
					if (i % 5000 == 0) {
						int fail = failCodes.size();
						System.out.println(i + "-失败:" + fail);
						if (i % 100000 == 0) {
							if (fail > failCount) {
								failCount = fail;
								saveCode(i);
							}
						}
					}

				}

				// The first thread to finish gets 1 and skips this; the second gets 2 and writes
				// the final list as 0-code.txt.
				if (finishCount.incrementAndGet() >= 2)
					saveCode(0);
			}
		}).start();

		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 1; i < length; i += 2) {
					String str = codes.get(i);
					if (!testCode(str))
						failCodes.add(str);
				}

				if (finishCount.incrementAndGet() >= 2)
					saveCode(0);
			}
		}).start();
	}
	
	public static void saveCode(final int i) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The list is turned into text here, on the new thread, so the file holds the
				// failures known when this thread runs.
				String str = failCodes.toString();
				File file = new File("./code/" + i + "-code.txt");
				try {
					writeTxtFile(str, file);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static boolean writeTxtFile(String newStr, File file) throws IOException {
		boolean flag = false;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// A failure while opening or writing is printed and the method returns false.
			out.write(newStr.getBytes("UTF-8"));
			out.close();
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				out.close();
			}
		}
		return flag;
	}

	public static String readTxtFile(File file) throws IOException {

		StringBuilder sb = new StringBuilder();
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(file);
			br = new BufferedReader(fr);
			String line = null;
			while ((line = br.readLine()) != null) {
				// Lines are joined without separators, so a one-line file from saveCode reads back
				// unchanged; on an error the text read so far is returned.
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null)
				br.close();
			if (fr != null)
				fr.close();
		}
		return sb.toString();
	}
	
	public static boolean testCode(String code) {

		BufferedImage image = QrCodeUtils.makeQrCode(code);

		BufferedImageLuminanceSource source = new BufferedImageLuminanceSource(
				image);
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		// Decoding is limited to QR codes and to UTF-8 text.
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");

		Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
		decodeFormats.add(BarcodeFormat.QR_CODE);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

		boolean decoded = false;
		try {
			new MultiFormatReader().decode(binaryBitmap, hints);
			decoded = true;
		} catch (NotFoundException e) {
			decoded = false;
		}

		return decoded;
	}

}
