/*
 * A block of choice exercises read from JSON; "exercise" is required, and all its options share
 * one optionWidth by optionHeight size.
 */
package com.milera.iasnative.entity;

import java.util.List;

import org.json.JSONObject;

public class Choice {
    public List<Exercise> exercise;
    public int optionWidth;
    public int optionHeight;

    public Choice(JSONObject o) {
        exercise = CardCode.exercises(o.getJSONArray("exercise"));
        optionWidth = o.getInt("optionWidth");
        optionHeight = o.getInt("optionHeight");
    }
}
