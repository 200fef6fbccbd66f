// Stand-in for the IM SDK's V2TIMSignalingManager: invitations through the stand-in cloud server (standin.CloudServer).
package com.tencent.imsdk.v2;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public abstract class V2TIMSignalingManager {
    V2TIMSignalingManager() {
    }

    public void addSignalingListener(V2TIMSignalingListener listener) {
        List<V2TIMSignalingListener> list = V2TIMManager.getInstance().signalingListeners;
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
    }

    public void removeSignalingListener(V2TIMSignalingListener listener) {
        V2TIMManager.getInstance().signalingListeners.remove(listener);
    }

    /** Returns the new invitation's id at once; the callback says whether the server took it. */
    public String invite(String invitee, String data, boolean onlineUserOnly, V2TIMOfflinePushInfo offlinePushInfo,
                         int timeout, V2TIMCallback callback) {
        return send("", List.of(invitee == null ? "" : invitee), data, onlineUserOnly,
                offlinePushInfo == null ? null : offlinePushInfo.toJson(), timeout, callback);
    }

    public String inviteInGroup(String groupID, List<String> inviteeList, String data, boolean onlineUserOnly,
                                int timeout, V2TIMCallback callback) {
        return send(groupID, inviteeList, data, onlineUserOnly, null, timeout, callback);
    }

    public void cancel(String inviteID, String data, V2TIMCallback callback) {
        answer("cancel", inviteID, data, callback);
    }

    public void accept(String inviteID, String data, V2TIMCallback callback) {
        answer("accept", inviteID, data, callback);
    }

    public void reject(String inviteID, String data, V2TIMCallback callback) {
        answer("reject", inviteID, data, callback);
    }

    private String send(String groupID, List<String> invitees, String data, boolean onlineUserOnly, JSONObject push,
                        int timeout, V2TIMCallback callback) {
        String inviteID = UUID.randomUUID().toString();
        V2TIMManager.getInstance().call("invite", V2TIMManager.json("inviteId", inviteID, "groupId", groupID,
                "invitees", V2TIMManager.ids(invitees), "data", data == null ? "" : data, "onlineUserOnly", onlineUserOnly,
                "push", push, "timeout", timeout), V2TIMManager.done(callback));
        return inviteID;
    }

    private void answer(String op, String inviteID, String data, V2TIMCallback callback) {
        V2TIMManager.getInstance().call(op, V2TIMManager.json("inviteId", inviteID, "data", data == null ? "" : data),
                V2TIMManager.done(callback));
    }
}
