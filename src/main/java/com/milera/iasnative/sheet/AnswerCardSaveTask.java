/*
 * Saves the scanner's answer-card image to a file on a worker thread, then frees the scanner and
 * prints the elapsed milliseconds.
 */
package com.milera.iasnative.sheet;

import java.io.File;

class AnswerCardSaveTask implements Runnable {

    final ExamScanner scanner;
    final File file;

    AnswerCardSaveTask(ExamScanner scanner, File output) {
        this.scanner = scanner;
        this.file = output;
    }

    @Override
    public void run() {
        long stime = System.currentTimeMillis();

        // scanner.image is enhanced in place, not cloned, so the saved card differs from the image
        // used for recognition.
        ImageUtils.enhance(scanner.image, scanner.image, 1);
        scanner.imageProcessor.save(scanner.image, file, 90);
        int i;
        // Up to 1000 rounds: if the file is still absent, sleep 100 ms, check again, and save once
        // more. An interrupted sleep is only printed, so the loop goes on.
        for (i = 0; i < 1000; ++i) {
            if (file.exists() == false) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (file.exists())
                    break;
                scanner.imageProcessor.save(scanner.image, file, 90);
            } else {
                break;
            }
        }
        long etime = System.currentTimeMillis();

        System.out.println("保存答题卡图片时间:" + (etime - stime));
        // This runs last because every save above reads scanner.image.
        scanner.release();
    }
}
