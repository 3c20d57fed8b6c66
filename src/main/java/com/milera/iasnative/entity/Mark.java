/*
 * A score-mark area read from JSON: a required rect plus total, its number of writing boxes.
 */
package com.milera.iasnative.entity;

import org.json.JSONObject;
import org.opencv.core.Rect;

public class Mark {
    public Rect rect;
    public int total;

    public Mark(JSONObject o) {
        rect = CardCode.rect(o.getJSONArray("rect"));
        total = o.getInt("total");
    }
}
