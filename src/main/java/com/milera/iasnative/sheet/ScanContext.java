package com.milera.iasnative.sheet;

import com.milera.iasnative.ExamSession;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.ItemNumber;
import com.milera.iasnative.entity.Mark;
import com.milera.iasnative.entity.OptionTopic;
import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.entity.Topic;
import com.milera.iasnative.imaging.ImageProcessor;
import com.milera.iasnative.settings.RecognitionSettings;
import com.milera.iasnative.util.RandomStrings;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * What one scan shares between its recognizers and save tasks: the executor, the image writer,
 * where answer crops go, and what the scan collects on the way.
 */
public class ScanContext {

    public final ExecutorService executor;
    public final ImageProcessor imageWriter;
    public final int qualityLevel;
    /** Digit crops of the written score marks, for the remote recogniser. */
    public final List<ItemNumber> itemNumbers = new ArrayList<ItemNumber>();
    /** Set when glare washes out an answer area. */
    public boolean reflect = false;
    /** Milliseconds spent by the save tasks, added up. */
    public long saveCostMillis = 0;

    private String cardPathPrefix;
    private String savePath;

    public ScanContext(ImageProcessor imageWriter, RecognitionSettings settings, ExecutorService executor) {
        this.imageWriter = imageWriter;
        this.qualityLevel = settings.qualityLevel;
        this.executor = executor;
    }

    public void setCardPathPrefix(String cardPathPrefix) {
        this.cardPathPrefix = cardPathPrefix;
    }

    public String answerSaveUrl() {
        return cardPathPrefix;
    }

    public void setSavePath(String saveDir, String codeName) {
        savePath = saveDir == null ? null : saveDir + codeName + File.separator;
    }

    public String answerSavePath() {
        return savePath;
    }

    public String recognizeStudentId(Mat image, StudentIDInfo info) {
        return recognizeStudentId(image, info, 0);
    }

    /**
     * Mode 0: info.total columns side by side in the rect, each holding the bubbles 0 to 9 from top
     * to bottom. A column with no bubble picked adds no digit.
     */
    public String recognizeStudentId(Mat image, StudentIDInfo info, int digitsMode) {
        AnswerRecognizer recognizer = new AnswerRecognizer(this);
        Rect rect = info.rect;
        int columnWidth = rect.width / info.total;
        int rowHeight = rect.height / 10;
        StringBuilder studentID = new StringBuilder();
        for (int column = 0; column < info.total; column++) {
            int[] fillCounts = new int[10];
            for (int digit = 0; digit < 10; digit++) {
                Mat cell = ImageUtils.crop(image, rect.x + column * columnWidth, rect.y + digit * rowHeight, columnWidth, rowHeight);
                fillCounts[digit] = recognizer.countMarkedOptions(cell, info.optionWidth, info.optionHeight);
            }
            int picked = recognizer.pickMarkedIndex(fillCounts, info.optionWidth, info.optionHeight);
            if (picked >= 0) {
                studentID.append(picked);
            }
        }
        return studentID.toString();
    }

    /**
     * One answer letter per item, A for the first option, or "" when none is picked.
     */
    public List<Exam.ExerciseAnswer> recognizeChoice(Mat image, Choice choice) {
        AnswerRecognizer recognizer = new AnswerRecognizer(this);
        double cardBrightness = Core.mean(image).val[0];
        List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<Exam.ExerciseAnswer>();
        for (Exercise exercise : choice.exercise) {
            Exam.ExerciseAnswer exerciseAnswer = new Exam.ExerciseAnswer(exercise.id, exercise.type, exercise.num, exercise.itemCount);
            for (Item item : exercise.item) {
                int[] fillCounts = new int[item.options.size()];
                for (int i = 0; i < fillCounts.length; i++) {
                    Mat option = ImageUtils.crop(image, item.options.get(i));
                    // A printed option box is darker than the card as a whole; glare makes it lighter.
                    if (Core.mean(option).val[0] > cardBrightness + 10) {
                        reflect = true;
                    }
                    fillCounts[i] = recognizer.countMarkedOptions(option, choice.optionWidth, choice.optionHeight);
                }
                int picked = recognizer.pickMarkedIndex(fillCounts, choice.optionWidth, choice.optionHeight);
                String answer = picked < 0 ? "" : String.valueOf((char) ('A' + picked));
                exerciseAnswer.items.add(new Exam.ItemAnswer(item.id, item.type, item.num, answer, item.score));
            }
            exerciseAnswers.add(exerciseAnswer);
        }
        return exerciseAnswers;
    }

