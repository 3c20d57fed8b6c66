/*
 * The layout comes from sample/8000.json in the working directory, and parse wraps it under the
 * key cardCode in a JSONObject for the CardCode constructor. card paints an 800x1200 image from
 * the parsed layout's rectangles, and photo warps that image onto a larger background and encodes
 * it. Tests chain the calls in that order: layout, parse, card, photo.
 */
package com.milera.iasnative.sheet;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.Mark;
import com.milera.iasnative.entity.OptionTopic;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.CvType;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Draws answer cards from a layout and photographs them at a slant on a gray table.
 */
final class CardPhotos {
    static final Scalar BLACK = new Scalar(0, 0, 0);
    static final Scalar WHITE = new Scalar(255, 255, 255);

    static String sampleLayout() throws Exception {
        // The path is relative to the JVM's working directory, and the bytes are decoded as UTF-8.
        return new String(Files.readAllBytes(Paths.get("sample", "8000.json")), "UTF-8");
    }

    static CardCode parse(String layout) {
        return new CardCode(new JSONObject().put("cardCode", layout));
    }

    /**
     * The card upright: frame, dark square in the bottom-right inner corner, the QR code (none
     * when qrText is null), the student ID and choice bubbles filled as given, option topic
     * number chosen filled, a written answer in each topic and score digits 7 and 3.
     */
    static Mat card(CardCode code, String qrText, String studentID, String choices, int chosen) throws Exception {
        // The card starts all black, so whatever the white fill below leaves uncovered becomes the
        // frame.
        Mat card = new Mat(1200, 800, CvType.CV_8UC3, BLACK);
        // The fill covers 8..791 by 8..1191 inclusive, which leaves an 8-pixel black border on
        // each side of the 800x1200 image (columns 0..7 and 792..799).
        Imgproc.rectangle(card, new Point(8, 8), new Point(791, 1191), WHITE, -1);
        // The 42x42 square reaches from 750 to the frame's inner edge at 791, so it merges into
        // the frame.
        Imgproc.rectangle(card, new Point(750, 1150), new Point(791, 1191), BLACK, -1);
        if (qrText != null) {
            BitMatrix qr = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 150, 150);
            for (int x = 0; x < qr.getWidth(); x++)
                for (int y = 0; y < qr.getHeight(); y++)
                    if (qr.get(x, y)) card.put(40 + y, 100 + x, 0, 0, 0);
        }
        org.opencv.core.Rect id = code.studentIDInfo.rect;
        // Integer division: a rectangle 250 wide with 4 digits, for example, gives 62-pixel
        // columns and leaves the last 2 pixels unused. The 10 rows are digits 0 to 9.
        int columnWidth = id.width / code.studentIDInfo.total, rowHeight = id.height / 10;
        for (int c = 0; c < code.studentIDInfo.total; c++)
            for (int d = 0; d < 10; d++)
                box(card, new org.opencv.core.Rect(id.x + c * columnWidth, id.y + d * rowHeight, columnWidth, rowHeight),
                        code.studentIDInfo.optionWidth, code.studentIDInfo.optionHeight, studentID.charAt(c) - '0' == d);
        int k = 0;
        // Only the first exercise of the first choice group is drawn, and k steps through choices
        // one letter per item, so choices must be at least that long.
        for (Item item : code.choices.get(0).exercise.get(0).item) {
            for (int o = 0; o < item.options.size(); o++)
                box(card, item.options.get(o), 30, 16, choices.charAt(k) - 'A' == o);
            k++;
        }
        OptionTopic optionTopic = code.optionTopics.get(0);
        for (int o = 0; o < optionTopic.optionRects.size(); o++)
            box(card, optionTopic.optionRects.get(o), 30, 16, o == chosen);
        // The plain topic gets the written answer "x = 42" and score digit 7; the optional topic
        // below gets "y = 5" and 3.
        write(card, code.topics.get(0).rects.get(0), code.topics.get(0).mark, "x = 42", "7");
        write(card, optionTopic.rects.get(0), optionTopic.mark, "y = 5", "3");
        return card;
    }

    /** A w by h bubble outline centred in the cell, filled when marked. */
    static void box(Mat card, org.opencv.core.Rect cell, int w, int h, boolean marked) {
        // Centring example: a 50-wide cell with w of 30 puts the bubble's left edge 10 pixels in.
        Point tl = new Point(cell.x + (cell.width - w) / 2, cell.y + (cell.height - h) / 2);
        // OpenCV rectangles include their bottom-right corner, hence the -1 to keep the bubble
        // exactly w by h. Thickness -1 fills it; 1 draws only the outline.
        Imgproc.rectangle(card, tl, new Point(tl.x + w - 1, tl.y + h - 1), BLACK, marked ? -1 : 1);
    }

    static void write(Mat card, org.opencv.core.Rect region, Mark mark, String answer, String digit) {
        Imgproc.rectangle(card, region.tl(), region.br(), BLACK, 1);
        Imgproc.putText(card, answer, new Point(region.x + 40, region.y + 90), Imgproc.FONT_HERSHEY_SCRIPT_SIMPLEX, 2, BLACK, 3);
        // The mark box width is found by integer division. Box i ends one pixel before box i+1
        // begins, so neighbours touch without sharing a line.
        int boxWidth = mark.rect.width / mark.total;
        for (int i = 0; i < mark.total; i++)
            Imgproc.rectangle(card, new Point(mark.rect.x + i * boxWidth, mark.rect.y),
                    new Point(mark.rect.x + (i + 1) * boxWidth - 1, mark.rect.y + mark.rect.height - 1), BLACK, 1);
        // The digit goes only into the first box, so any further boxes stay empty.
        Imgproc.putText(card, digit, new Point(mark.rect.x + 18, mark.rect.y + 38), Imgproc.FONT_HERSHEY_SIMPLEX, 1.1, BLACK, 3);
    }

    /** The card warped at a slant onto a gray 1240x1700 table, as JPEG bytes. */
    static byte[] photo(Mat card) {
        // The source corners run clockwise from the top-left, and the destination points follow
        // the same order.
        MatOfPoint2f from = new MatOfPoint2f(new Point(0, 0), new Point(card.width(), 0),
                new Point(card.width(), card.height()), new Point(0, card.height()));
        // The top edge runs from (140,110) to (1090,150), dropping 40 pixels, and the sides lean
        // too, so the card comes out slanted and not rectangular.
        MatOfPoint2f to = new MatOfPoint2f(new Point(140, 110), new Point(1090, 150),
                new Point(1120, 1590), new Point(110, 1560));
        // The Mat is 1700 rows by 1240 columns, which is the 1240x1700 table, filled with a
        // uniform gray.
        Mat photo = new Mat(1700, 1240, CvType.CV_8UC3, new Scalar(150, 155, 160));
        // BORDER_TRANSPARENT leaves destination pixels outside the warped card as they were, so
        // the gray table shows around the card.
        Imgproc.warpPerspective(card, photo, Imgproc.getPerspectiveTransform(from, to), photo.size(),
                Imgproc.INTER_LINEAR, org.opencv.core.Core.BORDER_TRANSPARENT, new Scalar(0));
        MatOfByte jpeg = new MatOfByte();
        Imgcodecs.imencode(".jpg", photo, jpeg);
        return jpeg.toArray();
    }
}
