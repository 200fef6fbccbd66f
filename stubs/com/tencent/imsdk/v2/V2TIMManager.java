// Stand-in for the IM SDK's V2TIMManager: talks to the stand-in cloud server (standin.CloudServer) through standin.CloudLink.
package com.tencent.imsdk.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.CloudLink;

/**
 * One link to the stand-in cloud server per process, shared by the signalling, group and push
 * managers. Every answer and listener call runs on the main thread. Error codes: 1001 (here: no
 * initSDK) and the server's codes listed in standin.CloudServer; -1 when the server is unreachable.
 */
public abstract class V2TIMManager {
    public static final int V2TIM_STATUS_LOGINED = 1;
    public static final int V2TIM_STATUS_LOGINING = 2;
    public static final int V2TIM_STATUS_LOGOUT = 3;
    public static final String GROUP_TYPE_WORK = "Work";
    public static final String GROUP_TYPE_PUBLIC = "Public";
    public static final String GROUP_TYPE_MEETING = "Meeting";
    public static final String GROUP_TYPE_AVCHATROOM = "AVChatRoom";

    static final int ERR_NOT_INITIALIZED = 1001;

    private static final V2TIMManager INSTANCE = new V2TIMManager() { };
    private static final V2TIMSignalingManager SIGNALING = new V2TIMSignalingManager() { };
    private static final V2TIMGroupManager GROUP = new V2TIMGroupManager() { };
    private static final V2TIMOfflinePushManager PUSH = new V2TIMOfflinePushManager() { };

    final List<V2TIMSignalingListener> signalingListeners = new CopyOnWriteArrayList<>();
    private volatile V2TIMGroupListener groupListener;
    private volatile V2TIMSDKListener sdkListener;
    private volatile boolean initialized;
    private volatile int sdkAppId;
    private volatile String loginUser = "";
    private volatile int loginStatus = V2TIM_STATUS_LOGOUT;
    private CloudLink link;
    private Handler main;

    V2TIMManager() {
    }

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public static V2TIMSignalingManager getSignalingManager() {
        return SIGNALING;
    }

    public static V2TIMGroupManager getGroupManager() {
        return GROUP;
    }

    public static V2TIMOfflinePushManager getOfflinePushManager() {
        return PUSH;
    }

