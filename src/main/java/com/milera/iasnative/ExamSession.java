package com.milera.iasnative;

import java.io.File;

// Settings a calling app sets before scanning.
public class ExamSession {
    public static int minBlurry = 100;
    // Ends with a separator; the card image goes to dataDir + "num/".
    public static String dataDir = new File(System.getProperty("java.io.tmpdir"), "iasnative").getPath() + File.separator;
    public static int mode = 1;
    public static boolean remoteEnabled = false;
    // URL of the remote digit recogniser.
    public static String remoteUrl = null;
    public static int pixel = 0;
    public static int examType = 0;
    // Where answer crops go when no save path is set.
    public static String DEFAULT_DIR = dataDir + "answers" + File.separator;
    // A topic's score mark is applied only when this is over 5000000.
    public static int MARK_SIZE_LIMIT = 10 * 1024 * 1024;
}
