/*
 * Saves one image to dir + fileName on a worker thread and adds the time this took to
 * context.saveCostMillis. It clones the image, waits 200 ms, enhances the clone and normalizes its
 * values to 0..210. It then saves at quality 70 for level 3, or 80 otherwise. While the file is
 * missing, it retries after 200 ms sleeps, for up to 3000 rounds.
 */
package com.milera.iasnative.sheet;

import java.io.File;

import org.opencv.core.Core;
import org.opencv.core.Mat;

class TimedImageSaveTask implements Runnable {

    final ScanContext context;
    final Mat image;
    final String dir;
    final String fileName;

    TimedImageSaveTask(ScanContext context,
                       Mat image,
                       String dir,
                       String fileName) {
        this.context = context;
        this.image = image;
        this.dir = dir;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        // The clone is the copy that gets enhanced and saved, so the Mat passed in is left as it
        // was.
        Mat saveMat = this.image.clone();

        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ImageUtils.enhance(saveMat, saveMat, 1);
        Core.normalize(saveMat, saveMat, 0, 210, Core.NORM_MINMAX);


        File file = new File(dir + fileName);
        int quality = context.qualityLevel == 3 ? 70 : 80;
        context.imageWriter.save(saveMat, file, quality);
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
                context.imageWriter.save(saveMat, file, quality);
            } else {
                break;
            }
        }
        saveMat.release();
        long end = System.currentTimeMillis();
        // The time added covers the clone, the 200 ms wait, the enhancement and every save
        // attempt.
        context.saveCostMillis += (end - start);
    }
}
