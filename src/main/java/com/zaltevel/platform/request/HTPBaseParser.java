/*
 * Runs each request on a new thread, where send builds a URL-encoded form, puts it in the query
 * for GET or the body for POST, reads the whole reply and turns its JSON into an HTPHttpEntity. A
 * Runnable posted to the main looper then calls exactly one of the listener's two methods.
 * Connection errors, a non-200 status, a body that is not JSON and exceptions from parse all
 * arrive as onFailed with code -1, while an answer whose code is not 0 still arrives through
 * onCompleted.
 */
package com.zaltevel.platform.request;

import android.os.Handler;
import android.os.Looper;

import com.zaltevel.platform.common.HTPConsts;
import com.zaltevel.platform.common.HTPJSONHelper;
import com.zaltevel.platform.listener.HTPRequestListener;
import com.zaltevel.platform.model.HTPError;
import com.zaltevel.platform.model.HTPHttpEntity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends a form to the platform server on a background thread and hands its JSON answer,
 * {"code":0,"msg":"...","data":{...}}, to the listener on the main thread. A subclass decides
 * what the answer's data becomes in HTPHttpEntity.object.
 */
public abstract class HTPBaseParser {

    /**
     * Called only when code is 0 and data is a JSON object; the result becomes entity.object.
     */
    protected abstract Object parse(JSONObject data);

    public void get(String url, Map<String, String> params, HTPRequestListener listener) {
        request("GET", url, params, listener);
    }

    public void post(String url, Map<String, String> params, HTPRequestListener listener) {
        request("POST", url, params, listener);
    }

    private void request(final String method, final String url, final Map<String, String> params,
                         final HTPRequestListener listener) {
        // Nothing cancels the thread, so the listener is called even after the caller's screen has
        // closed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HTPHttpEntity entity = null;
                HTPError error = null;
                try {
                    entity = send(method, HTPConsts.toServer(url), params);
                } catch (Exception e) {
                    // The exception's text becomes the message, for example one naming the HTTP
                    // status.
                    error = new HTPError(-1, e.toString());
                }
                final HTPHttpEntity result = entity;
                final HTPError failure = error;
                // Posting to the main looper lets listeners touch views directly.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            listener.onFailed(failure);
                        } else {
                            listener.onCompleted(result);
                        }
                    }
                });
            }
        }).start();
    }

    private HTPHttpEntity send(String method, String url, Map<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // A null value is sent as empty, and both key and value are encoded, so "138 0"
            // becomes 138+0; HashMap gives no fixed order of pairs.
            String value = entry.getValue() == null ? "" : entry.getValue();
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        if (method.equals("GET")) {
            // A URL that already has "?" gets "&": a url ending in "/sendSms?a=1" becomes
            // "/sendSms?a=1&mobile=..." with the form appended.
            url += (url.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 15 seconds each to connect and to read.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod(method);
        if (method.equals("POST")) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
        }
        // Any status other than 200 throws before the body is read, so a 500 reaches onFailed as
        // "HTTP 500 from" plus the URL.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new java.io.IOException("HTTP " + conn.getResponseCode() + " from " + url);
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4 KB at a time until read returns -1.
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        conn.disconnect();

        JSONObject json = new JSONObject(body.toString("UTF-8"));
        HTPHttpEntity entity = new HTPHttpEntity();
        // getInt returns 0 for a missing code, so an answer with no code at all counts as
        // completed.
        entity.isCompleted = HTPJSONHelper.getInt(json, "code") == 0;
        entity.message = HTPJSONHelper.getString(json, "msg");
        // optJSONObject is null when data is absent or not an object, and then object stays null.
        JSONObject data = json.optJSONObject("data");
        if (entity.isCompleted && data != null) {
            entity.object = parse(data);
        }
        return entity;
    }
}
