/*
 * Exposes the IM SDK's calling, signaling, group, profile and offline-push calls to JavaScript
 * through a UZModule, where each jsmethod_ reads its arguments from a UZModuleContext, rejects
 * missing required ones, calls TRTCCalling or a V2TIM manager and answers with JSON through the
 * callbackSucc, callbackParam and callbackFail helpers. init has to run first: it sends an auth
 * check to a server through RYCallingUtils on a worker thread, waits until UtilHandler flips a
 * static flag, and only when the check passes binds the TRTCCalling and V2TIM manager singletons
 * that the other methods use. login can fetch a user signature the same way, through a second
 * flag. The two setXxxListener methods keep their UZModuleContext and push each SDK event to it as
 * JSON tagged with an eventType, leaving the JS callback open for more events.
 */
package com.garviren.tencenttrtccalling;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;

import com.garviren.tencenttrtccalling.model.TRTCCalling;
import com.garviren.tencenttrtccalling.model.impl.TRTCCallingImpl;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMCreateGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMGroupChangeInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupListener;
import com.tencent.imsdk.v2.V2TIMGroupManager;
import com.tencent.imsdk.v2.V2TIMGroupMemberChangeInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMOfflinePushConfig;
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo;
import com.tencent.imsdk.v2.V2TIMOfflinePushManager;
import com.tencent.imsdk.v2.V2TIMSignalingListener;
import com.tencent.imsdk.v2.V2TIMSignalingManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "ConstantConditions"})
public class RYCallingModule extends UZModule {

    // Set only by an init whose auth check passed, and nulled by destroy. login and logout test it
    // for null to decide whether they may go on.
    private TRTCCalling calling;
    // Singleton that converts values in both directions: its js* methods turn SDK objects into
    // JSON for the callbacks, and its hy* methods turn JS integers and objects into SDK values.
    // Assigned in init after auth passes.
    private RYCallingModuleDataModel moduleDataModel;

    // Context kept from setGroupListener so that later group events can reach the same JS
    // callback. removeGroupListener nulls it, and each group event handler returns early while it
    // is null.
    private UZModuleContext groupListenCallback;
    // Context kept from setSignalingListener for later signaling events. It is replaced by each
    // new setSignalingListener call and nulled by removeSignalingListener, so only the latest
    // registering context receives events.
    private UZModuleContext mSignalingListenCallback;

    // tencent
    private V2TIMSignalingManager mSignalingManager;
    // The signaling listener this module last registered, kept so that a later
    // setSignalingListener or removeSignalingListener can unregister that same object from
    // mSignalingManager.
    private V2TIMSignalingListener mSignalingListener;
    // Assigned in init only after auth passes, and nulled in destroy. getLoginUser and
    // getLoginStatus treat null as "init has not passed", while the group and profile methods
    // check only isAuth before they use it.
    private V2TIMManager mTIMManager;
    // Assigned in init after auth passes. Used by createGroupWithMemberList. destroy leaves it in
    // place.
    private V2TIMGroupManager mTIMGroupManager;
    // Assigned in init after auth passes. setOfflinePushConfig, doBackground and doForground call
    // through it.
    private V2TIMOfflinePushManager mTIMOfflinePushManager;


    // 校验结果
    public static volatile Boolean isCheckAuth = false;
    // The auth results are static, so every module instance shares them and they last until
    // destroy resets them. They are volatile: the handler's thread writes them while init and
    // login poll them.
    private static volatile Boolean isAuth = false;
    //获取UserSig结果
    public static volatile Boolean isGetUserSig = false;
    // The signature passed to calling.login. It comes either from login's userSig argument or from
    // the handler after a server fetch. Because it is static, it is shared by all module instances
    // and stays set until destroy resets it or a later login replaces it.
    private static volatile String userSig = "";

    // Message.what codes. The worker threads in init and login post them, and
    // UtilHandler.handleMessage switches on them to pick which static pair to write. They only
    // need to differ from each other.
    public static final int updateCheckAuth = 1;
    public static final int updateGetUserSig = 2;
    // Built when the module instance is constructed, from context() cast to an Activity. The
    // no-argument Handler constructor binds it to the Looper of the constructing thread, so
    // handleMessage runs there.
    private UtilHandler handler = new UtilHandler((Activity) context());

    public RYCallingModule(UZWebView webView) {
        super(webView);
    }

