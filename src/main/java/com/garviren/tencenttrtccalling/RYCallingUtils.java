package com.garviren.tencenttrtccalling;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Client of the licence platform. Base address: system property auth.baseUrl (default
 * http://127.0.0.1:7901). A refusal or any failure means false / no userSig (""). Blocking: call it
 * off the main thread, as the modules do.
 */
public class RYCallingUtils {
    private static final int TIMEOUT_MS = 3000;
    private static RYCallingUtils instance;

    private RYCallingUtils() {
    }

    public static synchronized RYCallingUtils getInstance() {
        if (instance == null) {
            instance = new RYCallingUtils();
        }
        return instance;
    }

    /** POSTs param as JSON to baseUrl + path; true only for HTTP 200 with {"status":true}. */
    public Boolean checkAuth(String path, JSONObject param) {
        try {
            byte[] body = (param == null ? "{}" : param.toString()).getBytes(StandardCharsets.UTF_8);
            JSONObject answer = send(path, body);
            return answer != null && Boolean.TRUE.equals(answer.opt("status"));
        } catch (Exception e) {
            return false;
        }
    }

    /** GETs baseUrl + path + "?userId=..."; the userSig of a {"status":true,"userSig":"..."} answer, else "". */
    public String getUserSig(String path, String userId) {
        try {
            String query = "?userId=" + URLEncoder.encode(userId, "UTF-8");
            JSONObject answer = send(path + query, null);
            if (answer != null && Boolean.TRUE.equals(answer.opt("status"))) {
                return answer.optString("userSig", "");
            }
        } catch (Exception e) {
            // refused or failed: no userSig
        }
        return "";
    }

    /** POST when body != null, else GET; the body JSON of an HTTP 200 answer, else null. */
    private JSONObject send(String pathAndQuery, byte[] body) throws Exception {
        String baseUrl = System.getProperty("auth.baseUrl", "http://127.0.0.1:7901");
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + pathAndQuery).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            } else {
                conn.setRequestMethod("GET");
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    buf.write(chunk, 0, n);
                }
                return new JSONObject(buf.toString("UTF-8"));
            }
        } finally {
            conn.disconnect();
        }
    }
}
