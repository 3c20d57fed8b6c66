package com.milera.iasnative.entity;

import java.util.List;

import org.json.JSONObject;
import org.opencv.core.Rect;

// A topic where the student picks one of several exercises; optionRects follow exercise order.
public class OptionTopic extends Topic {
    public List<Rect> optionRects;
    public int optionWidth;
    public int optionHeight;

    public OptionTopic(JSONObject o) {
        super(o);
        optionRects = CardCode.rects(o.optJSONArray("optionRects"));
        optionWidth = o.getInt("optionWidth");
        optionHeight = o.getInt("optionHeight");
    }
}