    // Steps run in order: ask for missing storage permissions without waiting for the user, read
    // sdkAppId, start the auth request, block until the handler records the result, then either
    // fail with the auth error or bind the singletons and report success.
    public void jsmethod_init(final UZModuleContext moduleContext) {
        checkPermission();
        // Cleared before the auth request starts. Without this, a second init would leave the
        // polling loop at once on the previous run's flag and read a stale isAuth.
        isCheckAuth = false;
        //(1)初始化 SDKAppId
        int sdkAppId;
        // sdkAppId is required. When it is missing, the call fails with code 110 and no auth
        // request is sent, but the permission request and the flag reset above have already
        // happened.
        if (!moduleContext.isNull("sdkAppId")) {
            sdkAppId = moduleContext.optInt("sdkAppId");
        } else {
            callbackParam(moduleContext, "sdkAppId参数为必填");
            return;
        }
        String packageName = moduleContext.getContext().getPackageName();
        // Request body for the auth endpoint: the app id, this app's package name and a fixed
        // module tag. A JSONException is only printed, so the request is still sent with whatever
        // fields were added.
        final JSONObject param = new JSONObject();
        try {
            param.put("sdkAppId", sdkAppId);
            param.put("packageName", packageName);
            param.put("module", "trtccalling");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 在子线程中校验，当前线程轮询等待结果
        new Thread(new Runnable() {
            @Override
            public void run() {
                Boolean checkResult = RYCallingUtils.getInstance().checkAuth("/app/trtccalling/auth", param);
                Message message = new Message();
                message.obj = checkResult;
                message.what = updateCheckAuth;
                handler.sendMessage(message);
            }
        }).start();
        // Sleeps in 100 ms steps with no upper bound, so init returns only after the handler has
        // recorded a result. An interrupt is printed and the wait goes on.
        while (!isCheckAuth) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Every jsmethod except init and destroy returns this same auth error until init passes:
        // login, logout, getLoginUser and getLoginStatus when calling or mTIMManager is null, the
        // rest while isAuth is false.
        if (!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        //(2)获取单例
        moduleDataModel = RYCallingModuleDataModel.getInstance();
        // Shared TRTCCalling instance built from this module's context. Its non-null state is what
        // login and logout check.
        calling = TRTCCallingImpl.sharedInstance(context());

        //(3)获取imsdk相关api
        mTIMManager = V2TIMManager.getInstance();
        mSignalingManager = V2TIMManager.getSignalingManager();
        mTIMGroupManager = V2TIMManager.getGroupManager();
        mTIMOfflinePushManager = V2TIMManager.getOfflinePushManager();

        // Replies with status true only after every field the other methods rely on has been
        // assigned.
        callbackSucc(moduleContext);
    }

    // Resets all four static auth fields, so every module instance loses auth until the next init.
    // It then tears down the TRTCCalling instance and nulls the two fields that login, logout,
    // getLoginUser and getLoginStatus check. Registered listeners and the other manager fields
    // keep their values.
    public void jsmethod_destroy(UZModuleContext moduleContext) {
        isCheckAuth = false;
        isGetUserSig = false;
        isAuth = false;
        userSig = "";

        // Null before a passed init and after an earlier destroy.
        if (calling != null) {
            calling.destroy();
        }
        calling = null;
        mTIMManager = null;

        callbackSucc(moduleContext);
    }

    // Needs sdkAppId and userId. The signature is chosen in this order: the userSig argument if
    // given; otherwise a server fetch when isAuth is true; otherwise a code 110 error. The login
    // result then arrives asynchronously through TRTCCalling.ActionCallBack.
    public void jsmethod_login(final UZModuleContext moduleContext) {
        if (calling == null) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        int sdkAppId;
        final String userId;

        // Both keys have to be present. If either is missing, the call fails with code 110 before
        // any signature work starts.
        if (!moduleContext.isNull("sdkAppId") && !moduleContext.isNull("userId")) {
            sdkAppId = moduleContext.optInt("sdkAppId");
            userId = moduleContext.optString("userId");
        } else {
            callbackParam(moduleContext, "sdkAppId和userId参数为必填");
            return;
        }

        if (!moduleContext.isNull("userSig")) {
            // Writes the static field, so this value is also what later logins on any instance use
            // if they skip the fetch.
            userSig = moduleContext.optString("userSig");
        }else {
            if (isAuth) {
                //获取UserSig
                isGetUserSig = false;
                // 在子线程中获取，当前线程轮询等待结果
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // This local shadows the static userSig. It only rides in Message.obj to
                        // the handler, which copies it into the static field before it sets
                        // isGetUserSig.
                        String userSig = RYCallingUtils.getInstance().getUserSig("/app/trtccalling/getusersig", userId);
                        Message message = new Message();
                        message.obj = userSig;
                        message.what = updateGetUserSig;
                        handler.sendMessage(message);
                    }
                }).start();
                // Same unbounded 100 ms polling as in init. calling.login below reads the static
                // userSig only after the handler has stored it.
                while (!isGetUserSig) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                callbackParam(moduleContext, "userSig参数为必填");
                return;
            }
        }

