/*
 * Before any test, the class writes five layout files into a new temporary directory, starts
 * ExamServer on a free port to serve them, and points the static ExamSession fields at that
 * directory and server. Every test shares the server and these static settings. A test draws a
 * card, photographs it, runs it through a new ExamScanner and checks the result JSON. Files named
 * in a result are polled for up to five seconds before they must exist.
 */
package com.milera.iasnative.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.milera.iasnative.ExamSession;
import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.imaging.OpenCvImageProcessor;
import com.milera.iasnative.settings.AnswerChecker;
import com.milera.iasnative.settings.RecognitionSettings;
import com.sun.net.httpserver.HttpServer;

import examserver.ExamServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Whole scans of drawn card photos against the stand-in exam server, started in-process.
 */
public class ExamScannerTest {
    static final OpenCvImageProcessor processor = new OpenCvImageProcessor();
    static HttpServer server;
    static File layouts;
    static String serverUrl;
    static CardCode code;

    @BeforeClass
    public static void startServer() throws Exception {
        File work = Files.createTempDirectory("scan").toFile();
        layouts = new File(work, "layouts");
        layouts.mkdirs();
        String sample = CardPhotos.sampleLayout();
        code = CardPhotos.parse(sample);
        layout("8000", sample);
        layout("8001", sample);
        // Layout 9008 differs from the sample only in recognizerNo, and failuresAnswerTheirCodes
        // expects code 8 for it.
        layout("9008", sample.replace("\"recognizerNo\": 101000", "\"recognizerNo\": 101352"));
        // Layout 7000 has belong 2, while its card's QR says 1; code 12 is expected for it.
        layout("7000", sample.replace("\"belong\": 1", "\"belong\": 2"));
        // The regex removes the studentID object and its trailing comma. [^}]* stops at the first
        // closing brace, so this works only while that object holds no nested object.
        layout("8002", sample.replaceAll("\"studentID\": \\{[^}]*\\},", ""));
        // Port 0 lets the system pick a free port, and the URL is built from the port actually
        // bound.
        server = ExamServer.start(0, layouts);
        serverUrl = "http://localhost:" + server.getAddress().getPort();
        // These are static and outlive each test, which is why a test that changes remoteUrl
        // restores it.
        ExamSession.dataDir = work.getPath() + File.separator;
        ExamSession.DEFAULT_DIR = ExamSession.dataDir + "answers" + File.separator;
        ExamSession.remoteUrl = serverUrl + "/recognize";
        ExamSession.remoteEnabled = true;
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static void layout(String name, String text) throws Exception {
        Files.write(new File(layouts, name + ".json").toPath(), text.getBytes("UTF-8"));
    }

    static ExamScanner scanner(String appKey, int belongType) {
        return new ExamScanner(processor, new RecognitionSettings(), appKey, serverUrl, belongType, new AnswerChecker());
    }

    static byte[] photo(String qrText) throws Exception {
        // Every photo shows the same card (ID 1024, choices ABCDA, optional topic 1); only the QR
        // text changes, and null draws no QR code.
        return CardPhotos.photo(CardPhotos.card(code, qrText, "1024", "ABCDA", 1));
    }

    static int scanCode(ExamScanner scanner, byte[] photo) {
        return scanner.recognizeBytes(photo).resultJson.getInt("code");
    }

    static void assertSaved(String path) throws InterruptedException {
        File file = new File(path.substring("file://".length()));
        // 50 tries of 100 ms wait at most five seconds.
        for (int i = 0; i < 50 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(path, file.exists());
    }

    @Test
    public void fileAndBytesScansReadTheWholeCard() throws Exception {
        byte[] photo = photo("[8000,1]");
        File file = new File(ExamSession.dataDir, "card.jpg");
        Files.write(file.toPath(), photo);
        // The file path and byte entry points must give the same result, so both go through one
        // set of assertions.
        for (Result result : Arrays.asList(scanner("key", 1).recognizeFile(file.getPath()), scanner("key", 1).recognizeBytes(photo))) {
            assertEquals(0, result.resultJson.getInt("code"));
            assertEquals("1024", result.resultJson.getString("studentID"));
            assertEquals(8000, result.resultJson.getJSONObject("cardInfo").getInt("cardnum"));
            assertTrue(result.resultJson.getString("cardPath").startsWith("file://" + new File(ExamSession.dataDir, "num").getAbsolutePath()));
            assertSaved(result.resultJson.getString("cardPath"));
            List<Exam.ExerciseAnswer> exercises = result.exam.exercises;
            String letters = "";
            for (Exam.ItemAnswer item : exercises.get(0).items) {
                // Concatenating the items' answer letters must rebuild the drawn ABCDA.
                letters += item.answer;
            }
            assertEquals("ABCDA", letters);
            // The topic, then the optional topic's two exercises, of which the second was chosen.
            Exam.ItemAnswer topic = exercises.get(1).items.get(0);
            Exam.ItemAnswer notChosen = exercises.get(2).items.get(0);
            Exam.ItemAnswer chosen = exercises.get(3).items.get(0);
            // The score digit was drawn only in the first mark box, so the second reads as null.
            assertEquals(Arrays.asList(7, null), topic.numList);
            assertEquals(Arrays.asList(3, null), chosen.numList);
            // The optional exercise that was not chosen has no digits and no answer crops.
            assertNull(notChosen.numList);
            assertEquals(0, notChosen.answers.size());
            assertEquals(301, topic.answers.get(0).subjectiveID);
            assertEquals(303, chosen.answers.get(0).subjectiveID);
            assertSaved(topic.answers.get(0).answer);
            assertSaved(chosen.answers.get(0).answer);
            // A clean photo must not be flagged; glareOverAnOptionIsReported checks the opposite
            // case.
            assertEquals(false, result.resultJson.getBoolean("isReflect"));
        }
    }

    @Test
    public void secondScanOfACardTakesItsLayoutFromTheCache() throws Exception {
        byte[] photo = photo("[8001,1]");
        assertEquals(0, scanCode(scanner("key", 1), photo));
        // Each scan uses a new ExamScanner, so after this delete the layout can only come from a
        // cache that outlives a scanner.
        new File(layouts, "8001.json").delete();
        assertEquals(0, scanCode(scanner("key", 1), photo));
    }

    @Test
    public void cardWithoutAStudentIdBlockIsRead() throws Exception {
        Result result = scanner("key", 1).recognizeBytes(photo("[8002,1]"));
        assertEquals(0, result.resultJson.getInt("code"));
        assertEquals("", result.resultJson.getString("studentID"));
    }

    @Test
    public void glareOverAnOptionIsReported() throws Exception {
        Mat card = CardPhotos.card(code, "[8000,1]", "1024", "ABCDA", 1);
        // Item index 2 was answered C, so option 1 (B) is an unmarked outline; whitening it erases
        // the bubble, and the scan must report isReflect.
        ImageUtils.crop(card, code.choices.get(0).exercise.get(0).item.get(2).options.get(1)).setTo(CardPhotos.WHITE);
        assertTrue(scanner("key", 1).recognizeBytes(CardPhotos.photo(card)).resultJson.getBoolean("isReflect"));
    }

    @Test
    public void failuresAnswerTheirCodes() throws Exception {
        byte[] photo = photo("[8000,1]");
        // The expected codes, in order: empty app key 1, three bytes that are no image 2, a blank
        // page 3, no QR code 4, a QR without a belong number 5, a card with no layout 6, and
        // layout 9008 gives 8.
        assertEquals(1, scanCode(scanner("", 1), photo));
        assertEquals(2, scanCode(scanner("key", 1), new byte[]{1, 2, 3}));
        assertEquals(3, scanCode(scanner("key", 1), CardPhotos.photo(new Mat(1200, 800, CvType.CV_8UC3, CardPhotos.WHITE))));
        assertEquals(4, scanCode(scanner("key", 1), photo(null)));
        assertEquals(5, scanCode(scanner("key", 1), photo("[8000]")));
        assertEquals(6, scanCode(scanner("key", 1), photo("[8999,1]")));
        assertEquals(8, scanCode(scanner("key", 1), photo("[9008,1]")));
        // The code's own belong is checked before the request, the layout's after it.
        assertEquals(11, scanCode(scanner("key", 2), photo));
        assertEquals(12, scanCode(scanner("key", 1), photo("[8000,2]")));
        assertEquals(12, scanCode(scanner("key", 1), photo("[7000,1]")));

        Mat card = CardPhotos.card(code, "[8000,1]", "1024", "ABCDA", 1);
        Mat studentID = ImageUtils.crop(card, code.studentIDInfo.rect);
        // A 31x31 blur with sigma 10 smears the whole student ID block, and code 7 is expected.
        Imgproc.GaussianBlur(studentID, studentID, new Size(31, 31), 10);
        assertEquals(7, scanCode(scanner("key", 1), CardPhotos.photo(card)));

        String remoteUrl = ExamSession.remoteUrl;
        // The server has no handler for /missing, and the scan then answers 6, the same code as an
        // unknown card.
        ExamSession.remoteUrl = serverUrl + "/missing";
        try {
            assertEquals(6, scanCode(scanner("key", 1), photo));
        } finally {
            ExamSession.remoteUrl = remoteUrl;
        }
    }
}
