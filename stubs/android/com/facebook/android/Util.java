// Stand-in for the Facebook Android SDK class com.facebook.android.Util: the HTTP call behind
// Graph requests (plain HttpURLConnection, GET or form-encoded POST), Graph JSON parsing that
// turns an error body into a FacebookError, and the project's ISO 8601 date helper.
package com.facebook.android;

import android.os.Bundle;

import com.ixtaren.android.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    private Util() {
    }

    /**
     * Sends the request and returns the response body. GET puts the parameters in the query
     * string (after "?", or "&" when the url already has a query; nothing is added when there are
     * none); POST sends them form-encoded. An HTTP error status returns the error body, as the SDK
     * did on Android; with no body it throws FileNotFoundException.
     */
    public static String openUrl(String url, String method, Bundle params)
            throws MalformedURLException, IOException {
        String query = encode(params);
        boolean post = "POST".equalsIgnoreCase(method);
        if (!post && query.length() > 0) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(query.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                throw new FileNotFoundException(url);
            }
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return new String(body.toByteArray(), "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(Bundle params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Parses a Graph response. Throws FacebookError when the body is "false" or has "error",
     * "error_code" or "error_msg"; "true" becomes {"value":true}.
     */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        if (response == null || response.trim().equals("false")) {
            throw new FacebookError("request failed");
        }
        if (response.trim().equals("true")) {
            response = "{\"value\":true}";
        }
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            JSONObject error = json.optJSONObject("error");
            throw new FacebookError(error != null ? error.optString("message") : json.optString("error"));
        }
        if (json.has("error_code") || json.has("error_msg")) {
            throw new FacebookError(json.optString("error_msg", json.optString("error_code")));
        }
        return json;
    }

    /**
     * Parses a Graph date such as 2013-01-09T17:00:00+0000 with the app's own
     * Utils.parseDateFromISO8601; throws ParseException when that gives no date.
     */
    public static Date parseDateFromISO8601(String text) throws ParseException {
        Date date = Utils.parseDateFromISO8601(text);
        if (date == null) {
            throw new ParseException("Unparseable date: " + text, 0);
        }
        return date;
    }
}
