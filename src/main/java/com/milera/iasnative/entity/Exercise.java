/*
 * An exercise read from JSON. id, type, num, itemCount and the "item" array are all required, and
 * each array entry becomes an Item; itemCount is stored as given and never checked against that
 * array's length.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Exercise {
    public int id;
    public int type;
    public int num;
    public int itemCount;
    public List<Item> item = new ArrayList<>();

    public Exercise(JSONObject o) {
        id = o.getInt("id");
        type = o.getInt("type");
        num = o.getInt("num");
        itemCount = o.getInt("itemCount");
        JSONArray a = o.getJSONArray("item");
        for (int i = 0; i < a.length(); i++) {
            item.add(new Item(a.getJSONObject(i)));
        }
    }
}
