/*
 * One question on the card, read from JSON. id, type, num and score are required, while options,
 * rect, subjectives and subjectivesInfo are optional. Absent options or subjectives leave empty
 * lists, but absent rect or subjectivesInfo stay null, so callers must handle null and empty
 * differently.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Rect;

public class Item {
    public int id;
    public int type;
    public int num;
    public double score;
    public List<Rect> options;
    public Rect rect;                       // null when absent
    public List<Integer> subjectives = new ArrayList<>();
    public List<SubjectiveInfo> subjectivesInfo;   // null when absent

    public Item(JSONObject o) {
        id = o.getInt("id");
        type = o.getInt("type");
        num = o.getInt("num");
        score = o.getDouble("score");
        options = CardCode.rects(o.optJSONArray("options"));
        JSONArray r = o.optJSONArray("rect");
        rect = r == null ? null : CardCode.rect(r);
        JSONArray s = o.optJSONArray("subjectives");
        for (int i = 0; s != null && i < s.length(); i++) {
            subjectives.add(s.getInt(i));
        }
        JSONArray si = o.optJSONArray("subjectivesInfo");
        // The list is created only when the key is present, so an empty array gives an empty list
        // rather than null.
        if (si != null) {
            subjectivesInfo = new ArrayList<>();
            for (int i = 0; i < si.length(); i++) {
                subjectivesInfo.add(new SubjectiveInfo(si.getJSONObject(i)));
            }
        }
    }
}
