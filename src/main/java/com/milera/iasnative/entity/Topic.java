/*
 * A written-answer topic read from JSON. "exercise" is required, rects becomes an empty list when
 * absent, and mark stays null when absent.
 */
package com.milera.iasnative.entity;

import java.util.List;

import org.json.JSONObject;
import org.opencv.core.Rect;

public class Topic {
    public List<Exercise> exercise;
    public List<Rect> rects;
    public Mark mark;

    public Topic(JSONObject o) {
        exercise = CardCode.exercises(o.getJSONArray("exercise"));
        rects = CardCode.rects(o.optJSONArray("rects"));
        JSONObject m = o.optJSONObject("mark");
        mark = m == null ? null : new Mark(m);
    }
}
