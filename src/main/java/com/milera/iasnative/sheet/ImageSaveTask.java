/*
 * Writes one cropped answer region to dir + fileName on a worker thread. It uses the recognizer's
 * context for the writer and the quality level. It clones the crop, waits 200 ms, enhances the
 * clone and scales its values to 0..210, then saves it. While the file is missing, it retries
 * after 200 ms sleeps, for up to 3000 rounds.
 */
package com.milera.iasnative.sheet;

import java.io.File;

import org.opencv.core.Core;
import org.opencv.core.Mat;

class ImageSaveTask implements Runnable {

    final AnswerRecognizer recognizer;
    final Mat image;
    final String dir;
    final String fileName;

    ImageSaveTask(AnswerRecognizer recognizer,
                  Mat image,
                  String dir,
                  String fileName) {
        this.recognizer = recognizer;
        this.image = image;
        this.dir = dir;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        Mat saveMat = this.image.clone();

        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ImageUtils.enhance(saveMat, saveMat, 1);
        Core.normalize(saveMat, saveMat, 0, 210, Core.NORM_MINMAX);


        File file = new File(dir + fileName);
        // Quality level 3 saves at quality 70, and any other level at 80.
        int quality = recognizer.context.qualityLevel == 3 ? 70 : 80;
        recognizer.context.imageWriter.save(saveMat, file, quality);
        int i;
        for (i = 0; i < 3000; ++i) {
            if (file.exists() == false) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (file.exists())
                    break;
                file = new File(dir + fileName);
                recognizer.context.imageWriter.save(saveMat, file, quality);
            } else {
                break;
            }
        }
        saveMat.release();
    }
}
