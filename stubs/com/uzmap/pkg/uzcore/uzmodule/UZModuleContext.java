// Stand-in for the APICloud engine's UZModuleContext: the JS params of one call and its JS callback.
// Answers go to the Callback given by whoever made the context (the engine; here the example or a test).
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {
    public interface Callback {
        /** ok: success or error; keep: the JS callback stays for later answers. */
        void onAnswer(boolean ok, JSONObject answer, boolean keep);
    }

    private final JSONObject params;
    private final Context context;
    private final Callback callback;

    public UZModuleContext(JSONObject params, Context context, Callback callback) {
        this.params = params == null ? new JSONObject() : params;
        this.context = context;
        this.callback = callback;
    }

    public Context getContext() {
        return context;
    }

    public boolean isNull(String name) {
        return params.isNull(name);
    }

    public boolean optBoolean(String name) {
        return params.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public long optLong(String name) {
        return params.optLong(name);
    }

    public double optDouble(String name) {
        return params.optDouble(name);
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public void success(JSONObject ret) {
        success(ret, true);
    }

    /** delete false keeps the JS callback, so later answers reach it too. */
    public void success(JSONObject ret, boolean delete) {
        callback.onAnswer(true, ret, !delete);
    }

    public void error(JSONObject err) {
        callback.onAnswer(false, err, false);
    }
}
