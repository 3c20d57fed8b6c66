/*
 * Builds a card with CardPhotos, warps it into a slanted JPEG, loads the photo back through
 * OpenCvImageProcessor and runs CardCorrector on it. Each test calls orientByCorners first and
 * then inspects getImage or decodeAnyRegion. The checks cover the output size (A4, or A3 when the
 * dark square is top-right), turning an upside-down card, a blank page being refused, and reading
 * the scale under a locale that writes decimals with a comma.
 */
package com.milera.iasnative.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.imaging.OpenCvImageProcessor;

import java.util.Locale;

import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class CardCorrectorTest {
    /**
     * Built once and shared by every test in the class.
     */
    static final OpenCvImageProcessor processor = new OpenCvImageProcessor();

    static CardCorrector corrector(Mat card) {
        return new CardCorrector(processor.loadImage(CardPhotos.photo(card), 1740, 2320), processor, 1);
    }

    static int darkness(Mat image, int x, int y) {
        // The clone is what gets binarized, so the check leaves the corrected image unchanged; the
        // result is the mean of the binarized 30x30 square.
        Mat corner = ImageUtils.crop(image, x, y, 30, 30).clone();
        ImageUtils.binarize(corner);
        return ImageUtils.meanValue(corner);
    }

    @Test
    public void slantedPhotoIsStraightenedToA4AndItsCodeRead() throws Exception {
        CardCode code = CardPhotos.parse(CardPhotos.sampleLayout());
        Mat card = CardPhotos.card(code, "[8000,1]", "1024", "ABCDA", 1);
        CardCorrector corrector = corrector(card);
        assertTrue(corrector.orientByCorners());
        // Corner orientation must also resize the slanted photo to the A4 size constant.
        assertEquals(CardCorrector.a4Size, corrector.getImage().size());
        assertEquals("[8000,1]", corrector.decodeAnyRegion().getText());
    }

    @Test
    public void cardUpsideDownIsTurnedUpright() throws Exception {
        Mat card = CardPhotos.card(CardPhotos.parse(CardPhotos.sampleLayout()), "[8000,1]", "1024", "ABCDA", 1);
        // The 180-degree turn carries the bottom-right dark square to the top-left.
        Mat turned = ImageUtils.rotate(card, 180.0);
        CardCorrector corrector = corrector(turned);
        assertTrue(corrector.orientByCorners());
        Mat image = corrector.getImage();
        // The dark square is back in the bottom-right corner.
        assertTrue(darkness(image, 770, 1170) > 800);
        // The top-left corner must be light, which shows the turn was undone and the square was
        // not simply found where it lay.
        assertTrue(darkness(image, 0, 0) < 600);
        assertEquals("[8000,1]", corrector.decodeAnyRegion().getText());
    }

    @Test
    public void darkSquareTopRightMakesAnA3Sheet() throws Exception {
        Mat card = CardPhotos.card(CardPhotos.parse(CardPhotos.sampleLayout()), "[8000,1]", "1024", "ABCDA", 1);
        // The card's 42x42 bottom-right square is painted white, and a black one of the same size
        // is drawn in the top-right inner corner.
        Imgproc.rectangle(card, new Point(750, 1150), new Point(791, 1191), CardPhotos.WHITE, -1);
        Imgproc.rectangle(card, new Point(750, 8), new Point(791, 49), CardPhotos.BLACK, -1);
        CardCorrector corrector = corrector(card);
        assertTrue(corrector.orientByCorners());
        assertEquals(CardCorrector.a3Size, corrector.getImage().size());
    }

    @Test
    public void blankPageIsNotCorrected() {
        Mat page = new Mat(1200, 800, CvType.CV_8UC3, CardPhotos.WHITE);
        // A page with no black frame and no dark square gives orientation nothing to find.
        assertFalse(corrector(page).orientByCorners());
    }

    @Test
    public void scaleIsReadUnderACommaLocale() {
        Locale locale = Locale.getDefault();
        // Under GERMANY, numbers are written with a comma as the decimal separator. The previous
        // default is restored in finally, so a failure here cannot change the locale seen by later
        // tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            Mat page = new Mat(1200, 800, CvType.CV_8UC3, CardPhotos.WHITE);
            // A delta of 0 demands exactly the double 0.51.
            assertEquals(0.51, new CardCorrector(page, processor, 1).normalizeScale(410), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
