package com.milera.iasnative.sheet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AnswerRecognizerTest {
    // Options of 40 by 20: 680 passes outright (85%), 600 is the 75% floor.
    final AnswerRecognizer recognizer = new AnswerRecognizer(null);

    int pick(int... counts) {
        return recognizer.pickMarkedIndex(counts, 40, 20);
    }

    @Test
    public void oneOptionOverTheThresholdIsPicked() {
        assertEquals(2, pick(100, 120, 700, 90));
    }

    @Test
    public void ofSeveralOverTheThresholdTheFirstCloseToTheMaximumIsPicked() {
        assertEquals(1, pick(100, 720, 760, 90));
        // 690 is under 80% of 900, so the first of them close to the maximum wins.
        assertEquals(2, pick(100, 690, 900, 90));
    }

    @Test
    public void noneOverTheThresholdButOneClearlyAheadIsPicked() {
        assertEquals(0, pick(650, 200, 300, 250));
        // Ahead, but not 1.4 times the others' average.
        assertEquals(-1, pick(650, 500, 500, 500));
        // Clearly ahead, but under 75% of the area.
        assertEquals(-1, pick(590, 100, 100, 100));
    }

    @Test
    public void nothingFilledPicksNothing() {
        assertEquals(-1, pick(90, 100, 95, 80));
    }
}