    public List<Exam.ExerciseAnswer> recognizeTopic(Mat image, OptionTopic topic) {
        return new AnswerRecognizer(this).buildExerciseAnswers(image, topic);
    }

    /**
     * Every exercise of the topic, each item with its score mark and one saved answer crop per
     * region of topic.rects.
     */
    public List<Exam.ExerciseAnswer> recognizeTopic(Mat image, Topic topic) {
        String dir = answerSavePath() != null ? answerSavePath() : ExamSession.DEFAULT_DIR;
        new File(dir).mkdirs();
        List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<Exam.ExerciseAnswer>();
        for (Exercise exercise : topic.exercise) {
            Exam.ExerciseAnswer exerciseAnswer = new Exam.ExerciseAnswer(exercise.id, exercise.type, exercise.num, exercise.itemCount);
            for (Item item : exercise.item) {
                Exam.ItemAnswer itemAnswer = new Exam.ItemAnswer(item.id, item.type, item.num, null, item.score);
                exerciseAnswer.items.add(itemAnswer);
                if (topic.mark != null && topic.mark.total > 0 && ExamSession.MARK_SIZE_LIMIT > 5000000) {
                    applyMark(image, exercise, itemAnswer, topic.mark);
                }
                for (int l = 0; l < topic.rects.size(); l++) {
                    String filename = System.currentTimeMillis() + RandomStrings.randomString(4) + "-" + exercise.num + "-" + item.num + "-" + l + ".jpg";
                    executor.execute(new TimedImageSaveTask(this, ImageUtils.crop(image, topic.rects.get(l)), dir, filename));
                    Exam.SubjectiveAnswer subjectiveAnswer = new Exam.SubjectiveAnswer();
                    if (answerSaveUrl() != null)
                        subjectiveAnswer.answer = answerSaveUrl() + dir + filename;
                    else
                        subjectiveAnswer.answer = "file://" + new File(dir + filename).getAbsolutePath();
                    subjectiveAnswer.subjectiveID = item.subjectives.get(0);
                    if (item.subjectivesInfo == null) {
                        subjectiveAnswer.total = 1;
                        subjectiveAnswer.order = 1;
                    } else if (l < item.subjectivesInfo.size()) {
                        subjectiveAnswer.total = item.subjectivesInfo.get(l).total;
                        subjectiveAnswer.order = item.subjectivesInfo.get(l).order;
                    }
                    itemAnswer.answers.add(subjectiveAnswer);
                }
            }
            exerciseAnswers.add(exerciseAnswer);
        }
        return exerciseAnswers;
    }

    /**
     * The mark's rect holds mark.total writing boxes side by side. Each box with ink in it goes to
     * itemNumbers under a unique name, as a base64 JPEG; an empty one as null and null.
     */
    public void applyMark(Mat image, Exercise exercise, Exam.ItemAnswer itemAnswer, Mark mark) {
        ItemNumber itemNumber = new ItemNumber();
        itemNumber.exerciseNum = exercise.num;
        itemNumber.itemAnswer = itemAnswer;
        int boxWidth = mark.rect.width / mark.total;
        // The margin leaves the box's printed outline out.
        int margin = Math.max(2, boxWidth / 10);
        for (int i = 0; i < mark.total; i++) {
            Mat box = ImageUtils.crop(image, mark.rect.x + i * boxWidth + margin, mark.rect.y + margin,
                    boxWidth - 2 * margin, mark.rect.height - 2 * margin);
            Mat ink = box.clone();
            ImageUtils.binarize(ink);
            if (ImageUtils.meanValue(ink) < box.total() / 100) {
                itemNumber.nameList.add(null);
                itemNumber.imgList.add(null);
            } else {
                MatOfByte jpeg = new MatOfByte();
                Imgcodecs.imencode(".jpg", box, jpeg);
                itemNumber.nameList.add(System.currentTimeMillis() + RandomStrings.randomString(4) + "-" + exercise.num + "-" + itemAnswer.num + "-" + i + ".jpg");
                itemNumber.imgList.add(Base64.getEncoder().encodeToString(jpeg.toArray()));
            }
        }
        itemNumbers.add(itemNumber);
    }
}
