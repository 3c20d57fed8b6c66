package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

// Digit crops of one item sent to the remote recogniser.
public class ItemNumber {
    public int exerciseNum;
    public Exam.ItemAnswer itemAnswer;
    public List<String> nameList = new ArrayList<>();
    public List<String> imgList = new ArrayList<>();
}
