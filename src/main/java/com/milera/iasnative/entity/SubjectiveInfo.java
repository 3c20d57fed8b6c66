/*
 * One total and order pair read from JSON; both keys are required.
 */
package com.milera.iasnative.entity;

import org.json.JSONObject;

public class SubjectiveInfo {
    public int total;
    public int order;

    public SubjectiveInfo(JSONObject o) {
        total = o.getInt("total");
        order = o.getInt("order");
    }
}
