/*
 * Blocking HTTP helpers that share one OkHttp client: get sends a plain GET, and post sends the
 * given string as the body with a JSON, UTF-8 media type. Both run the call on the calling thread
 * and return the Response; the caller must read and close its body.
 */
package com.milera.iasnative.util;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class HttpClient {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    public static Response get(String url) throws IOException {
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    public static Response post(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(JSON, json);
        return client.newCall(new Request.Builder().url(url).post(body).build()).execute();
    }
}