    public boolean initSDK(Context context, int sdkAppId, V2TIMSDKConfig config, V2TIMSDKListener listener) {
        if (sdkAppId <= 0) {
            return false;
        }
        this.sdkAppId = sdkAppId;
        this.sdkListener = listener;
        this.initialized = true;
        call("ping", new JSONObject(), (code, desc, r) -> {
            if (listener != null && code == 0) {
                listener.onConnectSuccess();
            } else if (listener != null) {
                listener.onConnectFailed(code, desc);
            }
        });
        return true;
    }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        int before = loginStatus;
        loginStatus = V2TIM_STATUS_LOGINING;
        call("login", json("sdkAppId", sdkAppId, "userId", userID, "userSig", userSig), (code, desc, r) -> {
            if (code == 0) {
                loginUser = userID;
            }
            loginStatus = code == 0 ? V2TIM_STATUS_LOGINED : before;
            done(callback).onReply(code, desc, r);
        });
    }

    public void logout(V2TIMCallback callback) {
        if (loginStatus == V2TIM_STATUS_LOGOUT) {
            post(() -> done(callback).onReply(0, "", null));
            return;
        }
        call("logout", new JSONObject(), (code, desc, r) -> {
            loginUser = "";
            loginStatus = V2TIM_STATUS_LOGOUT;
            done(callback).onReply(code, desc, r);
        });
    }

    public String getLoginUser() {
        return loginUser;
    }

    public int getLoginStatus() {
        return loginStatus;
    }

    public void setGroupListener(V2TIMGroupListener listener) {
        groupListener = listener;
    }

    public void createGroup(String groupType, String groupID, String groupName, V2TIMValueCallback<String> callback) {
        call("createGroup", json("groupType", groupType, "groupId", groupID, "groupName", groupName),
                value(callback, r -> r.optString("groupId")));
    }

    public void joinGroup(String groupID, String message, V2TIMCallback callback) {
        call("joinGroup", json("groupId", groupID, "message", message), done(callback));
    }

    public void quitGroup(String groupID, V2TIMCallback callback) {
        call("quitGroup", json("groupId", groupID), done(callback));
    }

    public void dismissGroup(String groupID, V2TIMCallback callback) {
        call("dismissGroup", json("groupId", groupID), done(callback));
    }

    public void getUsersInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        call("getUsersInfo", json("userIds", ids(userIDList)), value(callback, r -> {
            List<V2TIMUserFullInfo> list = new ArrayList<>();
            JSONArray users = r.optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                list.add(V2TIMUserFullInfo.fromJson(users.optJSONObject(i)));
            }
            return list;
        }));
    }

    /** Sends only the fields set on info. */
    public void setSelfInfo(V2TIMUserFullInfo info, V2TIMCallback callback) {
        call("setSelfInfo", info == null ? new JSONObject() : info.toJson(), done(callback));
    }

    // ---- shared by the managers ----

    /** Sends one request; without initSDK the answer is error 1001. */
    void call(String op, JSONObject args, CloudLink.Reply reply) {
        if (!initialized) {
            post(() -> reply.onReply(ERR_NOT_INITIALIZED, "SDK not initialised (initSDK missing or failed)", null));
        } else {
            link().request(op, args, reply);
        }
    }

    static CloudLink.Reply done(V2TIMCallback callback) {
        return (code, desc, r) -> {
            if (callback != null && code == 0) {
                callback.onSuccess();
            } else if (callback != null) {
                callback.onError(code, desc);
            }
        };
    }

    static <T> CloudLink.Reply value(V2TIMValueCallback<T> callback, Function<JSONObject, T> read) {
        return (code, desc, r) -> {
            if (callback != null && code == 0) {
                callback.onSuccess(read.apply(r));
            } else if (callback != null) {
                callback.onError(code, desc);
            }
        };
    }

    static JSONArray ids(List<String> list) {
        JSONArray a = new JSONArray();
        for (String id : list == null ? List.<String>of() : list) {
            a.put(id == null ? "" : id);
        }
        return a;
    }

    /** Builds an object from key/value pairs; null values are left out. */
    static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            put(o, (String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private synchronized void post(Runnable r) {
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
        }
        main.post(r);
    }

    private synchronized CloudLink link() {
        if (link == null) {
            CloudLink[] self = new CloudLink[1];
            self[0] = new CloudLink(new CloudLink.Listener() {
                @Override
                public void onEvent(String name, JSONObject event) {
                    dispatch(name, event);
                }

                @Override
                public void onClosed() {
                    linkClosed(self[0]);
                }
            });
            link = self[0];
        }
        return link;
    }

    private void linkClosed(CloudLink closed) {
        synchronized (this) {
            if (link != closed) {
                return;
            }
            link = null;
        }
        loginUser = "";
        loginStatus = V2TIM_STATUS_LOGOUT;
        V2TIMSDKListener l = sdkListener;
        if (l != null) {
            l.onConnectFailed(-1, "connection to the cloud lost");
        }
    }

    /**
     * No event here leads to onUserSigExpired, which the real SDK calls when the user signature
     * expires.
     */
    private void dispatch(String name, JSONObject e) {
        String id = e.optString("inviteId");
        String gid = e.optString("groupId");
        String data = e.optString("data");
        if (name.equals("kicked")) {
            loginUser = "";
            loginStatus = V2TIM_STATUS_LOGOUT;
            if (sdkListener != null) {
                sdkListener.onKickedOffline();
            }
        }
        for (V2TIMSignalingListener l : signalingListeners) {
            switch (name) {
                case "newInvitation" -> l.onReceiveNewInvitation(id, e.optString("inviter"), gid,
                        CloudLink.strings(e.optJSONArray("inviteeList")), data);
                case "inviteeAccepted" -> l.onInviteeAccepted(id, e.optString("invitee"), data);
                case "inviteeRejected" -> l.onInviteeRejected(id, e.optString("invitee"), data);
                case "invitationCancelled" -> l.onInvitationCancelled(id, e.optString("inviter"), data);
                case "invitationTimeout" -> l.onInvitationTimeout(id, CloudLink.strings(e.optJSONArray("inviteeList")));
                default -> { }
            }
        }
        V2TIMGroupListener g = groupListener;
        if (g == null) {
            return;
        }
        V2TIMGroupMemberInfo op = V2TIMGroupMemberInfo.fromJson(e.optJSONObject("opUser"));
        V2TIMGroupMemberInfo member = V2TIMGroupMemberInfo.fromJson(e.optJSONObject("member"));
        switch (name) {
            case "memberEnter" -> g.onMemberEnter(gid, members(e.optJSONArray("memberList")));
            case "memberLeave" -> g.onMemberLeave(gid, member);
            case "memberInvited" -> g.onMemberInvited(gid, op, members(e.optJSONArray("memberList")));
            case "groupDismissed" -> g.onGroupDismissed(gid, op);
            case "joinApplication" -> g.onReceiveJoinApplication(gid, member, e.optString("opReason"));
            default -> { }
        }
    }

    private static List<V2TIMGroupMemberInfo> members(JSONArray a) {
        List<V2TIMGroupMemberInfo> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(V2TIMGroupMemberInfo.fromJson(a.optJSONObject(i)));
        }
        return list;
    }
}
