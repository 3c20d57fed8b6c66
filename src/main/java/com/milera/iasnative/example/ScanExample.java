package com.milera.iasnative.example;

import com.milera.iasnative.ExamSession;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.imaging.ImageProcessor;
import com.milera.iasnative.imaging.OpenCvImageProcessor;
import com.milera.iasnative.settings.AnswerChecker;
import com.milera.iasnative.settings.RecognitionSettings;
import com.milera.iasnative.sheet.ExamScanner;

/**
 * Scans the image file named by the first argument as a calling app does, against the exam
 * server at the second argument (default http://localhost:8765), and prints the result.
 */
public class ScanExample {

    public static void main(String[] args) {
        String serverUrl = args.length > 1 ? args[1] : "http://localhost:8765";
        ImageProcessor processor = new OpenCvImageProcessor();
        RecognitionSettings settings = new RecognitionSettings();
        AnswerChecker checker = new AnswerChecker();
        ExamSession.remoteUrl = serverUrl + "/recognize";
        ExamSession.remoteEnabled = true;
        ExamScanner scanner = new ExamScanner(processor, settings, "demo-key", serverUrl, 1, checker);
        Result result = scanner.recognizeFile(args[0]);
        System.out.println(result.resultJson.toString(2));
        // The scanner's save threads end with a successful scan; a failed one leaves them idle for a minute.
        System.exit(result.resultJson.getInt("code"));
    }
}
