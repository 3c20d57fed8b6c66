/*
 * The student-number area read from JSON. rect, total columns and the bubble size are all
 * required, and a missing key makes getInt or getJSONArray throw.
 */
package com.milera.iasnative.entity;

import org.json.JSONObject;
import org.opencv.core.Rect;

public class StudentIDInfo {
    public Rect rect;
    public int total;
    public int optionWidth;
    public int optionHeight;

    public StudentIDInfo(JSONObject o) {
        rect = CardCode.rect(o.getJSONArray("rect"));
        total = o.getInt("total");
        optionWidth = o.getInt("optionWidth");
        optionHeight = o.getInt("optionHeight");
    }
}
