/*
 * Parses a card layout in two steps. The constructor reads the "cardCode" string as a second JSON
 * document and passes each sub-object to the entity classes. Those classes call the static rect,
 * rects and exercises helpers here to turn nested arrays into OpenCV rects and exercise lists.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Rect;

// Card layout parsed from data.getString("cardCode"); every rect is [x, y, w, h].
public class CardCode {
    public JSONObject cardInfo;
    public StudentIDInfo studentIDInfo;
    public List<Choice> choices = new ArrayList<>();
    public List<Topic> topics = new ArrayList<>();
    public List<OptionTopic> optionTopics = new ArrayList<>();

    public CardCode(JSONObject data) {
        // getString throws if "cardCode" is missing or not a string. "card" is required;
        // studentID, choices, topics and optionTopics may be absent, which leaves null or an empty
        // list.
        JSONObject code = new JSONObject(data.getString("cardCode"));
        cardInfo = code.getJSONObject("card");
        JSONObject sid = code.optJSONObject("studentID");
        studentIDInfo = sid == null ? null : new StudentIDInfo(sid);
        JSONArray a = code.optJSONArray("choices");
        for (int i = 0; a != null && i < a.length(); i++) {
            choices.add(new Choice(a.getJSONObject(i)));
        }
        a = code.optJSONArray("topics");
        for (int i = 0; a != null && i < a.length(); i++) {
            topics.add(new Topic(a.getJSONObject(i)));
        }
        a = code.optJSONArray("optionTopics");
        for (int i = 0; a != null && i < a.length(); i++) {
            optionTopics.add(new OptionTopic(a.getJSONObject(i)));
        }
    }

    static Rect rect(JSONArray a) {
        // Reads only the first four entries, and fewer make getInt throw; [12, 40, 300, 80] gives
        // a 300 by 80 rect whose top-left is (12, 40).
        return new Rect(a.getInt(0), a.getInt(1), a.getInt(2), a.getInt(3));
    }

    // Empty list when a is null.
    static List<Rect> rects(JSONArray a) {
        List<Rect> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(rect(a.getJSONArray(i)));
        }
        return list;
    }

    /**
     * Like rects, gives an empty list when a is null; each entry must be an object holding every
     * key Exercise requires.
     */
    static List<Exercise> exercises(JSONArray a) {
        List<Exercise> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(new Exercise(a.getJSONObject(i)));
        }
        return list;
    }
}
