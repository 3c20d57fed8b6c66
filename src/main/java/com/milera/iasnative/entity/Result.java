/*
 * A scan outcome whose resultJson starts with code and message; exam stays null until set.
 */
package com.milera.iasnative.entity;

import org.json.JSONObject;

public class Result {
    public JSONObject resultJson;
    public Exam exam;

    public Result(int code, String message) {
        resultJson = new JSONObject();
        resultJson.put("code", code);
        resultJson.put("message", message);
    }
}
