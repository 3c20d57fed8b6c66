/*
 * Turns a photo of an answer card into a Result. The image is loaded from a path, from bytes or
 * from a Mat, and CardCorrector orients it. The card's code text is then read from a barcode
 * unless one is already stored. The card layout comes from the server or from a static cache, and
 * the image's sharpness is checked against a running mean. Last, the student ID, choices and
 * topics are recognized and written into the result JSON. The static cache and blur statistics are
 * shared by every instance, and every failure goes through failResult, which releases the current
 * image.
 */
package com.milera.iasnative.sheet;

import com.squareup.okhttp.Response;
import cn.recognition.engine.Engine;
import cn.recognition.engine.EngineState;
import com.milera.iasnative.ExamSession;
import com.milera.iasnative.settings.AnswerChecker;
import com.milera.iasnative.settings.RecognitionSettings;
import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.ItemNumber;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.util.HttpClient;
import com.milera.iasnative.util.JsonUtils;
import com.milera.iasnative.util.RandomStrings;
import com.milera.iasnative.imaging.ImageProcessor;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ExamScanner {

    /**
     * A value of 3 skips the sharpness measurement and blur check in recognizeCard.
     */
    private int recognizeMode = 1;
    /**
     * Passed to recognizeStudentId only for ID blocks whose total is not 3.
     */
    private int digitsMode = 0;
    private final RecognitionSettings settings;
    final ImageProcessor imageProcessor;
    private AnswerChecker answerChecker;

    /**
     * Shared with ScanContext and used for the card-image save task; recognizeAnswers shuts it
     * down once a result is built.
     */
    private ExecutorService executor;

    public int examId;

    /**
     * Card image under recognition; recognizeCard may rotate it and resize it in place, and
     * release() frees it.
     */
    Mat image;

    /**
     * A code text starting with '[' is a JSON array of card number and belong type, and any other
     * text is a short code. It is kept after the first scan, so later calls on this instance skip
     * barcode decoding. cardNumText holds the number as text, or the short code.
     */
    private String cardCodeText, cardNumText;
    /**
     * Set only for array codes; otherwise it stays 0, and cardnum in the result falls back to the
     * code text.
     */
    private int cardNumber;
    /**
     * Cards whose belong type differs from this value are rejected with code 10, 11 or 12.
     */
    private int belongType = 1;

    /**
     * Sent as the ssk query parameter; recognizeMat fails with code 1 when it is null or empty.
     */
    private String appKey = "YOUR_SSK";
    private String serverUrl = "http://exam-api.example";
    /**
     * Taken from the card info's "extra" object and copied into cardInfo in the result.
     */
    private JSONObject extraInfo = null;

    private String cardPathPrefix = null;

    /**
     * Base directory for saved card images and the context's save path; when null, images go to
     * ExamSession.dataDir + "num/". It is joined to other strings directly, so it must end with a
     * separator.
     */
    private String saveDir = null;

    /**
     * Sharpness of the last measured card; reported as "blurry" in the result.
     */
    private int blurry;

    /**
     * Keys are boxed Integer card numbers for array codes and Strings for short codes; the same
     * autoboxing on get and put makes the lookups match.
     */
    public static Map<Object, JSONObject> cardCache = new HashMap<>();

    /**
     * Running mean of accepted sharpness values across all instances; it starts 10 above
     * ExamSession.minBlurry.
     */
    public static double meanBlurry = ExamSession.minBlurry + 10;

    /**
     * Exam of the last card whose sharpness was measured; a different exam resets the running
     * mean.
     */
    public static int lastExamId = 0;

    /**
     * Weight of the running mean, capped at 20.
     */
    public static int blurryCount = 1;

    public ExamScanner(
            ImageProcessor imageProcessor, RecognitionSettings settings, String appKey, String serverUrl, int belongType, AnswerChecker checker) {
        // A null or empty serverUrl falls back to the built-in URL, and a belongType other than 1
        // or 2 leaves the default of 1.
        this.settings = settings;
        this.imageProcessor = imageProcessor;
        this.appKey = appKey;
        this.answerChecker = checker;
        if (serverUrl == null || serverUrl.isEmpty())
            this.serverUrl = "http://exam-api.example";
        else this.serverUrl = serverUrl;
        if (belongType == 1 || belongType == 2) {
            this.belongType = belongType;
        }
        // Two threads, as a fixed pool; a failed scan does not shut the pool down, so its idle
        // threads end after a minute instead of staying for the life of the process.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
    }

    /**
     * 计算清晰度
     */
    private int measureBlur(Mat cardImage, CardCode code) {
        // For an ID block whose total is 9, the rect grows by 10 pixels on each side; for example,
        // 100x40 at (50,60) becomes 120x60 at (40,50).
        Rect roi = code.studentIDInfo.rect;
        if (code.studentIDInfo.total == 9) {
            roi.x -= 10;
            roi.y -= 10;
            roi.width += 20;
            roi.height += 20;
        }
        Mat cropped = ImageUtils.crop(cardImage, roi);
        // Color crops are reduced to one channel with the BGRA-to-gray conversion before the
        // clarity score is computed.
        if (cropped.channels() != 1) {
            Imgproc.cvtColor(cropped, cropped, Imgproc.COLOR_BGRA2GRAY, 1);
        }
        return ImageUtils.clarity(cropped);
    }

    /**
     * Releases the current image before building the error Result, so each failure path frees the
     * native memory.
     */
    private Result failResult(int code, String message) {
        release();
        return new Result(code, message);
    }

    /**
     * Recognition order is student ID, then choices, then topics and optional topics, all read
     * from the corrected image. The card image is saved on the executor, a remote service may be
     * asked to read number images, and the result JSON is assembled.
     */
    private Result recognizeAnswers(CardCode code) {

        long start = System.currentTimeMillis();
        ScanContext context = new ScanContext(imageProcessor, settings, executor);
        context.setCardPathPrefix(cardPathPrefix);
        String codeName = cardCodeText;
        // A short code becomes a directory name under saveDir, so a code with path separators, or
        // one equal to '.' or '..', is rejected with code 7. Array codes use the card number as
        // the name instead.
        if (!cardCodeText.startsWith("[") && !isSinglePathName(codeName)) {
            return failResult(7, "答题卡识别失败");
        }
        if (cardCodeText.startsWith("[")) {
            codeName = "" + cardNumber;
            context.setSavePath(saveDir, codeName);
        }
        else {
            context.setSavePath(saveDir, codeName);

        }
        Exam exam = new Exam();

        String studentID = "";
        // When the card has an ID block but nothing was read, "0" is used so the image name and
        // the result still carry an ID; a card without a block keeps an empty ID.
        if (code.studentIDInfo != null) {

            // Blocks with total 3 use the overload without digitsMode.
            if (code.studentIDInfo.total == 3) {
                studentID = context.recognizeStudentId(image, code.studentIDInfo);
            }
            else {
                studentID = context.recognizeStudentId(image, code.studentIDInfo, digitsMode);
            }

            if (studentID.isEmpty()) {
                studentID = "0";
            }
        }
        System.out.println("识别学号耗时:" + (System.currentTimeMillis() - start));
        for (int i = 0; i < code.choices.size(); i++) {
            Choice choice = code.choices.get(i);
            List<Exam.ExerciseAnswer> choiceExercises = context.recognizeChoice(image, choice);
            exam.exercises.addAll(choiceExercises);
        }

        Engine engine = Engine.getInstance();
        if (answerChecker.getMode() == 0) {
        }

        // The engine's static mode is set before start(), and start() runs before any topic is
        // recognized.
        EngineState.mode = 1;
        engine.start();

        long start2 = System.currentTimeMillis();
        for (int i = 0; i < code.topics.size(); i++) {
            exam.exercises.addAll(context.recognizeTopic(image, code.topics.get(i)));
        }
        System.out.println("选考题数量:" + code.optionTopics.size());
        for (int i = 0; i < code.optionTopics.size(); i++) {
            exam.exercises.addAll(context.recognizeTopic(image, code.optionTopics.get(i)));
        }

        System.out.println(" 分数 Time = " + (System.currentTimeMillis() - start2));

        Result result;
        try {
            String imageSaveDir;
            // With saveDir, each scan gets its own random subdirectory; for example, saveDir
            // "/data/" and codeName "123" give "/data/123/<random>/". Without it, all images share
            // one directory.
            if (this.saveDir != null) {
                imageSaveDir = this.saveDir + codeName + File.separator + RandomStrings.randomString() + File.separator;
            }
            else imageSaveDir = ExamSession.dataDir + "num/";
            File dir = new File(imageSaveDir);
            if (!dir.exists()) dir.mkdirs();

            // Name is the current millis, three random characters, a dash, the student ID and
            // ".jpg".
            String imgName = System.currentTimeMillis() + RandomStrings.randomString(3) + "-" + studentID + ".jpg";
            File cardImageFile = new File(imageSaveDir + imgName);

            // The save runs on the executor while the remote number query proceeds below.
            AnswerCardSaveTask saveTask = new AnswerCardSaveTask(this, cardImageFile);
            executor.execute(saveTask);
            JSONArray imageList = null;
            // Remote reading runs only when the session mode is not 3, remote access is enabled
            // and the context collected item numbers. A null reply fails the whole scan with code
            // 6, even though the save task is already queued.
            if (ExamSession.mode != 3 && ExamSession.remoteEnabled && context.itemNumbers.size() > 0) {
                long t1 = System.currentTimeMillis();
                imageList = queryItemNumbers(context.itemNumbers);
                if (imageList == null) {
                    return failResult(6, "识别数字请求失败");
                }
                System.out.println("远程识别数字耗时:" + (System.currentTimeMillis() - t1));
            }

            // A positive card number goes in as a number; otherwise the raw code text is used.
            code.cardInfo.put("cardnum", cardNumber > 0 ? cardNumber : cardCodeText);
            if (extraInfo != null) {
                code.cardInfo.put("extra", extraInfo);
            }
            String json = JsonUtils.toJson(exam);
            result = new Result(0, "识别成功");
            JSONObject resultJson = result.resultJson;
            resultJson.put("exam", new JSONObject(json));
            resultJson.put("cardInfo", code.cardInfo);
            resultJson.put("studentID", studentID);

            if (imageList != null) {
                resultJson.put("imageList", imageList);
            }
            if (cardPathPrefix != null) {

                resultJson.put("cardPath", cardPathPrefix + imageSaveDir  + imgName);
            }
            else {
                resultJson.put("cardPath", "file://"  +  cardImageFile.getAbsolutePath());
            }
            resultJson.put("blurry", blurry);
            resultJson.put("pixel", ExamSession.pixel);
            resultJson.put("isReflect", context.reflect);
            result.exam = exam;

            System.out.println("识别答案总耗时:" + (System.currentTimeMillis() - start));
            // Shutdown lets queued tasks finish but accepts no new ones. The wait is capped at 500
            // ms, and an interrupted wait still returns the result, so the image may still be
            // saving when the caller gets it.
            executor.shutdown();
            try {
                executor.awaitTermination(500, TimeUnit.MILLISECONDS);

                System.out.println("识别和处理答案总耗时:" + (System.currentTimeMillis() - start));
                System.out.println("保存答案图片时间:" + context.saveCostMillis);
            }catch (InterruptedException e) {

            }


        }
        catch (Exception e) {
            // Any exception while assembling the result turns into code 7.
            e.printStackTrace();
            result = failResult(7, "答题卡识别失败");
        }
        return result;
    }

    /**
     * Accepts only a name that File treats as one path component: no '/' or '\\', not '.' or '..',
     * and unchanged by getName(). For example, "A12" passes, while "a/b" and ".." fail.
     */
    private static boolean isSinglePathName(String name) {
        if (".".equals(name) || "..".equals(name)) {
            return false;
        }
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && new File(name).getName().equals(name);
    }

    /**
     * Incremented on each retry and not reset, so at most three retries are made over the life of
     * this instance.
     */
    private int retryCount = 0;

    /**
     * Posts every named item image as {name, img} in one JSON body to ExamSession.remoteUrl, then
     * matches each returned entry back by the file name of its "path". Each item's numList gets
     * one entry per slot: the returned "num", or null when the slot has no name or no match.
     * Matched entries are annotated in place and returned.
     */
    private JSONArray queryItemNumbers(List<ItemNumber> itemNumbers) {
        int len = itemNumbers.size();

        String url = ExamSession.remoteUrl;
        Map<String, JSONObject> map = new HashMap<>();
        JSONArray imgList = null;
        JSONObject jmap = new JSONObject();
        JSONArray jarr = new JSONArray();
        try {
            // nameList and imgList are walked in step, and null names are skipped. If building
            // fails, the request goes out without "imgList", because that key is only put after
            // the loop.
            for (int i = 0; i < len; i++) {
                List<String> nameList = itemNumbers.get(i).nameList;
                List<String> itemImages = itemNumbers.get(i).imgList;
                for (int j = 0; j < nameList.size(); j++) {
                    String name = nameList.get(j);
                    String img = itemImages.get(j);
                    if (name != null) {
                        JSONObject jn = new JSONObject();
                        jn.put("name", name);
                        jn.put("img", img);
                        jarr.put(jn);
                    }
                }
            }
            jmap.put("imgList", jarr);
        } catch (Exception e) {

        }

        try {
            long start = System.currentTimeMillis();
            Response response = HttpClient.post(url, jmap.toString());
            System.out.println("识别请求耗时:" + (System.currentTimeMillis() - start));
            if (response.isSuccessful()) {
                String msg = response.body().string();
                JSONObject responseObject = new JSONObject(msg);
                imgList = responseObject.getJSONArray("data");
                int resultLen = imgList.length();
                for (int i = 0; i < resultLen; i++) {
                    JSONObject o = imgList.getJSONObject(i);
                    String path  = o.getString("path");
                    // Keyed by the last path component, so a name "x.jpg" matches a returned path
                    // "/tmp/x.jpg"; a later entry with the same file name replaces an earlier one.
                    File file = new File(path);
                    String name = file.getName();
                    map.put(name, o);
                }
                for (int i = 0; i < len; i++) {
                    ItemNumber itemNumber = itemNumbers.get(i);
                    List<String> nameList = itemNumber.nameList;
                    List<Integer> oneNumList = new ArrayList<>();
                    for (int j = 0; j < nameList.size(); j++) {
                        String imgId = nameList.get(j);
                        if (imgId != null) {
                            JSONObject result = map.get(imgId);
                            if (result != null) {
                                int num = result.getInt("num");
                                oneNumList.add(num);
                                result.put("enum", itemNumber.exerciseNum);
                                result.put("subenum", itemNumber.itemAnswer.num);
                                // Position is 1-based: the first slot, j = 0, is reported as 1.
                                result.put("position", j + 1);
                                result.put("cardNum", cardNumText);



                            } else {
                                oneNumList.add(null);
                            }
                        }
                        else {
                            oneNumList.add(null);
                        }

                    }
                    itemNumber.itemAnswer.numList = oneNumList;
                    System.out.println(itemNumber.exerciseNum + "-" + itemNumber.itemAnswer.num);
                    System.out.println(oneNumList);

                }

            }
            else {
                // A non-2xx status closes the body and retries recursively. Once retries run out,
                // the null list is returned, and the caller turns that into code 6.
                response.body().close();
                if (retryCount < 3) {
                    retryCount += 1;
                    return queryItemNumbers(itemNumbers);
                }
            }
        } catch (Exception e) {
            // Any exception, including a malformed reply, also triggers a retry while retries
            // remain.
            if (retryCount < 3) {
                retryCount += 1;
                return queryItemNumbers(itemNumbers);
            }
        }

        return imgList;

    }

    /**
     * Builds a GET query with the app name, appKey as ssk and the card number; the logged URL
     * masks the key. The parsed body is returned on a 2xx status. Otherwise the body is closed and
     * null is returned, which also happens on any exception.
     */
    private JSONObject fetchCardInfo(int cardNum) {
        String url = serverUrl + "/index.php?r=esapi/exam/getCardInfo";
        StringBuilder sb = new StringBuilder(url);
        sb.append("&").append("app=").append("phone.scanexam");
        sb.append("&").append("ssk=").append(appKey);
        sb.append("&").append("cardnum=").append(cardNum);
        System.out.println(sb.toString().replace("ssk=" + appKey, "ssk=***"));
        try {
            Response response = HttpClient.get(sb.toString());
            if(response.isSuccessful()) {
                String msg = response.body().string();
                JSONObject datas = new JSONObject(msg);
                return datas;
            }
            response.body().close();

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same request as fetchCardInfo, but the code is sent as a URL-encoded shortcode.
     */
    private JSONObject fetchCardInfoByCode(String shortCode) {
        String url = serverUrl + "/index.php?r=esapi/exam/getCardInfo";
        StringBuilder sb = new StringBuilder(url);
        sb.append("&").append("app=").append("phone.scanexam");
        sb.append("&").append("ssk=").append(appKey);
        sb.append("&").append("shortcode=").append(URLEncoder.encode(shortCode));
        System.out.println(sb.toString().replace("ssk=" + appKey, "ssk=***"));
        try {
            Response response = HttpClient.get(sb.toString());
            if(response.isSuccessful()) {
                String msg = response.body().string();
                JSONObject datas = new JSONObject(msg);
                return datas;
            }
            response.body().close();

        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The threshold is relative to the running mean. Mode 1: margin = max(6, 0.4*mean); e.g. mean
     * 100 gives margin 40 and threshold 60. Mode 2: the coefficient is 0.45 when grade is 0, else
     * 0.35. The margin is at least 50 and the threshold at least minBlurry; e.g. mean 200 with
     * grade 0 gives margin 90 and threshold 110. Other modes use minBlurry alone.
     */
    private boolean isBlurry(int grade) {
        boolean blur = false;
        if (ExamSession.mode == 1) {
            // For small means the floor of 6 dominates: a mean of 10 gives margin 6 and threshold
            // 4.
            int margin = Math.max(6, (int) (meanBlurry * 0.4));
            int threshold = (int) (meanBlurry - margin);
            if (blurry < threshold) {
                blur = true;
            }
        }
        else if (ExamSession.mode == 2) {
            double coefficient = grade == 0 ? 0.45 : 0.35;
            int margin = Math.max(50, (int) (coefficient * meanBlurry));
            // The mean is truncated to int before the margin is subtracted.
            int threshold = Math.max(ExamSession.minBlurry, (int) meanBlurry - margin);
            if (blurry < threshold) {
                blur = true;
            }
        }
        else {
            if (blurry < ExamSession.minBlurry) {
                blur =true;
            }
        }
        return blur;
    }

    /**
     * Waits up to 3000 × 100 ms for the file to appear. It then retries loading up to 15 times,
     * 200 ms apart, while the image is null or empty. The last result goes to recognizeMat even if
     * still empty, and recognizeMat rejects it. An interrupt ends either wait and stays set.
     */
    public Result recognizeFile(String imgPath) {
        // A null path fails at once with code 1, before any waiting.
        if (imgPath == null) {
            return failResult(1, "参数错误");
        }

        File file = new File(imgPath);
        int tryCount = 0;
        // At 100 ms per check, 3000 checks wait up to 300 seconds for the file.
        while (tryCount < 3000) {
            if (!file.exists()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            else {
                break;
            }
            tryCount += 1;
        }

        long start = System.currentTimeMillis();
        Mat tempImage;
        Size standSize;
        // Mode 1 asks the loader for 1740x2320, and other modes ask for 1920x2560; recognizeBytes
        // uses the same pairs.
        if (ExamSession.mode == 1) {
            standSize = new Size(1740, 2320);
        }
        else {
            standSize = new Size(1920, 2560);
        }

        tempImage = imageProcessor.loadImage(imgPath, (int)standSize.width, (int) standSize.height);
        tryCount = 0;
        while (tryCount < 15) {
            if (tempImage == null || tempImage.width() == 0 || tempImage.height() == 0) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                tempImage = imageProcessor.loadImage(imgPath, (int)standSize.width, (int) standSize.height);
            }
            else break;
            tryCount++;
        }
        System.out.println("图片转换耗时:" + (System.currentTimeMillis() - start));
        Result result = recognizeMat(tempImage);
        System.out.println("识别总耗时:" + (System.currentTimeMillis() - start));
        return result;
    }

    /**
     * Failure codes are 1 for a missing key, 2 for a null or zero-sized image and 3 when
     * corner-based orientation fails. Only an oriented image reaches recognizeCard.
     */
    public Result recognizeMat(Mat tempImage) {
        if (appKey == null || appKey.isEmpty()) {
            return failResult(1, "参数错误");
        }
        if (tempImage == null) {
            return failResult(2, "未找到图片文件");
        }
        if (tempImage.width() ==0 || tempImage.height() == 0) {
            return failResult(2, "无效的图片文件");
        }

        System.out.println("识别图片"+tempImage.width()+"x"+tempImage.height());
        CardCorrector corrector = new CardCorrector(tempImage, imageProcessor, belongType);
        if (!corrector.orientByCorners()) {
            return failResult(3, "无法校正图片");
        }
        return recognizeCard(corrector.getImage(), corrector);

    }

    /**
     * Failure codes are 4 for no barcode, 5 for an unreadable array code, 10 to 12 for a wrong
     * belong type, 8 for a refused recognizerNo, 6 for missing card info, and 7 for blur or any
     * exception.
     */
    public Result recognizeCard(Mat originalImage, CardCorrector corrector) {
        image = originalImage;
        Result result;
        if (image == null) {
            return failResult(2, "未找到图片文件");
        }
        long start = System.currentTimeMillis();

        // 识别二维码
        if (cardCodeText == null) {
            com.google.zxing.Result qrCodeResult = corrector.decodeAnyRegion();
            System.out.println("识别二维码耗时: " + (System.currentTimeMillis() - start));
            if (qrCodeResult == null) {
                return failResult(4, "未能识别二维码1");
            }
            if (qrCodeResult.getText() == null) {
                return failResult(4, "未能识别二维码2");
            }
            System.out.println("二维码信息：" + qrCodeResult.getText());
            start = System.currentTimeMillis();

            cardCodeText = qrCodeResult.getText();
        } else {
            System.out.println("已传有二维码");
        }

        JSONObject cardInfoResponse = null;
        // An array code such as [8000, 1] gives card number 8000 and belong 1; with belongType 2
        // it fails here with code 11. Belong is checked here only for numbers above 7044, and the
        // server's card info is checked again below.
        if (cardCodeText.startsWith("[")) {
            try {
                JSONArray cardNumArr = new JSONArray(cardCodeText);
                int belong = cardNumArr.getInt(1);
                cardNumber = cardNumArr.getInt(0);
                cardNumText = "" + cardNumber;
                if (cardNumber > 7044) {
                    if (belong != belongType) {
                        // 错误试卡
                        if (belong == 1) {
                            return failResult(11, "无法识别课堂答题卡");
                        }
                        else if (belong == 2) {
                            return failResult(12, "无法识别学堂答题卡");
                        }

                        else {
                            return failResult(10, "无法识别未知答题卡");
                        }
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                return failResult(5, "获取答题卡号失败");
            }
            cardInfoResponse = cardCache.get(cardNumber);
            if (cardInfoResponse == null) {
                cardInfoResponse = fetchCardInfo(cardNumber);
            }
            else {
                System.out.println("从缓存拿的答题卡信息");
            }
        }
        else {
            cardNumText = cardCodeText;
            cardInfoResponse = cardCache.get(cardCodeText);
            if (cardInfoResponse == null) {
                cardInfoResponse = fetchCardInfoByCode(cardCodeText);
            }
            else {
                System.out.println("从缓存拿的答题卡信息");
            }
        }
        // Only a response with a "data" object proceeds; data.cardCode is itself a JSON string
        // that is parsed a second time.
        if (cardInfoResponse != null && cardInfoResponse.has("data")) {
            try {
                JSONObject data = cardInfoResponse.getJSONObject("data");
                String codeJson = data.getString("cardCode");
                JSONObject codeJsonObject = new JSONObject(codeJson);
                if (codeJsonObject.has("card")) {
                    JSONObject cardObject = codeJsonObject.getJSONObject("card");
                    if (cardObject.has("recognizerNo")) {
                        int version = cardObject.getInt("recognizerNo");
                        if (version > 101351) {
                            return failResult(8, "识别器版本过低,无法识别新答题卡");
                        }
                    }
                    // Belong defaults to 1 when absent, so with belongType 2 such a card is
                    // rejected with code 11.
                    int belong = 1;
                    if (cardObject.has("belong")) {
                        belong = cardObject.getInt("belong");
                    }
                    if (belong != belongType ) {
                        if (belong == 1) {
                            return failResult(11, "无法识别课堂答题卡");
                        }
                        else if (belong == 2) {
                            return failResult(12, "无法识别学堂答题卡");
                        }

                        else {
                            return failResult(10, "无法识别未知答题卡");
                        }
                    }
                    // examId is only updated when the card code has a "card" object; otherwise the
                    // previous value stays.
                    examId = cardObject.getInt("eid");

                }

                if (data.has("extra")) {
                    extraInfo = data.getJSONObject("extra");
                }
                CardCode code = new CardCode(data);
                int rawWidth = code.cardInfo.getInt("width");
                int rawHeight = code.cardInfo.getInt("height");
                int w = image.width();
                int h = image.height();
                // A landscape layout with a portrait image is rotated by 270 degrees. The image is
                // then resized to exactly the layout's width and height before any region is read.
                if (rawWidth > rawHeight && w < h) {
                    image = ImageUtils.rotate(image, 270.0);
                }
                if (image.width() != rawWidth || image.height() != rawHeight) {
                    Imgproc.resize(image, image, new Size(rawWidth, rawHeight));
                }

                // Only responses that passed the checks above and built a CardCode are cached.
                if (cardCodeText.startsWith("[")) {
                    cardCache.put(cardNumber, cardInfoResponse);
                }
                else {
                    cardCache.put(cardCodeText, cardInfoResponse);
                }
                int grade = 0;
                if (code.cardInfo.has("grade")) {
                    grade = code.cardInfo.getInt("grade");
                }
                System.out.println("获取答题卡信息耗时: " + (System.currentTimeMillis() - start));

                long t = System.currentTimeMillis();
                // Switching to another exam resets the mean to minBlurry itself, not minBlurry +
                // 10, with a weight of 1.
                if (lastExamId != 0 && lastExamId != examId) {
                    meanBlurry = ExamSession.minBlurry;
                    blurryCount = 1;
                }
                // Sharpness is measured on the student-ID block, so a card without one skips it.
                if (recognizeMode != 3 && code.studentIDInfo != null) {
                    blurry = measureBlur(image, code);

                    System.out.println("清晰度:" + blurry);
                    System.out.println("计算清晰度耗时: " + (System.currentTimeMillis() - t));
                    lastExamId = examId;
                    boolean fBlurry =  isBlurry(grade);
                    if (fBlurry) {
                        System.out.println("fBlurry=" + blurry);
                        return failResult(7, "答题卡无法识别,清晰度:" + blurry);
                    }
                    System.out.println("pre meanBlurry=" + meanBlurry);
                    // Only accepted cards update the mean. For example, mean 100 with count 1 and
                    // blurry 130 gives 115 and count 2. Once the count is capped at 20, each new
                    // value moves the mean by 1/21 of the gap.
                    meanBlurry =  (meanBlurry * blurryCount + blurry) / (blurryCount + 1);
                    ++blurryCount;
                    blurryCount = Math.min(20, blurryCount);
                }

                System.out.println("meanBlurry="+meanBlurry);
                System.out.println("sBlurry="+blurry);
                result = recognizeAnswers(code);
            } catch (Exception e1) {
                e1.printStackTrace();
                System.out.println("捕获到了识别异常--------------" + e1.getMessage());
                result = failResult(7, "答题卡识别失败");
            }
        } else {
            result = failResult(6, "获取答题卡信息失败");
        }
        return result;
    }

    /**
     * Decodes the bytes at the same mode-dependent size as recognizeFile, but without retries; a
     * null or empty decode is rejected by recognizeMat.
     */
    public Result recognizeBytes(byte[] data) {
        if (data == null) {
            return failResult(2, "未找到图片文件");
        }
        long start = System.currentTimeMillis();
        Mat tempImage;

        if (ExamSession.mode == 1) {

            tempImage = imageProcessor.loadImage(data, 1740, 2320);
        }
        else {
            tempImage = imageProcessor.loadImage(data, 1920, 2560);
        }
        System.out.println("图片转换耗时:" + (System.currentTimeMillis() - start));
        Result result = recognizeMat(tempImage);
        System.out.println("识别总耗时:" + (System.currentTimeMillis() - start));
        return result;
    }

    /**
     * Frees the current image's native memory, then asks the JVM for a garbage collection.
     */
    public void release() {
        if (image != null) {
            image.release();
            System.gc();
        }
    }

}
