/*
 * Decides which of a topic's optional exercises the student marked, and builds answer records for
 * it. recognizeChoice crops each option rectangle, and countMarkedOptions measures how filled each
 * crop is. pickMarkedIndex then turns those counts into one index, or -1. buildExerciseAnswers
 * creates an empty answer for every exercise and item. For the picked exercise only, it crops each
 * subjective region, queues the crop for saving on the context's executor, and records the path or
 * URL of that file.
 */
package com.milera.iasnative.sheet;

import com.milera.iasnative.ExamSession;
import com.milera.iasnative.util.RandomStrings;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.Mark;
import com.milera.iasnative.entity.OptionTopic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class AnswerRecognizer {

    ScanContext context;

    public AnswerRecognizer(ScanContext context) {
        this.context = context;
    }

    /**
     * Returns the number of marked cells in one option crop, where w and h give the expected
     * option size. It first looks for a box contour with an area from 80% to 200% of w*h. If one
     * is found, that box is scanned; otherwise a centred box is scanned.
     */
    public int countMarkedOptions(Mat image, int w, int h) {
        List<Rect> rects = new ArrayList<Rect>();
        // The crop is cloned so that the gray conversion and the filtering below leave the
        // caller's crop unchanged.
        Mat markedImage = image.clone();
        int markedArea;
        Mat binaryGrid = new Mat();
        if (markedImage.channels() != 1) {
            Imgproc.cvtColor(markedImage, markedImage, Imgproc.COLOR_BGR2GRAY, 1);
        }

        MatOfPoint maxRect = null;
        ImageUtils.denoise(markedImage, 2);

        markedArea = w * h;
        Mat element1 = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2));
        Imgproc.erode(markedImage, markedImage, element1);
        Imgproc.dilate(markedImage, markedImage, element1);
        int i;
        // Adaptive block sizes 35 to 75 are tried, then fixed thresholds 155 to 200, and the first
        // contour in range wins. For example, w=40 and h=20 give markedArea 800, so areas from 640
        // to 1600 are accepted.
        for (i = 0; i < 5; i++) {
            ImageUtils.adaptiveThreshold(markedImage, binaryGrid, i * 10 + 35, 6);
            maxRect = ImageUtils.findMarkContour(binaryGrid, (int) (markedArea * 0.80), markedArea * 2);
            if (maxRect != null)
                break;
        }

        if (maxRect == null) {
            for (i = 0; i < 10; i++) {
                Imgproc.threshold(markedImage, binaryGrid, i * 5 + 155, 255, 0);
                maxRect = ImageUtils.findMarkContour(binaryGrid, (int) (markedArea * 0.80), markedArea * 2);
                if (maxRect != null)
                    break;
            }
        }


        if (maxRect != null) {
            Rect boundingRect = Imgproc.boundingRect(maxRect);
            // The image is binarized again at block size 35, whichever pass found the box, so the
            // count does not depend on the search threshold.
            ImageUtils.adaptiveThreshold(markedImage, binaryGrid, 35, 6);
            Mat temp = ImageUtils.invert(binaryGrid);
            rects = ImageUtils.findMarkedCells(temp, 0, boundingRect, boundingRect.width, boundingRect.height, 1);
            System.out.println("涂了:" + rects.size());
            return rects.size();
        } else {
            Rect boundingRect = new Rect();
            // A box 5 pixels larger than expected on each side is centred in the crop. For
            // example, a 60x40 crop with w=40 and h=20 gives x=5, y=5 and a size of 50x30.
            boundingRect.x = markedImage.width() / 2 - w / 2 - 5;
            boundingRect.y = markedImage.height() / 2 - h / 2 - 5;
            boundingRect.width = w + 10;
            boundingRect.height = h + 10;
            ImageUtils.adaptiveThreshold(markedImage, binaryGrid, 35, 6);
            Mat temp = ImageUtils.invert(binaryGrid);
            rects = ImageUtils.findMarkedCells(temp, 0, boundingRect, boundingRect.width, boundingRect.height, 1);
            System.out.println("涂了:" + rects.size());
            System.out.println("没找到选项,扫描中间");
            return rects.size();
        }
    }

    /**
     * Returns one option index, or -1. A count of at least 85% of w*h marks an option as firmly
     * filled. With one such option, that option wins. With several, the first one above 80% of the
     * maximum and above 1.1 times the minimum wins, and if none passes, the first firm option
     * wins. With none, the maximum is taken only if it reaches 75% of the area and is more than
     * 1.4 times the mean of the other counts.
     */
    public int pickMarkedIndex(int[] markRects, int w, int h) {
        int area = w * h;
        int fixedThreshold = (int) (area * 0.85);

        List<Integer> fixedMarkedList = new ArrayList<Integer>();
        List<Integer> relativeMarkedList = new ArrayList<Integer>();
        int i;

        int maxFillCount = 0, minFillCount = 0;
        int maxFillIndex = 0;

        for (i = 0; i < markRects.length; ++i) {
            if (markRects[i] >= fixedThreshold) {
                fixedMarkedList.add(i);
            }
            if (markRects[i] > maxFillCount) {
                maxFillCount = markRects[i];
                maxFillIndex = i;
            }
            // A minimum of 0 counts as unset, so any later count replaces it. For example, counts
            // {0, 30, 50} end with a minimum of 30.
            if (markRects[i] < minFillCount || minFillCount == 0)
                minFillCount = markRects[i];
        }

        int resultIndex = -1;

        System.out.println("min=" + minFillCount);

        if (fixedMarkedList.size() == 1) {
            resultIndex = maxFillIndex;
        } else if (fixedMarkedList.size() >= 1) {
            for (i = 0; i < fixedMarkedList.size(); ++i) {
                float percent = 1.0f * markRects[fixedMarkedList.get(i)] / maxFillCount;
                if (percent > 0.80 && markRects[fixedMarkedList.get(i)] > minFillCount * 1.1)
                    relativeMarkedList.add(fixedMarkedList.get(i));
            }
            if (relativeMarkedList.size() > 0)
                resultIndex = relativeMarkedList.get(0);
            else
                resultIndex = fixedMarkedList.get(0);
        } else if (fixedMarkedList.size() == 0) {

            if (maxFillCount >= area * 0.75) {
                int sum = 0;
                for (i = 0; i < markRects.length; ++i) {
                    if (i == maxFillIndex)
                        continue;
                    sum += markRects[i];
                }

                // Example: area 800 and counts {650, 300, 400}. No count reaches 680, but 650
                // reaches 600. The others average 350, and 650/350 is about 1.86, which is above
                // 1.4, so index 0 is picked.
                if (maxFillCount * 1.0f / (sum / (markRects.length - 1)) > 1.4)
                    relativeMarkedList.add(maxFillIndex);
            }

            if (relativeMarkedList.size() > 0)
                resultIndex = relativeMarkedList.get(0);
            else
                resultIndex = -1;
        }

        return resultIndex;
    }

    /**
     * Returns one ExerciseAnswer for each exercise and one ItemAnswer for each item, all with no
     * answers yet. Only the picked exercise gets subjective answers, and if nothing is picked the
     * empty set of records is returned.
     */
    public List<Exam.ExerciseAnswer> buildExerciseAnswers(Mat image, OptionTopic topic) {
        List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<Exam.ExerciseAnswer>();

        List<Exercise> exercises = topic.exercise;
        int exNum = exercises.size();
        int j;
        for (j = 0; j < exNum; ++j) {
            Exercise exercise = exercises.get(j);

            Exam.ExerciseAnswer exerciseAnswer = new Exam.ExerciseAnswer(
                    exercise.id, exercise.type, exercise.num, exercise.itemCount
            );

            List<Item> items = exercise.item;
            int k, inum = items.size();
            for (k = 0; k < inum; ++k) {
                Item item = items.get(k);
                Exam.ItemAnswer itemAnswer = new Exam.ItemAnswer(item.id, item.type, item.num, null, item.score);

                exerciseAnswer.items.add(itemAnswer);
            }

            exerciseAnswers.add(exerciseAnswer);
        }

        int pickedOptionIndex = recognizeChoice(image, topic);
        if (pickedOptionIndex < 0) {
            return exerciseAnswers;
        }


        // Paths are built as dir + filename with no separator added in between.
        String dir = null;
        if (context.answerSavePath() != null)
            dir = context.answerSavePath();
        else
            dir = ExamSession.DEFAULT_DIR;
        File file = new File(dir);
        if (file.exists() == false)
            file.mkdirs();

        Exercise choiceExercise = exercises.get(pickedOptionIndex);

        List<Item> items = choiceExercise.item;
        Exam.ExerciseAnswer exerciseAnswer = exerciseAnswers.get(pickedOptionIndex);
        int k, inum = items.size();

        for (k = 0; k < inum; ++k) {
            Item item = items.get(k);
            Exam.ItemAnswer itemAnswer = exerciseAnswer.items.get(k);
            Mark mark = topic.mark;
            if (mark != null && mark.total > 0 && ExamSession.MARK_SIZE_LIMIT > 5000000) {
                context.applyMark(image, choiceExercise, itemAnswer, mark);
            }

            List<Rect> subjectRects = topic.rects;

            List<Integer> idlist = item.subjectives;

            // Every topic region is cropped again for each item of the picked exercise. Two items
            // therefore save each region twice, under different item numbers.
            if (subjectRects.size() > 0) {
                int subcount = subjectRects.size();
                int l;
                for (l = 0; l < subcount; ++l) {
                    Rect subjectRect = subjectRects.get(l);
                    Mat imageMat = ImageUtils.crop(image, subjectRect);
                    // The name joins the current milliseconds, four random characters, the
                    // exercise number, the item number and the region index.
                    String filename = System.currentTimeMillis() + RandomStrings.randomString(4) + "-" + choiceExercise.num + "-" + item.num + "-" + l + ".jpg";

                    // Saving runs later on the executor, so the path recorded below may point to a
                    // file that is not written yet.
                    context.executor.execute(new ImageSaveTask(this, imageMat, dir, filename));
                    Exam.SubjectiveAnswer subjectiveAnswer = new Exam.SubjectiveAnswer();

                    if (context.answerSaveUrl() != null)
                        subjectiveAnswer.answer = context.answerSaveUrl() + dir + filename;
                    else
                        subjectiveAnswer.answer = "file://" + new File(dir + filename).getAbsolutePath();

                    subjectiveAnswer.subjectiveID = idlist.get(0);
                    itemAnswer.answers.add(subjectiveAnswer);
                    // Total and order come from subjectivesInfo by region index. Regions past its
                    // end keep the defaults, and without subjectivesInfo both are set to 1.
                    if (item.subjectivesInfo != null) {
                        if (l < item.subjectivesInfo.size()) {
                            subjectiveAnswer.total = item.subjectivesInfo.get(l).total;
                            subjectiveAnswer.order = item.subjectivesInfo.get(l).order;
                        }
                    } else {
                        subjectiveAnswer.total = 1;
                        subjectiveAnswer.order = 1;
                    }
                }
            } else if (item.rect != null) {
                // An item with its own rect but no topic regions stops the whole build with an
                // unchecked exception.
                throw new RuntimeException();
            }
        }
        System.out.println("exerciseAnswers:" + exerciseAnswers.size());

        return exerciseAnswers;
    }

    /**
     * Counts the marked cells in each option crop against the topic's option size, then returns
     * the choice made by pickMarkedIndex.
     */
    public int recognizeChoice(Mat adjustedImage, OptionTopic topic) {
        List<Rect> choices = topic.optionRects;
        int areaw = topic.optionWidth;
        int areah = topic.optionHeight;

        int j;
        int[] fillCounts = new int[choices.size()];

        for (j = 0; j < choices.size(); ++j) {
            Rect rect = choices.get(j);
            Mat imageMat = ImageUtils.crop(adjustedImage, rect);
            fillCounts[j] = countMarkedOptions(imageMat, areaw, areah);
        }

        int pickedOptionIndex = pickMarkedIndex(fillCounts, areaw, areah);

        if (pickedOptionIndex >= 0) {
            System.out.println("选考题选了第" + (pickedOptionIndex + 1) + "题");
        } else {
            System.out.println("选考题没选");
        }
        System.out.println();
        return pickedOptionIndex;
    }


}