        // Passes the static userSig. The callback turns onError into callbackFail with the SDK's
        // own code and description, and onSuccess into status true.
        calling.login(sdkAppId, userId, userSig, new TRTCCalling.ActionCallBack() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess() {
                callbackSucc(moduleContext);
            }
        });
    }

    // Only needs calling to be bound. The logout outcome comes back through the same
    // ActionCallBack mapping as login.
    public void jsmethod_logout(final UZModuleContext moduleContext) {
        if (calling == null) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        calling.logout(new TRTCCalling.ActionCallBack() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess() {
                callbackSucc(moduleContext);
            }
        });
    }

    //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    //imsdk相关api

    public void jsmethod_getLoginUser(UZModuleContext moduleContext) {
        if (mTIMManager == null) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // A zero-length user id is treated as "no one logged in" and answered with callbackFail
        // code 911. Any other id is returned as userId with status true.
        String data = mTIMManager.getLoginUser();
        if (data.length() != 0) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", true);
                jsonObject.put("userId", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(jsonObject);
        } else {
            callbackFail(moduleContext, "获取登录用户失败");
        }
    }

    public void jsmethod_getLoginStatus(UZModuleContext moduleContext) {
        if (mTIMManager == null) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        int status = mTIMManager.getLoginStatus();
        // Maps the SDK status to the JS-side value. Any result below zero counts as unmappable and
        // is answered with code 911, so only a mapped status of zero or more reaches JS.
        int jsLoginStatus = moduleDataModel.jsLoginStatus(status);
        if (jsLoginStatus > -1) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("status", true);
                jsonObject.put("loginStatus", jsLoginStatus);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(jsonObject);
        } else {
            callbackFail(moduleContext, "获取登录状态失败");
        }
    }

    // Registers one signaling listener that forwards invitation events to the caller. It uses
    // mSignalingManager from init but checks only isAuth first.
    public void jsmethod_setSignalingListener(UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        // Stored before the listener is built, because the handlers read this field when an event
        // arrives, not a captured copy.
        mSignalingListenCallback = moduleContext;
        // A listener from an earlier call is removed first, so each event is answered once.
        if (mSignalingListener != null) {
            mSignalingManager.removeSignalingListener(mSignalingListener);
        }
        // Each handler calls super, drops the event if the stored context was cleared, builds JSON
        // with eventType plus that event's fields, and sends it with success(..., false) so the JS
        // callback stays registered.
        mSignalingListener = new V2TIMSignalingListener() {
            @Override
            public void onReceiveNewInvitation(String inviteID, String inviter, String groupID, List<String> inviteeList, String data) {
                super.onReceiveNewInvitation(inviteID, inviter, groupID, inviteeList, data);
                if (mSignalingListenCallback == null) {
                    return;
                }
                JSONArray jsArray = new JSONArray();
                // Copies the invitee ids into a JSONArray in the order the SDK gave them.
                for (int i = 0; i < inviteeList.size(); i++) {
                    jsArray.put(inviteeList.get(i));
                }
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onReceiveNewInvitation");
                    retJson.put("inviteId", inviteID);
                    retJson.put("inviter", inviter);
                    retJson.put("groupId", groupID);
                    retJson.put("inviteeList", jsArray);
                    retJson.put("data", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Passing false keeps the JS callback alive, which lets one setSignalingListener
                // call receive any number of events.
                mSignalingListenCallback.success(retJson, false);
            }

            @Override
            public void onInviteeAccepted(String inviteID, String invitee, String data) {
                super.onInviteeAccepted(inviteID, invitee, data);
                if (mSignalingListenCallback == null) {
                    return;
                }
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onInviteeAccepted");
                    retJson.put("inviteId", inviteID);
                    retJson.put("invitee", invitee);
                    retJson.put("data", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mSignalingListenCallback.success(retJson, false);
            }

            @Override
            public void onInviteeRejected(String inviteID, String invitee, String data) {
                super.onInviteeRejected(inviteID, invitee, data);
                if (mSignalingListenCallback == null) {
                    return;
                }
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onInviteeRejected");
                    retJson.put("inviteId", inviteID);
                    retJson.put("invitee", invitee);
                    retJson.put("data", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mSignalingListenCallback.success(retJson, false);
            }

            @Override
            public void onInvitationCancelled(String inviteID, String inviter, String data) {
                super.onInvitationCancelled(inviteID, inviter, data);
                if (mSignalingListenCallback == null) {
                    return;
                }
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onInvitationCancelled");
                    retJson.put("inviteId", inviteID);
                    retJson.put("inviter", inviter);
                    retJson.put("data", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mSignalingListenCallback.success(retJson, false);
            }

            @Override
            public void onInvitationTimeout(String inviteID, List<String> inviteeList) {
                super.onInvitationTimeout(inviteID, inviteeList);
                if (mSignalingListenCallback == null) {
                    return;
                }
                // Same copy of the invitee list as in onReceiveNewInvitation, here for the
                // invitees that timed out.
                JSONArray jsArray = new JSONArray();
                for (int i = 0; i < inviteeList.size(); i++) {
                    jsArray.put(inviteeList.get(i));
                }
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onInvitationTimeout");
                    retJson.put("inviteId", inviteID);
                    retJson.put("inviteeList", jsArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mSignalingListenCallback.success(retJson, false);
            }
        };
        // The first reply, status true, goes out after registration on the same stored context,
        // also with false, so later events reach the same JS callback.
        mSignalingManager.addSignalingListener(mSignalingListener);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSignalingListenCallback.success(jsonObject, false);
    }

    // Clears the stored context first, so an event already in flight returns early, then
    // unregisters the listener. mSignalingListener keeps its reference, so the next
    // setSignalingListener removes it once more before adding a new one.
    public void jsmethod_removeSignalingListener(UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (mSignalingListenCallback != null) {
            mSignalingListenCallback = null;
        }
        mSignalingManager.removeSignalingListener(mSignalingListener);
        callbackSucc(moduleContext);
    }

    // Needs invitee and data. onlineUserOnly defaults to false. When it is false, an offline push
    // info object is always built, empty if no offlinePushInfo argument is given; when it is true,
    // null is passed. timeout defaults to 0.
    public void jsmethod_invite(final UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        String invitee;
        String data;
        Boolean onlineUserOnly = false;
        V2TIMOfflinePushInfo offlinePushInfo = null;
        int timeout = 0;

        if (!moduleContext.isNull("invitee") && !moduleContext.isNull("data")) {
            invitee = moduleContext.optString("invitee");
            data = moduleContext.optString("data");
        } else {
            callbackParam(moduleContext, "invitee和data为必填参数");
            return;
        }
        if (!moduleContext.isNull("onlineUserOnly")) {
            onlineUserOnly = moduleContext.optBoolean("onlineUserOnly");
        }
        if (!onlineUserOnly) {
            offlinePushInfo = new V2TIMOfflinePushInfo();
            if (!moduleContext.isNull("offlinePushInfo")) {
                JSONObject offlinePushInfo_data = moduleContext.optJSONObject("offlinePushInfo");
                // disablePush is optional and is read before the title check, but nothing is sent
                // if that check fails.
                if (!offlinePushInfo_data.isNull("disablePush")) {
                    Boolean disablePush = offlinePushInfo_data.optBoolean("disablePush");
                    offlinePushInfo.disablePush(disablePush);
                }
                // title and desc are required only when an offlinePushInfo object is given. If
                // either is missing, the call fails with code 110 and no invitation is sent.
                if (offlinePushInfo_data.isNull("title") || offlinePushInfo_data.isNull("desc")) {
                    callbackParam(moduleContext, "offlinePushInfo的title和desc参数为必填");
                    return;
                }
                String title = offlinePushInfo_data.optString("title");
                String desc = offlinePushInfo_data.optString("desc");
                offlinePushInfo.setTitle(title);
                offlinePushInfo.setDesc(desc);

                if (!offlinePushInfo_data.isNull("ext")) {
                    String ext = offlinePushInfo_data.optString("ext");
                    // String.getBytes() uses the platform default charset to turn ext into bytes.
                    offlinePushInfo.setExt(ext.getBytes());
                }
                if (!offlinePushInfo_data.isNull("channelId")) {
                    String channelId = offlinePushInfo_data.optString("channelId");
                    // channelId and classification are optional. They go to the OPPO channel and
                    // VIVO classification setters of the push info.
                    offlinePushInfo.setAndroidOPPOChannelID(channelId);
                }
                if (!offlinePushInfo_data.isNull("classification")) {
                    int classification = offlinePushInfo_data.optInt("classification");
                    offlinePushInfo.setAndroidVIVOClassification(classification);
                }
            }
        }
        if (!moduleContext.isNull("timeout")) {
            timeout = moduleContext.optInt("timeout");
        }
        // invite hands back the invitation id at once. The success reply below is sent with that
        // id right away; onSuccess does nothing, and an onError arrives later as a callbackFail on
        // the same context.
        String inviteId = mSignalingManager.invite(invitee, data, onlineUserOnly, offlinePushInfo, timeout, new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess() {
            }
        });

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", true);
            jsonObject.put("inviteId", inviteId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This success reply does not wait for the SDK callback, so JS gets inviteId before it
        // learns whether sending worked.
        moduleContext.success(jsonObject);
    }

    // Needs groupId, inviteeList and data. No offline push info is built here, and onlineUserOnly
    // and timeout default to false and 0.
    public void jsmethod_inviteInGroup(final UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        String groupId;
        JSONArray inviteeList_data;
        String data;

        if (!moduleContext.isNull("groupId") && !moduleContext.isNull("inviteeList") && !moduleContext.isNull("data")) {
            groupId = moduleContext.optString("groupId");
            inviteeList_data = moduleContext.optJSONArray("inviteeList");
            data = moduleContext.optString("data");
        } else {
            callbackParam(moduleContext, "groupId、inviteeList和data为必填参数");
            return;
        }

        List<String> inviteeList = new ArrayList<>();
        // optString(i) turns non-string entries into their string form, so the list keeps one id
        // per array slot.
        for (int i = 0; i < inviteeList_data.length(); i++) {
            inviteeList.add(inviteeList_data.optString(i));
        }

        Boolean onlineUserOnly = false;
        if (!moduleContext.isNull("onlineUserOnly")) {
            onlineUserOnly = moduleContext.optBoolean("onlineUserOnly");
        }

        int timeout = 0;
        if (!moduleContext.isNull("timeout")) {
            timeout = moduleContext.optInt("timeout");
        }

        // Same pattern as invite: the id is returned synchronously and reported as a success, and
        // only an SDK error produces a second, error reply.
        String inviteId = mSignalingManager.inviteInGroup(groupId, inviteeList, data, onlineUserOnly, timeout, new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess() {

            }
        });
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", true);
            jsonObject.put("inviteId", inviteId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject);
    }

    // Unlike invite, the reply here comes only from the SDK callback: success when onSuccess
    // fires, callbackFail with the SDK code otherwise.
    public void jsmethod_cancel(final UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        String inviteId;
        String data;

        if (!moduleContext.isNull("inviteId") && !moduleContext.isNull("data")) {
            inviteId = moduleContext.optString("inviteId");
            data = moduleContext.optString("data");
        } else {
            // Missing parameters carry code 110, as in the other parameter checks. accept and
            // reject do the same.
            callbackParam(moduleContext, "inviteId和data为必填参数");
            return;
        }

        mSignalingManager.cancel(inviteId, data, new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess() {
                callbackSucc(moduleContext);
            }
        });
    }

    // Same parameter rules and callback mapping as cancel, applied to accepting the invitation
    // identified by inviteId.
    public void jsmethod_accept(final UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        String inviteId;
        String data;

        if (!moduleContext.isNull("inviteId") && !moduleContext.isNull("data")) {
            inviteId = moduleContext.optString("inviteId");
            data = moduleContext.optString("data");
        } else {
            callbackParam(moduleContext, "inviteId和data为必填参数");
            return;
        }

        mSignalingManager.accept(inviteId, data, new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess() {
                callbackSucc(moduleContext);
            }
        });
    }

    // Same parameter rules and callback mapping as cancel, applied to rejecting the invitation
    // identified by inviteId.
    public void jsmethod_reject(final UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        String inviteId;
        String data;

        if (!moduleContext.isNull("inviteId") && !moduleContext.isNull("data")) {
            inviteId = moduleContext.optString("inviteId");
            data = moduleContext.optString("data");
        } else {
            callbackParam(moduleContext, "inviteId和data为必填参数");
            return;
        }

        mSignalingManager.reject(inviteId, data, new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess() {
                callbackSucc(moduleContext);
            }
        });

    }

    // Builds a new anonymous group listener on each call and hands it to
    // mTIMManager.setGroupListener. removeGroupListener later passes null to that same setter.
    public void jsmethod_setGroupListener(UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        // Stored before the listener is built, because the handlers read the field at event time.
        // A newer call redirects events to its own context.
        groupListenCallback = moduleContext;
        mTIMManager.setGroupListener(new V2TIMGroupListener() {
            //群成员加入事件
            @Override
            public void onMemberEnter(String groupID, List<V2TIMGroupMemberInfo> memberList) {
                super.onMemberEnter(groupID, memberList);
                if (groupListenCallback == null) {
                    return;
                }
                // moduleDataModel converts the SDK member objects into a JSONArray in the shape
                // used by the other member events.
                JSONArray jsMemberList = moduleDataModel.jsGroupMemberInfoList(memberList);
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onMemberEnter");
                    retJson.put("groupId", groupID);
                    retJson.put("memberList", jsMemberList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);
            }

            //群成员离开事件
            @Override
            public void onMemberLeave(String groupID, V2TIMGroupMemberInfo member) {
                super.onMemberLeave(groupID, member);
                if (groupListenCallback == null) {
                    return;
                }
                // A single member is converted with jsGroupMemberInfo rather than the list form,
                // and is sent under the key member.
                JSONObject jsMember = moduleDataModel.jsGroupMemberInfo(member);
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onMemberLeave");
                    retJson.put("groupId", groupID);
                    retJson.put("member", jsMember);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);
            }

            //群成员邀请事件
            @Override
            public void onMemberInvited(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList) {
                super.onMemberInvited(groupID, opUser, memberList);
                if (groupListenCallback == null) {
                    return;
                }
                // Both the operator and the affected members are converted, so JS sees who invited
                // and who was invited.
                JSONObject jsOpUser = moduleDataModel.jsGroupMemberInfo(opUser);
                JSONArray jsMemberList = moduleDataModel.jsGroupMemberInfoList(memberList);
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onMemberInvited");
                    retJson.put("groupId", groupID);
                    retJson.put("opUser", jsOpUser);
                    retJson.put("memberList", jsMemberList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);
            }

            //群成员踢出事件
            @Override
            public void onMemberKicked(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList) {
                super.onMemberKicked(groupID, opUser, memberList);
                if (groupListenCallback == null) {
                    return;
                }
                // Same shape as onMemberInvited: operator plus affected members, tagged
                // onMemberKicked.
                JSONObject jsOpUser = moduleDataModel.jsGroupMemberInfo(opUser);
                JSONArray jsMemberList = moduleDataModel.jsGroupMemberInfoList(memberList);
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onMemberKicked");
                    retJson.put("groupId", groupID);
                    retJson.put("opUser", jsOpUser);
                    retJson.put("memberList", jsMemberList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);
            }

            //群成员信息改变事件
            @Override
            public void onMemberInfoChanged(String groupID, List<V2TIMGroupMemberChangeInfo> v2TIMGroupMemberChangeInfos) {
                super.onMemberInfoChanged(groupID, v2TIMGroupMemberChangeInfos);
                if (groupListenCallback == null) {
                    return;
                }
                // Member change records have their own converter, and their JSON goes under
                // infoList instead of memberList.
                JSONArray jsInfoList = moduleDataModel.jsGroupMemberChangeInfoList(v2TIMGroupMemberChangeInfos);
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onMemberInfoChanged");
                    retJson.put("groupId", groupID);
                    retJson.put("infoList", jsInfoList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);
            }

            //创建群消息通知
            @Override
            public void onGroupCreated(String groupID) {
                super.onGroupCreated(groupID);
                if (groupListenCallback == null) {
                    return;
                }
                // Only the group id is known for this event, so the payload has no member data.
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onGroupCreated");
                    retJson.put("groupId", groupID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);
            }

            //群被解散消息通知
            @Override
            public void onGroupDismissed(String groupID, V2TIMGroupMemberInfo opUser) {
                super.onGroupDismissed(groupID, opUser);
                if (groupListenCallback == null) {
                    return;
                }
                // Dismissal carries the operator, converted the same way as in the member events.
                JSONObject jsOpUser = moduleDataModel.jsGroupMemberInfo(opUser);
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onGroupDismissed");
                    retJson.put("groupId", groupID);
                    retJson.put("opUser", jsOpUser);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);
            }

            //群被回收消息通知
            @Override
            public void onGroupRecycled(String groupID, V2TIMGroupMemberInfo opUser) {
                super.onGroupRecycled(groupID, opUser);
                if (groupListenCallback == null) {
                    return;
                }
                // Same payload shape as onGroupDismissed, tagged onGroupRecycled.
                JSONObject jsOpUser = moduleDataModel.jsGroupMemberInfo(opUser);
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onGroupRecycled");
                    retJson.put("groupId", groupID);
                    retJson.put("opUser", jsOpUser);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);
            }

            //群信息被修改消息通知
            @Override
            public void onGroupInfoChanged(String groupID, List<V2TIMGroupChangeInfo> changeInfos) {
                super.onGroupInfoChanged(groupID, changeInfos);
                if (groupListenCallback == null) {
                    return;
                }
                // Group-level change records use jsGroupChangeInfoList, and the result goes under
                // infoList like the member change event.
                JSONArray jsInfoList = moduleDataModel.jsGroupChangeInfoList(changeInfos);
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onGroupInfoChanged");
                    retJson.put("groupId", groupID);
                    retJson.put("infoList", jsInfoList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);

            }

            //收到加群申请的回调
            @Override
            public void onReceiveJoinApplication(String groupID, V2TIMGroupMemberInfo member, String opReason) {
                super.onReceiveJoinApplication(groupID, member, opReason);
                if (groupListenCallback == null) {
                    return;
                }
                // The applicant is converted as a member object, and the free-text reason is
                // passed through unchanged.
                JSONObject jsMember = moduleDataModel.jsGroupMemberInfo(member);
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onReceiveJoinApplication");
                    retJson.put("groupId", groupID);
                    retJson.put("member", jsMember);
                    retJson.put("opReason", opReason);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);
            }

            //加群请求已经被群管理员处理了（无论同意或拒绝）
            @Override
            public void onApplicationProcessed(String groupID, V2TIMGroupMemberInfo opUser, boolean isAgreeJoin, String opReason) {
                super.onApplicationProcessed(groupID, opUser, isAgreeJoin, opReason);
                if (groupListenCallback == null) {
                    return;
                }
                // isAgreeJoin is passed as a JSON boolean, so JS can tell approval from refusal in
                // one event type.
                JSONObject jsOpUser = moduleDataModel.jsGroupMemberInfo(opUser);
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onApplicationProcessed");
                    retJson.put("opUser", jsOpUser);
                    retJson.put("groupId", groupID);
                    retJson.put("isAgreeJoin", isAgreeJoin);
                    retJson.put("opReason", opReason);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);
            }

            //授予管理员的回调
            @Override
            public void onGrantAdministrator(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList) {
                super.onGrantAdministrator(groupID, opUser, memberList);
                if (groupListenCallback == null) {
                    return;
                }
                // Operator and the members whose role changed are converted, in the same shape as
                // onMemberInvited.
                JSONObject jsOpUser = moduleDataModel.jsGroupMemberInfo(opUser);
                JSONArray jsMemberList = moduleDataModel.jsGroupMemberInfoList(memberList);
                JSONObject retJson = new JSONObject();

                try {
                    retJson.put("eventType", "onGrantAdministrator");
                    retJson.put("groupId", groupID);
                    retJson.put("opUser", jsOpUser);
                    retJson.put("memberList", jsMemberList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);
            }

            //撤销管理员的回调
            @Override
            public void onRevokeAdministrator(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberList) {
                super.onRevokeAdministrator(groupID, opUser, memberList);
                if (groupListenCallback == null) {
                    return;
                }
                // Same payload shape as onGrantAdministrator, tagged onRevokeAdministrator.
                JSONObject jsOpUser = moduleDataModel.jsGroupMemberInfo(opUser);
                JSONArray jsMemberList = moduleDataModel.jsGroupMemberInfoList(memberList);
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onRevokeAdministrator");
                    retJson.put("groupId", groupID);
                    retJson.put("opUser", jsOpUser);
                    retJson.put("memberList", jsMemberList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);
            }

            //主动退出群组的回调
            @Override
            public void onQuitFromGroup(String groupID) {
                super.onQuitFromGroup(groupID);
                if (groupListenCallback == null) {
                    return;
                }
                // Only the group id is sent, since no member data comes with this event.
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onQuitFromGroup");
                    retJson.put("groupId", groupID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);
            }

            //接收到 RESTAPI 下发的自定义系统消息的回调
            @Override
            public void onReceiveRESTCustomData(String groupID, byte[] customData) {
                super.onReceiveRESTCustomData(groupID, customData);
                if (groupListenCallback == null) {
                    return;
                }
                // Starts as null. If the UTF-8 decode throws, it stays null, and JSONObject.put
                // with a null value leaves customData out of the payload.
                String customStr = null;
                try {
                    customStr = new String(customData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onReceiveRESTCustomData");
                    retJson.put("groupId", groupID);
                    retJson.put("customData", customStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);
            }

            //群属性改变的回调
            @Override
            public void onGroupAttributeChanged(String groupID, Map<String, String> groupAttributeMap) {
                super.onGroupAttributeChanged(groupID, groupAttributeMap);
                if (groupListenCallback == null) {
                    return;
                }
                // Attribute values are copied as plain strings. The whole map is sent under
                // attributes, so JS sees the full set passed by the SDK, not just changed keys.
                JSONObject groupAttrs = new JSONObject();
                // Copies each attribute into a flat JSON object.
                Iterator<Map.Entry<String, String>> iter = groupAttributeMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String attrKey = entry.getKey();
                    String attrValue = entry.getValue();
                    try {
                        groupAttrs.put(attrKey, attrValue);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                JSONObject retJson = new JSONObject();
                try {
                    retJson.put("eventType", "onGroupAttributeChanged");
                    retJson.put("groupId", groupID);
                    retJson.put("attributes", groupAttrs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                groupListenCallback.success(retJson, false);
            }
        });
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // First reply on the stored context, status true with false so the callback stays open for
        // the group events above.
        groupListenCallback.success(jsonObject, false);
    }

    // Clears the stored context so that pending events return early, then unsets the listener
    // through V2TIMManager.getInstance() directly rather than through mTIMManager.
    public void jsmethod_removeGroupListener(UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (groupListenCallback != null) {
            groupListenCallback = null;
        }
        V2TIMManager.getInstance().setGroupListener(null);
        callbackSucc(moduleContext);
    }

    // groupType and groupName are required. groupId is optional and is passed as null when absent,
    // leaving the choice of id to the SDK. The id actually used comes back in onSuccess.
    public void jsmethod_createGroup(final UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        String groupType;
        String groupId = null;
        String groupName;

        if (!moduleContext.isNull("groupType") && !moduleContext.isNull("groupName")) {
            groupType = moduleContext.optString("groupType");
            if (!moduleContext.isNull("groupId")) {
                groupId = moduleContext.optString("groupId");
            }
            groupName = moduleContext.optString("groupName");
        } else {
            callbackParam(moduleContext, "groupType和groupName参数为必填");
            return;
        }

        // Success reports the group id from the SDK callback; failure passes the SDK code and
        // description to callbackFail.
        mTIMManager.createGroup(groupType, groupId, groupName, new V2TIMValueCallback<String>() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess(String s) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", true);
                    jsonObject.put("groupId", s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(jsonObject);
            }
        });
    }

    // Only groupInfo is required. Its groupId, groupType and groupName are read with optString and
    // are not checked here, so missing keys reach the SDK as optString's default.
    public void jsmethod_createGroupWithMemberList(final UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        String groupId;
        String groupType;
        String groupName;
        if (!moduleContext.isNull("groupInfo")) {
            JSONObject groupInfo_data = moduleContext.optJSONObject("groupInfo");

            groupId = groupInfo_data.optString("groupId");
            groupType = groupInfo_data.optString("groupType");
            groupName = groupInfo_data.optString("groupName");

            final V2TIMGroupInfo v2TIMGroupInfo = new V2TIMGroupInfo();
            v2TIMGroupInfo.setGroupID(groupId);
            v2TIMGroupInfo.setGroupType(groupType);
            v2TIMGroupInfo.setGroupName(groupName);
            // The remaining fields are optional. Each is set only when present, so absent ones
            // keep V2TIMGroupInfo's defaults.
            if (!groupInfo_data.isNull("notification")) {
                String notification = groupInfo_data.optString("notification");
                v2TIMGroupInfo.setNotification(notification);
            }
            if (!groupInfo_data.isNull("introduction")) {
                String introduction = groupInfo_data.optString("introduction");
                v2TIMGroupInfo.setIntroduction(introduction);
            }
            if (!groupInfo_data.isNull("faceUrl")) {
                String faceUrl = groupInfo_data.optString("faceUrl");
                v2TIMGroupInfo.setFaceUrl(faceUrl);
            }
            if (!groupInfo_data.isNull("isAllMuted")) {
                Boolean isAllMuted = groupInfo_data.optBoolean("isAllMuted");
                v2TIMGroupInfo.setAllMuted(isAllMuted);
            }
            if (!groupInfo_data.isNull("groupAddOpt")) {
                int groupAddOpt = groupInfo_data.optInt("groupAddOpt");
                // The JS integer is mapped to the SDK's add option by moduleDataModel before being
                // set.
                v2TIMGroupInfo.setGroupAddOpt(moduleDataModel.hyGroupAddOpt(groupAddOpt));
            }
            // Stays null when memberList is absent, so the SDK receives null rather than an empty
            // list.
            List<V2TIMCreateGroupMemberInfo> memberList = null;
            if (!moduleContext.isNull("memberList")) {
                JSONArray memberList_data = moduleContext.optJSONArray("memberList");
                memberList = new ArrayList<>();
                for (int i = 0; i < memberList_data.length(); i++) {
                    JSONObject data = memberList_data.optJSONObject(i);
                    String userId = data.optString("userId");
                    // A missing role reads as 0 through optInt, and is then mapped by
                    // hyGroupMemberRole like any other value.
                    int role = data.optInt("role");
                    int hyRole = moduleDataModel.hyGroupMemberRole(role);

                    V2TIMCreateGroupMemberInfo v2TIMCreateGroupMemberInfo = new V2TIMCreateGroupMemberInfo();
                    v2TIMCreateGroupMemberInfo.setUserID(userId);
                    v2TIMCreateGroupMemberInfo.setRole(hyRole);
                    memberList.add(v2TIMCreateGroupMemberInfo);
                }
            }
            // Created through the group manager, not mTIMManager, because this overload takes the
            // full group info and member list.
            mTIMGroupManager.createGroup(v2TIMGroupInfo, memberList, new V2TIMValueCallback<String>() {
                @Override
                public void onError(int code, String desc) {
                    callbackFail(moduleContext, code, desc);
                }

                @Override
                public void onSuccess(String s) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("status", true);
                        jsonObject.put("groupId", s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    moduleContext.success(jsonObject);
                }
            });
        } else {
            callbackParam(moduleContext, "groupInfo参数为必填");
        }
    }

    // Both groupId and the request message are required. The reply comes only from the SDK
    // callback.
    public void jsmethod_joinGroup(final UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        String groupId;
        String msg;
        if (!moduleContext.isNull("groupId") && !moduleContext.isNull("msg")) {
            groupId = moduleContext.optString("groupId");
            msg = moduleContext.optString("msg");
        } else {
            callbackParam(moduleContext, "groupId和msg参数为必填");
            return;
        }

        mTIMManager.joinGroup(groupId, msg, new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess() {
                callbackSucc(moduleContext);
            }
        });
    }

    // groupId is required. The success or error reply is issued by the SDK callback.
    public void jsmethod_quitGroup(final UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        String groupId;
        if (!moduleContext.isNull("groupId")) {
            groupId = moduleContext.optString("groupId");
        } else {
            callbackParam(moduleContext, "groupId参数值为必填");
            return;
        }
        mTIMManager.quitGroup(groupId, new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess() {
                callbackSucc(moduleContext);
            }
        });
    }

    // Same shape as quitGroup, but dismisses the group identified by groupId.
    public void jsmethod_dismissGroup(final UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        String groupId;
        if (!moduleContext.isNull("groupId")) {
            groupId = moduleContext.optString("groupId");
        } else {
            callbackParam(moduleContext, "groupId参数值为必填");
            return;
        }
        mTIMManager.dismissGroup(groupId, new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess() {
                callbackSucc(moduleContext);
            }
        });
    }

    // userIdList is required. Each entry is read with optString, so non-string ids are sent in
    // their string form.
    public void jsmethod_getUsersInfo(final UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (moduleContext.isNull("userIdList")) {
            callbackParam(moduleContext, "userIdList参数为必填");
            return;
        }
        ArrayList<String> userIdList = new ArrayList<>();
        JSONArray data = moduleContext.optJSONArray("userIdList");
        for (int i = 0; i < data.length(); i++) {
            userIdList.add(data.optString(i));
        }
        mTIMManager.getUsersInfo(userIdList, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess(List<V2TIMUserFullInfo> v2TIMUserFullInfos) {
                // The SDK profile objects are converted by moduleDataModel and returned as
                // infoList in the order received.
                JSONArray jsUserInfoList = moduleDataModel.jsUserFullInfoList(v2TIMUserFullInfos);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("status", true);
                    jsonObject.put("infoList", jsUserInfoList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                moduleContext.success(jsonObject);
            }
        });
    }

    // Has no required argument: only keys present in the call are set, so a call with none sends a
    // fresh V2TIMUserFullInfo with its defaults.
    public void jsmethod_setSelfInfo(final UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        V2TIMUserFullInfo userFullInfo = new V2TIMUserFullInfo();
        if (!moduleContext.isNull("selfSignature")) {
            String selfSignature = moduleContext.optString("selfSignature");
            userFullInfo.setSelfSignature(selfSignature);
        }
        if (!moduleContext.isNull("gender")) {
            int gender = moduleContext.optInt("gender");
            // gender and allowType arrive as JS integers and are mapped to SDK values through
            // moduleDataModel before being set.
            userFullInfo.setGender(moduleDataModel.hyGender(gender));
        }
        if (!moduleContext.isNull("allowType")) {
            int allowType = moduleContext.optInt("allowType");
            userFullInfo.setAllowType(moduleDataModel.hyFriendAllowType(allowType));
        }
        if (!moduleContext.isNull("nickName")) {
            String nickname = moduleContext.optString("nickName");
            userFullInfo.setNickname(nickname);
        }
        if (!moduleContext.isNull("faceUrl")) {
            String faceUrl = moduleContext.optString("faceUrl");
            userFullInfo.setFaceUrl(faceUrl);
        }
        if (!moduleContext.isNull("birthday")) {
            // birthday is read as a long and passed unchanged.
            long birthDay = moduleContext.optLong("birthday");
            userFullInfo.setBirthday(birthDay);
        }
        if (!moduleContext.isNull("level")) {
            // level and role are passed as given, with no mapping.
            int level = moduleContext.optInt("level");
            userFullInfo.setLevel(level);
        }
        if (!moduleContext.isNull("role")) {
            int role = moduleContext.optInt("role");
            userFullInfo.setRole(role);
        }
        if (!moduleContext.isNull("customInfo")) {
            JSONObject customInfo = moduleContext.optJSONObject("customInfo");
            // The JSON object is converted by hyCustomInfo into the form the SDK setter takes.
            userFullInfo.setCustomInfo(moduleDataModel.hyCustomInfo(customInfo));
        }
        mTIMManager.setSelfInfo(userFullInfo, new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess() {
                callbackSucc(moduleContext);
            }
        });
    }

    // businessId and deviceToken are both required. businessId is read as a long for the
    // V2TIMOfflinePushConfig constructor.
    public void jsmethod_setOfflinePushConfig(final UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        long businessId;
        String deviceToken;

        if (!moduleContext.isNull("businessId") && !moduleContext.isNull("deviceToken")) {
            businessId = moduleContext.optLong("businessId");
            deviceToken = moduleContext.optString("deviceToken");
        } else {
            callbackParam(moduleContext, "businessId和deviceToken为必填参数");
            return;
        }

        V2TIMOfflinePushConfig v2TIMOfflinePushConfig = new V2TIMOfflinePushConfig(businessId, deviceToken);
        mTIMOfflinePushManager.setOfflinePushConfig(v2TIMOfflinePushConfig, new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess() {
                callbackSucc(moduleContext);
            }
        });
    }

    // unreadCount is required and is passed unchanged to doBackground.
    public void jsmethod_doBackground(final UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        int unreadCount;
        if (!moduleContext.isNull("unreadCount")) {
            unreadCount = moduleContext.optInt("unreadCount");
        } else {
            callbackParam(moduleContext, "unreadCount参数为必填");
            return;
        }
        mTIMOfflinePushManager.doBackground(unreadCount, new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess() {
                callbackSucc(moduleContext);
            }
        });
    }

    // Takes no arguments and calls the SDK's doForeground. The reply comes from the SDK callback.
    public void jsmethod_doForground(final UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        mTIMOfflinePushManager.doForeground(new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(moduleContext, code, desc);
            }

            @Override
            public void onSuccess() {
                callbackSucc(moduleContext);
            }
        });
    }

    //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    //检查权限
    private Boolean checkPermission() {
        // Storage permissions are requested at runtime only from API 23 on. Below that, the method
        // returns true without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> mPermissionList = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(context(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(context(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (mPermissionList.size() != 0) {
                // Both missing permissions are requested in one dialog with request code 4096. The
                // method returns false as soon as the request is sent, without waiting for the
                // user's answer.
                ActivityCompat.requestPermissions((Activity) context(), mPermissionList.toArray(new String[0]), 4096);
                return false;
            }
        }
        return true;
    }

    // Error reply with a code and message on the error channel. callbackFail builds the same
    // shape.
    private void callbackParam(UZModuleContext moduleContext, int retCode, String errMsg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", retCode);
            jsonObject.put("msg", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.error(jsonObject);
    }

    // Used for argument and auth errors, with the fixed code 110.
    private void callbackParam(UZModuleContext moduleContext, String errMsg) {
        callbackParam(moduleContext, 110, errMsg);
    }

    // Success reply whose JSON holds only the status field.
    private void callbackSucc(UZModuleContext moduleContext, Boolean status) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(jsonObject);
    }

    private void callbackSucc(UZModuleContext moduleContext) {
        callbackSucc(moduleContext, true);
    }

    // Error reply whose code is usually the SDK's own error code, passed straight through.
    private void callbackFail(UZModuleContext moduleContext, int retCode, String errMsg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", retCode);
            jsonObject.put("msg", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.error(jsonObject);
    }

    // Used for local failures that have no SDK code, with the fixed code 911.
    private void callbackFail(UZModuleContext moduleContext, String errMsg) {
        callbackFail(moduleContext, 911, errMsg);
    }

    // Static so that it holds no reference to the module. It only writes the static auth and
    // signature fields that init and login poll.
    static class UtilHandler extends Handler {
        WeakReference weakReference;

        public UtilHandler(Activity activity) {
            super();
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages with any other what value fall through and change nothing.
            switch (msg.what) {
                case updateCheckAuth:
                    // isAuth is written before isCheckAuth so that the init loop, once it sees the
                    // flag, reads this result.
                    isAuth = (Boolean) msg.obj;
                    isCheckAuth = true;
                    break;
                case updateGetUserSig:
                    // userSig is stored before isGetUserSig is set, so login passes the fetched
                    // value to calling.login.
                    userSig = (String) msg.obj;
                    isGetUserSig = true;
                    break;
            }
        }

    }
}
