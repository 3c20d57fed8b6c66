/*
 * Holds recognised answers as nested lists: each ExerciseAnswer owns its ItemAnswers, and each
 * ItemAnswer may own SubjectiveAnswers, one per saved answer crop. Fields are public and are
 * filled by the constructors or set directly by ScanContext.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

// Recognised answers of one scan, serialised with Gson.
public class Exam {
    public List<ExerciseAnswer> exercises = new ArrayList<>();

    public static class ExerciseAnswer {
        public int id;
        public int type;
        public int num;
        public int itemCount;
        public List<ItemAnswer> items = new ArrayList<>();

        public ExerciseAnswer(int id, int type, int num, int itemCount) {
            this.id = id;
            this.type = type;
            this.num = num;
            this.itemCount = itemCount;
        }
    }

    public static class ItemAnswer {
        public int id;
        public int type;
        public int num;
        /**
         * ScanContext leaves this null for written topics and sets "" when no choice is picked.
         */
        public String answer;
        public double score;
        public List<SubjectiveAnswer> answers = new ArrayList<>();
        /**
         * Stays null unless a caller sets it, whereas answers and items start as empty lists.
         */
        public List<Integer> numList;

        public ItemAnswer(int id, int type, int num, String answer, double score) {
            this.id = id;
            this.type = type;
            this.num = num;
            this.answer = answer;
            this.score = score;
        }
    }

    public static class SubjectiveAnswer {
        public String answer;
        public int subjectiveID;
        public int total;
        public int order;
    }
}
