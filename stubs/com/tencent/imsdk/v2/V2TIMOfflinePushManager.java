// Stand-in for the IM SDK's V2TIMOfflinePushManager: push token and background state kept by the stand-in cloud server.
package com.tencent.imsdk.v2;

public abstract class V2TIMOfflinePushManager {
    V2TIMOfflinePushManager() {
    }

    public void setOfflinePushConfig(V2TIMOfflinePushConfig config, V2TIMCallback callback) {
        long businessID = config == null ? 0 : config.businessID;
        String token = config == null ? null : config.token;
        V2TIMManager.getInstance().call("setOfflinePushConfig",
                V2TIMManager.json("businessId", businessID, "token", token), V2TIMManager.done(callback));
    }

    public void doBackground(int unreadCount, V2TIMCallback callback) {
        V2TIMManager.getInstance().call("doBackground", V2TIMManager.json("unreadCount", unreadCount),
                V2TIMManager.done(callback));
    }

    public void doForeground(V2TIMCallback callback) {
        V2TIMManager.getInstance().call("doForeground", new org.json.JSONObject(), V2TIMManager.done(callback));
    }
}
