/*
 * Bridges calls from a hybrid web page's script to a native audio and video calling engine. Each
 * jsmethod_ reads its arguments from a UZModuleContext, checks the required ones, passes them to
 * the TRTCCalling instance or its beauty and audio-effect managers, and answers with a status
 * object or an error object. init must run first: when server auth is asked for, it blocks while a
 * background thread checks authorisation, and only afterwards does it create calling and the
 * managers. setCallingListener turns each engine event into a JSON object tagged with an eventType
 * and sends it through one stored context. Native video views are laid over the page, and static
 * flags shared with UtilHandler carry the auth result and any fetched user signature back to the
 * methods waiting on them.
 */
package com.garviren.tencenttrtccalling;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.garviren.tencenttrtccalling.model.TRTCCalling;
import com.garviren.tencenttrtccalling.model.TRTCCallingDelegate;
import com.garviren.tencenttrtccalling.model.impl.TRTCCallingImpl;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloudDef;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module object built by the hybrid engine around one web view. A jsmethod_ answers its own
 * context through callbackSucc, callbackParam or callbackFail, or through the login and logout
 * callbacks. setCallingListener is the exception: it keeps its context and answers it again for
 * each event.
 */
public class RYTrtcCalling extends UZModule {
    public RYTrtcCalling(UZWebView webView) {
        super(webView);
    }

    /**
     * Context of the last setCallingListener call. Every delegate event and every view tap is sent
     * through it, and each one returns early while it is null.
     */
    private UZModuleContext callingListenCallback;
    private TRTCCallingDelegate mTrtcCallingDelegate;
    /**
     * Set by init and cleared by destroy. Every call, camera and view method reads it without a
     * null check, so init has to come first.
     */
    private TRTCCalling calling;
    private TXCloudVideoView mLocalView;
    /**
     * Remote video views keyed by the userId passed to startRemoteView. The map is created in
     * init.
     */
    private Map<String, TXCloudVideoView> mRemoteViewList;
    private TXAudioEffectManager mAudioEffectManager;
    private TXBeautyManager mBeautyManager;
    private Boolean isUserVolume;
    private RYTrtcCallingDataModel dataModel;
    /**
     * Handler() without a looper argument binds to the looper of the thread that builds this
     * module. handleMessage, and so every write to the static flags below, runs on that thread.
     */
    private UtilHandler handler = new UtilHandler((Activity) context());
    /**
     * These four are static, so every module instance shares them. destroy resets all four. They
     * are volatile: the handler's thread writes them while init and login poll them.
     */
    public static volatile Boolean isCheckAuth = false;  // 是否校验授权
    public static volatile Boolean isGetUserSig = false;  // 是否获取用户签名
    private static volatile Boolean isAuth = false; // 是否授权
    private static volatile String userSig = "";  // 用户签名

    /**
     * Asks for missing permissions, runs the optional server auth check and waits for its result,
     * then fetches the calling singleton and its managers. It reports success whatever the auth
     * result was: that result only shows later, when the methods gated on isAuth refuse to run.
     */
    public void jsmethod_init(UZModuleContext moduleContext) {
        checkPermission();

        //sdktoken权限处理
        boolean isServerAuth = false;
        // isServerAuth is false unless the script passes it, which takes the else branch and
        // leaves isAuth false.
        if(!moduleContext.isNull("isServerAuth")){
            isServerAuth = moduleContext.optBoolean("isServerAuth");
        }
        // Both isServerAuth and sdkAppId are needed for the check. If sdkAppId is missing, the
        // else branch clears isAuth even when isServerAuth is true.
        if(isServerAuth && !moduleContext.isNull("sdkAppId")) {
            // Cleared before the thread starts, so a true value left over from an earlier init
            // cannot end the wait below before this check has answered.
            isCheckAuth = false;
            // 请求权限
            String packageName = moduleContext.getContext().getPackageName();
            int sdkAppId = moduleContext.optInt("sdkAppId");
            // Request body sent to the auth endpoint: the app id from the script, this app's
            // package name and the fixed module tag.
            JSONObject param =  new JSONObject();
            try {
                param.put("sdkAppId",  sdkAppId);
                param.put("packageName",  packageName);
                param.put("module", "trtccalling");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The network check runs off the calling thread. Its Boolean result goes back as a
            // message with what set to updateCheckAuth, and UtilHandler stores it in isAuth.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 授权校验
                    String urlPath = "/app/trtccalling/auth";
                    Boolean auth = RYCallingUtils.getInstance().checkAuth(urlPath, param);
                    Message msg = new Message();
                    msg.obj = auth; // 授权结果
                    msg.what = updateCheckAuth;
                    handler.sendMessage(msg);
                }
            }).start();
            // Polls the volatile flag every 100 ms until UtilHandler sets it. For example, a reply
            // that reaches the handler 250 ms in is seen on the fourth check, at about 300 ms.
            // There is no timeout, so init returns only once the handler has run.
            while (true) {
                if(isCheckAuth) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            isAuth = false;
        }

        // The data model and the calling instance come from shared instances. The remote-view map
        // is new on each init, so views stored by an earlier init are no longer reachable through
        // it.
        dataModel = RYTrtcCallingDataModel.getInstance();
        mRemoteViewList = new HashMap<>();
        calling = TRTCCallingImpl.sharedInstance(context());//音视频通话上下文
        mBeautyManager = calling.getBeautyManager();//获取美颜管理
        mAudioEffectManager = calling.getAudioEffectManager();//获取音效管理
        // Success here means setup finished. It does not mean authorisation passed.
        callbackSucc(moduleContext);
    }


    /**
     * Stores the context and registers a fresh delegate. The delegate sends every engine event
     * back through that same context, as a JSON object whose eventType names the event.
     */
    public void jsmethod_setCallingListener(UZModuleContext moduleContext) {
        callingListenCallback = moduleContext;
        // A delegate from an earlier call is removed first, so each event is answered once.
        if (mTrtcCallingDelegate != null) {
            calling.removeDelegate(mTrtcCallingDelegate);
        }
        // Each handler checks callingListenCallback when the event fires, not when it is
        // registered, so removeCallingListener silences every handler even before the delegate is
        // removed.
        mTrtcCallingDelegate = new TRTCCallingDelegate() {
            @Override
            public void onError(int errCode, String errMsg) {
                if (callingListenCallback == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onError");
                    // The error code goes out under the key "code", as in every other answer.
                    json.put("code", errCode);
                    json.put("msg", errMsg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Every event answers the stored context with false as the second argument. The
                // status reply at the end of this method is sent the same way.
                callingListenCallback.success(json, false);
            }

            @Override
            public void onInvited(String sponsor, List<String> userIdList, boolean isFromGroup, int callType) {
                if (callingListenCallback == null) {
                    return;
                }
                JSONArray userIdListJs = new JSONArray();
                // Copies the native list into a JSONArray in the same order. The script receives
                // the ids as an array under userIdList.
                for (String userId:userIdList) {
                    userIdListJs.put(userId);
                }
                // Converts the engine's call type back to the script's numbering, the reverse
                // direction of the hyCallType mapping used by call and groupCall.
                int callTypeJs = dataModel.jsCallType(callType);
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onInvited");
                    json.put("sponsor", sponsor);
                    json.put("userIdList", userIdListJs);
                    json.put("isFromGroup", isFromGroup);
                    json.put("callType", callTypeJs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callingListenCallback.success(json, false);
            }

            @Override
            public void onGroupCallInviteeListUpdate(List<String> userIdList) {
                if (callingListenCallback == null) {
                    return;
                }
                JSONArray userIdListJs = new JSONArray();
                for (String userId:userIdList) {
                    userIdListJs.put(userId);
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onGroupCallInviteeListUpdate");
                    json.put("userIdList", userIdListJs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callingListenCallback.success(json, false);
            }

            @Override
            public void onUserEnter(String userId) {
                if (callingListenCallback == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onUserEnter");
                    json.put("userId", userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callingListenCallback.success(json, false);
            }

            @Override
            public void onUserLeave(String userId) {
                if (callingListenCallback == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onUserLeave");
                    json.put("userId", userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callingListenCallback.success(json, false);
            }

            @Override
            public void onReject(String userId) {
                if (callingListenCallback == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onReject");
                    json.put("userId", userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callingListenCallback.success(json, false);
            }

            @Override
            public void onNoResp(String userId) {
                if (callingListenCallback == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onNoResp");
                    json.put("userId", userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callingListenCallback.success(json, false);
            }

            @Override
            public void onLineBusy(String userId) {
                if (callingListenCallback == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onLineBusy");
                    json.put("userId", userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callingListenCallback.success(json, false);
            }

            @Override
            public void onCallingCancel() {
                if (callingListenCallback == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onCallingCancel");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callingListenCallback.success(json, false);
            }

            @Override
            public void onCallingTimeout() {
                if (callingListenCallback == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onCallingTimeout");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callingListenCallback.success(json, false);
            }

            @Override
            public void onCallEnd() {
                if (callingListenCallback == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onCallEnd");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callingListenCallback.success(json, false);
            }

            @Override
            public void onUserVideoAvailable(String userId, boolean isVideoAvailable) {
                if (callingListenCallback == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onUserVideoAvailable");
                    json.put("userId", userId);
                    // The video event and the audio event share the key "available". The script
                    // tells them apart only by eventType.
                    json.put("available", isVideoAvailable);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callingListenCallback.success(json, false);
            }

            @Override
            public void onUserAudioAvailable(String userId, boolean isAudioAvailable) {
                if (callingListenCallback == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onUserAudioAvailable");
                    json.put("userId", userId);
                    json.put("available", isAudioAvailable);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callingListenCallback.success(json, false);
            }

            @Override
            public void onUserVoiceVolume(Map<String, Integer> volumeMap) {
                if (callingListenCallback == null) {
                    return;
                }
                // Each map entry becomes one object. For example, {"u1": 40, "u2": 0} gives
                // volumeList [{"userId":"u1","volume":40}, {"userId":"u2","volume":0}], in the
                // map's iteration order.
                JSONArray volumeMapJs = new JSONArray();
                for (Map.Entry<String, Integer> entry : volumeMap.entrySet()) {
                    JSONObject jsonMap = new JSONObject();
                    try {
                        jsonMap.put("userId", entry.getKey());
                        jsonMap.put("volume", entry.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    volumeMapJs.put(jsonMap);
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onUserVoiceVolume");
                    json.put("volumeList", volumeMapJs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callingListenCallback.success(json, false);
            }

            @Override
            public void onNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality, ArrayList<TRTCCloudDef.TRTCQuality> arrayList) {
                if (callingListenCallback == null) {
                }
            }

            @Override
            public void onSwitchToAudio(boolean success, String message) {
                if (callingListenCallback == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onSwitchToAudio");
                    json.put("success", success);
                    json.put("message", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callingListenCallback.success(json, false);
            }
        };
        // Registered only after the old delegate was removed above, so at most one delegate from
        // this module is attached at a time.
        calling.addDelegate(mTrtcCallingDelegate);
        JSONObject json = new JSONObject();
        try {
            json.put("status", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The first reply on the listener context carries status rather than eventType. A script
        // can use this to tell registration apart from real events.
        callingListenCallback.success(json, false);
    }

    /**
     * Clears the stored context first, so any event already in progress returns early. Then it
     * detaches the current delegate from the engine.
     */
    public void jsmethod_removeCallingListener(UZModuleContext moduleContext) {
        if (callingListenCallback != null) {
            callingListenCallback = null;
        }
        calling.removeDelegate(mTrtcCallingDelegate);
        callbackSucc(moduleContext);
    }

    /**
     * Resets the shared auth flags and the signature so the next init and login start from
     * scratch. calling is null afterwards, so every method that uses it needs a fresh init first;
     * destroy itself may be called again.
     */
    public void jsmethod_destroy(UZModuleContext moduleContext) {
        isCheckAuth = false;
        isGetUserSig = false;
        isAuth = false;
        userSig = "";
        // destroy may come before init or twice in a row, so calling is only torn down when it
        // exists.
        if (calling != null) {
            calling.destroy();
        }
        calling = null;
        callbackSucc(moduleContext);
    }

    /**
     * Logs in with an explicit userSig, or, if the earlier init passed server auth, with one
     * fetched from the server. The reply arrives asynchronously through the login callback, not
     * when this method returns.
     */
    public void jsmethod_login(UZModuleContext moduleContext) {
        // Both keys must be present. optInt and optString alone would silently supply defaults for
        // missing values.
        if(moduleContext.isNull("sdkAppId") || moduleContext.isNull("userId")) {
            callbackParam(moduleContext, "sdkAppId和userId参数为必填");
            return;
        }
        int sdkAppId = moduleContext.optInt("sdkAppId");
        String userId = moduleContext.optString("userId");
        // An explicit signature is stored in the static userSig, so it stays there until destroy
        // or a later login replaces it.
        if(!moduleContext.isNull("userSig")) {
            userSig = moduleContext.optString("userSig");
        }else {
            // 未进行sdktoken授权处理
            if(!isAuth){
                callbackParam(moduleContext, "userSig参数为必填");
                return;
            }
            // Reset before starting the fetch, for the same reason as isCheckAuth in init: a stale
            // true would end the wait at once and log in with the previous signature.
            isGetUserSig = false;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // 获取usersig
                    String urlPath = "/app/trtccalling/getusersig";
                    String userId1 =  userId;
                    String sig = RYCallingUtils.getInstance().getUserSig(urlPath, userId1);
                    Message msg = new Message();
                    msg.obj = sig; // 签名结果
                    msg.what = updateGetUserSig;
                    handler.sendMessage(msg);
                }
            }).start();
            // Same 100 ms polling as init. It ends once UtilHandler has written the fetched
            // signature into userSig and set the flag.
            while (true) {
                if(isGetUserSig) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // userSig is read here after the wait. Because UtilHandler writes userSig before the
        // volatile flag, the new value is visible at this point.
        calling.login(sdkAppId, userId, userSig, new TRTCCalling.ActionCallBack() {
            @Override
            public void onError(int code, String msg) {
                callbackFail(moduleContext, code, msg);
            }

            @Override
            public void onSuccess() {
                callbackSucc(moduleContext);
            }
        });
    }

    /**
     * The success or error reply is sent from the engine's callback, so the script hears back only
     * when logout finishes.
     */
    public void jsmethod_logout(UZModuleContext moduleContext) {
        calling.logout(new TRTCCalling.ActionCallBack() {
            @Override
            public void onError(int code, String msg) {
                callbackFail(moduleContext, code, msg);
            }

            @Override
            public void onSuccess() {
                callbackSucc(moduleContext);
            }
        });
    }

    /**
     * Builds an encoder parameter object from script values. Resolution and resolution mode are
     * mapped by dataModel, and the other fields are copied as given.
     */
    public void jsmethod_setVideoEncoderParam(UZModuleContext moduleContext) {
        if(!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // 视频分辨率
        if (moduleContext.isNull("videoResolution") || moduleContext.isNull("videoBitrate")) {
            callbackParam(moduleContext, "videoResolution和videoBitrate参数为必填");
            return;
        }
        int videoResolution = moduleContext.optInt("videoResolution");
        // The script sends its own resolution numbering. hyVideoResolution turns it into the value
        // the encoder parameter takes, and resMode goes through hyVideoResolutionMode in the same
        // way.
        int nativeVideoResolution = dataModel.hyVideoResolution(videoResolution);
        // Optional values fall back to defaults: resMode 0, videoFps 15, minVideoBitrate 0,
        // enableAdjustRes false. So {videoResolution, videoBitrate: 900} encodes at 15 fps with no
        // lower bitrate limit.
        int resMode = moduleContext.isNull("resMode") ? 0 : moduleContext.optInt("resMode");
        int nativeResMode = dataModel.hyVideoResolutionMode(resMode);
        int videoFps = moduleContext.isNull("videoFps") ? 15 : moduleContext.optInt("videoFps");
        int videoBitrate = moduleContext.optInt("videoBitrate");
        int minVideoBitrate = moduleContext.isNull("minVideoBitrate") ? 0 : moduleContext.optInt("minVideoBitrate");
        boolean enableAdjustRes = moduleContext.optBoolean("enableAdjustRes",false);
        TRTCCloudDef.TRTCVideoEncParam videoEncParam = new TRTCCloudDef.TRTCVideoEncParam();
        videoEncParam.videoResolution = nativeVideoResolution;
        videoEncParam.videoResolutionMode = nativeResMode;
        videoEncParam.videoFps = videoFps;
        videoEncParam.videoBitrate = videoBitrate;
        videoEncParam.minVideoBitrate = minVideoBitrate;
        videoEncParam.enableAdjustRes = enableAdjustRes;
        calling.setVideoEncoderParam(videoEncParam);
        callbackSucc(moduleContext);
    }

    public void jsmethod_call(UZModuleContext moduleContext) {
        if(moduleContext.isNull("userId") || moduleContext.isNull("type")) {
            callbackParam(moduleContext,"userId和type参数为必填");
            return;
        }
        String userId = moduleContext.optString("userId");
        int type = moduleContext.optInt("type");
        // Converts the script's call type to the engine's value. Success is reported right after
        // calling.call returns. Later progress, such as onReject or onNoResp, comes only through
        // the listener.
        int nativeType = dataModel.hyCallType(type);
        calling.call(userId, nativeType);
        callbackSucc(moduleContext);
    }

    public void jsmethod_groupCall(UZModuleContext moduleContext) {
        if(moduleContext.isNull("userIdList") || moduleContext.isNull("type")) {
            callbackParam(moduleContext,"userIdList和type参数为必填");
            return;
        }
        JSONArray userIdListJs = moduleContext.optJSONArray("userIdList");
        int type = moduleContext.optInt("type");
        // groupId is passed as null when absent, and calling.groupCall receives that null.
        String groupId = moduleContext.isNull("groupId") ? null : moduleContext.optString("groupId");
        List<String> nativeUserIdList = new ArrayList<>();
        // An entry that getString rejects is logged and a null userId is added in its place, so
        // the native list always has the same length as the script's array.
        for (int i = 0; i < userIdListJs.length(); i++) {
            String userId = null;
            try {
                userId = userIdListJs.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            nativeUserIdList.add(userId);
        }
        int nativeType = dataModel.hyCallType(type);
        calling.groupCall(nativeUserIdList, nativeType, groupId);
        callbackSucc(moduleContext);
    }

    /**
     * accept, reject and hangup take no arguments and report success as soon as the engine call
     * returns.
     */
    public void jsmethod_accept(UZModuleContext moduleContext) {
        calling.accept();
        callbackSucc(moduleContext);
    }

    public void jsmethod_reject(UZModuleContext moduleContext) {
        calling.reject();
        callbackSucc(moduleContext);
    }

    public void jsmethod_hangup(UZModuleContext moduleContext) {
        calling.hangup();
        callbackSucc(moduleContext);
    }

    /**
     * Creates a new native view for one remote user, places it over the page at the given rect,
     * wires up a tap event, and hands the view to the engine to render that user's video.
     */
    public void jsmethod_startRemoteView(final UZModuleContext moduleContext) {
        if(moduleContext.isNull("userId") || moduleContext.isNull("rect")) {
            callbackParam(moduleContext, "rect参数为必填");
            return;
        }
        final String userId = moduleContext.optString("userId");
        JSONObject rectValue = moduleContext.optJSONObject("rect");
        // The rect's x, y, w and h are in dp. x and y become the left and top margins, and w and h
        // the size in pixels.
        int x = UZUtility.dipToPix(rectValue.optInt("x"));
        int y = UZUtility.dipToPix(rectValue.optInt("y"));
        int w = UZUtility.dipToPix(rectValue.optInt("w"));
        int h = UZUtility.dipToPix(rectValue.optInt("h"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(x, y, 0, 0);

        final TXCloudVideoView remoteView = new TXCloudVideoView(context());
        // Keyed by userId. updateRemoteView and stopRemoteView find the view only through this
        // key, so they need the same userId string. A view already shown for it leaves the window.
        if (mRemoteViewList.containsKey(userId)) {
            removeViewFromCurWindow(mRemoteViewList.get(userId));
        }
        mRemoteViewList.put(userId, remoteView);
        // With fixedOn, the view is inserted into the named frame, and fixed defaults to false.
        // Without it, the view goes into the current window.
        if(!moduleContext.isNull("fixedOn")) {
            insertViewToCurWindow(remoteView, params, moduleContext.optString("fixedOn"), moduleContext.optBoolean("fixed", false));
        }else {
            insertViewToCurWindow(remoteView, params);
        }
        // A single confirmed tap sends onClick with type 1 and the tapped userId, but only when
        // auth passed and a listener is set.
        final GestureDetector gestureDetector = new GestureDetector(context(),new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if(!isAuth || callingListenCallback == null) {
                    return true;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onClick");
                    json.put("type", 1);
                    json.put("userId", userId);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
                callingListenCallback.success(json, false);
                return true;
            }
        });
        // Returning true consumes every touch on the view, so touches on the video never reach the
        // page underneath. Each one still goes to the detector.
        remoteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        // The engine renders the user's stream into the view that was just inserted. The view is
        // already in the window when rendering starts.
        calling.startRemoteView(userId, remoteView);//远端视频画面初始化
        callbackSucc(moduleContext);
    }

    public void jsmethod_updateRemoteView(final UZModuleContext moduleContext) {
        if(!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (moduleContext.isNull("userId")) {
            callbackParam(moduleContext,"userId参数为必填");
            return;
        }
        String userId = moduleContext.optString("userId");
        // The view comes from the map filled by startRemoteView. Without a prior startRemoteView
        // for this userId, it is null and the call fails.
        TXCloudVideoView remoteView = mRemoteViewList.get(userId);
        if (remoteView == null) {
            callbackParam(moduleContext, "请先调用startRemoteView");
            return;
        }

        if (!moduleContext.isNull("rect")) {
            JSONObject rectValue = moduleContext.optJSONObject("rect");
            int x = UZUtility.dipToPix(rectValue.optInt("x"));
            int y = UZUtility.dipToPix(rectValue.optInt("y"));
            int w = UZUtility.dipToPix(rectValue.optInt("w"));
            int h = UZUtility.dipToPix(rectValue.optInt("h"));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.setMargins(x, y, 0, 0);
            // The view is in the window: it changes on the UI thread, not on the bridge thread.
            ((Activity) context()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    remoteView.setLayoutParams(params);
                }
            });
        }

        // isFront brings the view above its siblings. When absent it counts as false, and the view
        // keeps its stacking order.
        boolean isFront = moduleContext.isNull("isFront") ? false : moduleContext.optBoolean("isFront");
        if(isFront) {
            ((Activity) context()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    remoteView.bringToFront();
                    remoteView.requestLayout();
                }
            });
        }
        callbackSucc(moduleContext);
    }

    public void jsmethod_stopRemoteView(UZModuleContext moduleContext) {
        if (moduleContext.isNull("userId")) {
            callbackParam(moduleContext,"userId参数为必填");
            return;
        }
        String userId = moduleContext.optString("userId");
        // The entry is removed from the map before the view leaves the window and the engine stops
        // rendering, so a later startRemoteView for this userId starts fresh.
        TXCloudVideoView remoteView = mRemoteViewList.get(userId);
        mRemoteViewList.remove(userId);
        removeViewFromCurWindow(remoteView);
        calling.stopRemoteView(userId);
        callbackSucc(moduleContext);
    }

    /**
     * Creates the local preview view, inserts it, keeps the screen on, and starts the camera into
     * that view. isFront chooses which camera opens.
     */
    public void jsmethod_openCamera(final UZModuleContext moduleContext) {
        boolean isFront = moduleContext.optBoolean("isFront");
        JSONObject rectValue = null;
        if (moduleContext.isNull("rect")) {
            callbackParam(moduleContext, "rect参数为必填");
            return;
        } else {
            rectValue = moduleContext.optJSONObject("rect");
        }
        // Like updateLocalView and the remote view methods, rect is in dp and converted to pixels.
        int x = UZUtility.dipToPix(rectValue.optInt("x"));
        int y = UZUtility.dipToPix(rectValue.optInt("y"));
        int w = UZUtility.dipToPix(rectValue.optInt("w"));
        int h = UZUtility.dipToPix(rectValue.optInt("h"));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,  h);
        params.setMargins(x, y, 0, 0);

        // Each call replaces mLocalView, and the earlier one leaves the window. updateLocalView and
        // closeCamera act on the most recent one.
        if (mLocalView != null) {
            removeViewFromCurWindow(mLocalView);
        }
        mLocalView = new TXCloudVideoView(moduleContext.getContext());
        mLocalView.setLayoutParams(params);
        // Unlike startRemoteView, the local view always takes the fixedOn branch: fixedOn is read
        // as a string even when absent, and fixed defaults to true.
        String fixedOn = moduleContext.optString("fixedOn");
        Boolean fixed = moduleContext.optBoolean("fixed", true);
        insertViewToCurWindow(mLocalView, params, fixedOn, fixed);
        final GestureDetector gestureDetector = new GestureDetector(context(),new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if(!isAuth || callingListenCallback == null) {
                    return true;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("eventType", "onClick");
                    // Local taps send onClick with type 0 and no userId, which is how the script
                    // tells them apart from remote taps.
                    json.put("type", 0);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
                callingListenCallback.success(json, false);
                return true;
            }
        });
        mLocalView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        // Window flags are the UI thread's; jsmethods run on the engine's bridge thread.
        final Activity activity = (Activity) moduleContext.getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        // Runs after the view is inserted and the keep-screen-on flag has been posted, so the
        // engine renders into a view that is already placed.
        calling.openCamera(isFront, mLocalView);
        callbackSucc(moduleContext);
    }

    public void jsmethod_updateLocalView(UZModuleContext moduleContext) {
        if(!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // mLocalView exists only once openCamera has run.
        if (mLocalView == null) {
            callbackParam(moduleContext, "请先调用openCamera");
            return;
        }
        if (!moduleContext.isNull("rect")) {
            JSONObject rectValue = moduleContext.optJSONObject("rect");
            int x = UZUtility.dipToPix(rectValue.optInt("x"));
            int y = UZUtility.dipToPix(rectValue.optInt("y"));
            int w = UZUtility.dipToPix(rectValue.optInt("w"));
            int h = UZUtility.dipToPix(rectValue.optInt("h"));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.setMargins(x, y, 0, 0);
            // mLocalView changes on the UI thread.
            ((Activity) context()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLocalView.setLayoutParams(params);
                }
            });
        }
        // Same as for remote views: an absent isFront leaves the stacking order unchanged.
        boolean isFront = moduleContext.isNull("isFront") ? false : moduleContext.optBoolean("isFront");
        if(isFront) {
            ((Activity) context()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLocalView.bringToFront();
                    mLocalView.requestLayout();
                }
            });
        }
        callbackSucc(moduleContext);
    }

    public void jsmethod_switchCamera(UZModuleContext moduleContext) {
        // An absent isFront is passed as false.
        Boolean isFront = moduleContext.isNull("isFront") ? false : moduleContext.optBoolean("isFront");
        calling.switchCamera(isFront);
        callbackSucc(moduleContext);
    }

    public void jsmethod_closeCamera(UZModuleContext moduleContext) {
        // Undoes the keep-screen-on flag set by openCamera, on the UI thread for the same reason.
        final Activity activity = (Activity) context();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        // The view leaves the window before the engine closes the camera. mLocalView still refers
        // to it afterwards.
        removeViewFromCurWindow(mLocalView);
        calling.closeCamera();
        callbackSucc(moduleContext);
    }

    /**
     * isMute and isHandsFree are required. A missing value is rejected rather than read as false.
     */
    public void jsmethod_setMicMute(UZModuleContext moduleContext) {
        if(moduleContext.isNull("isMute")){
            callbackParam(moduleContext, "isMute参数为必填");
            return;
        }
        Boolean isMute = moduleContext.optBoolean("isMute");
        calling.setMicMute(isMute);
        callbackSucc(moduleContext);
    }

    public void jsmethod_setHandsFree(UZModuleContext moduleContext) {
        if(moduleContext.isNull("isHandsFree")){
            callbackParam(moduleContext, "isHandsFree参数为必填");
            return;
        }
        Boolean isHandsFree = moduleContext.optBoolean("isHandsFree");
        calling.setHandsFree(isHandsFree);
        callbackSucc(moduleContext);
    }

    public void jsmethod_switchToAudio(UZModuleContext moduleContext) {
        // Success is reported as soon as the call returns. The listener's onSwitchToAudio event
        // carries a separate success flag and message.
        calling.switchToAudioCall();
        callbackSucc(moduleContext);
    }

    public void jsmethod_setBeautyStyle(UZModuleContext moduleContext) {
        if(!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if(moduleContext.isNull("mode")) {
            callbackParam(moduleContext, "mode参数为必填");
            return;
        }
        int mode = moduleContext.optInt("mode");
        // The script's mode numbering is mapped by dataModel to the engine's beauty style before
        // it is applied.
        int nativeMode = dataModel.hyBeautyStyle(mode);
        mBeautyManager.setBeautyStyle(nativeMode);
        callbackSucc(moduleContext);
    }

    public void jsmethod_setBeautyLevel(UZModuleContext moduleContext) {
        if(!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if(moduleContext.isNull("level")) {
            callbackParam(moduleContext, "level参数为必填");
            return;
        }
        int level = moduleContext.optInt("level");
        // Beauty, whiteness and ruddy levels are passed to the manager unchanged. Any range limits
        // are left to the manager.
        mBeautyManager.setBeautyLevel(level);
        callbackSucc(moduleContext);
    }

    public void jsmethod_setWhitenessLevel(UZModuleContext moduleContext) {
        if(!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if(moduleContext.isNull("level")) {
            callbackParam(moduleContext, "level参数为必填");
            return;
        }
        int level = moduleContext.optInt("level");
        mBeautyManager.setWhitenessLevel(level);
        callbackSucc(moduleContext);
    }

    public void jsmethod_setRuddyLevel(UZModuleContext moduleContext) {
        if(!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if(moduleContext.isNull("level")) {
            callbackParam(moduleContext, "level参数为必填");
            return;
        }
        int level = moduleContext.optInt("level");
        mBeautyManager.setRuddyLevel(level);
        callbackSucc(moduleContext);
    }

    public void jsmethod_enableSharpnessEnhancement(UZModuleContext moduleContext) {
        if(!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // enable defaults to false, so a call without it turns sharpness enhancement off.
        Boolean isEnable = moduleContext.optBoolean("enable", false);
        mBeautyManager.enableSharpnessEnhancement(isEnable);
        callbackSucc(moduleContext);
    }

    public void jsmethod_setFilter(UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (moduleContext.isNull("img")) {
            callbackParam(moduleContext, "img参数为必填");
            return;
        }
        String path = moduleContext.optString("img");
        // decodeFile reads a local file path, not a URL. A path it cannot decode gives null, and
        // that null is passed to setFilter.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        mBeautyManager.setFilter(bitmap);
        callbackSucc(moduleContext);
    }

    public void jsmethod_setFilterStrength(UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (moduleContext.isNull("strength")) {
            callbackParam(moduleContext, "strength参数为必填");
            return;
        }
        // The script's number is read as a double and narrowed to float, for example 0.5 stays
        // 0.5.
        float strength = (float) moduleContext.optDouble("strength");
        mBeautyManager.setFilterStrength(strength);
        callbackSucc(moduleContext);
    }

    public void jsmethod_enableVoiceEarMonitor(UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        boolean enable = moduleContext.optBoolean("enable", false);
        // Ear monitoring, its volume and the capture volume are passed unchanged to the
        // audio-effect manager obtained in init.
        mAudioEffectManager.enableVoiceEarMonitor(enable);
        callbackSucc(moduleContext);
    }

    public void jsmethod_setVoiceEarMonitorVolume(UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (moduleContext.isNull("volume")) {
            callbackParam(moduleContext, "volume参数为必填");
            return;
        }
        int volume = moduleContext.optInt("volume");
        mAudioEffectManager.setVoiceEarMonitorVolume(volume);
        callbackSucc(moduleContext);
    }

    public void jsmethod_setVoiceReverbType(UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (moduleContext.isNull("mode")) {
            callbackParam(moduleContext, "mode参数为必填");
            return;
        }
        int mode = moduleContext.optInt("mode");
        // Reverb and voice-changer modes are script numbers. dataModel turns each into the
        // matching enum value before it is applied.
        TXAudioEffectManager.TXVoiceReverbType type = dataModel.hyVoiceReverbType(mode);
        mAudioEffectManager.setVoiceReverbType(type);
        callbackSucc(moduleContext);
    }

    public void jsmethod_setVoiceChangerType(UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (moduleContext.isNull("mode")) {
            callbackParam(moduleContext, "mode参数为必填");
            return;
        }
        int mode = moduleContext.optInt("mode");
        TXAudioEffectManager.TXVoiceChangerType type = dataModel.hyVoiceChangeType(mode);
        mAudioEffectManager.setVoiceChangerType(type);
        callbackSucc(moduleContext);
    }

    public void jsmethod_setVoiceCaptureVolume(UZModuleContext moduleContext) {
        if (!isAuth) {
            callbackParam(moduleContext, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (moduleContext.isNull("volume")) {
            callbackParam(moduleContext, "volume参数为必填");
            return;
        }
        int volume = moduleContext.optInt("volume");
        mAudioEffectManager.setVoiceCaptureVolume(volume);
        callbackSucc(moduleContext);
    }

    private Boolean checkPermission() {
        // Runtime permission checks exist only from Android M on. Earlier versions return true
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(context(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(context(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(context(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ActivityCompat.checkSelfPermission(context(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            // All missing permissions go out in one request. The result arrives asynchronously, so
            // init continues without waiting for the user's answer.
            if (permissions.size() != 0) {
                ActivityCompat.requestPermissions((Activity) context(),
                        permissions.toArray(new String[0]),
                        4096);
                // false means a request was sent, not that it was refused.
                return false;
            }
        }
        return true;
    }

    public int getScreenWidth(final Activity context) {
        final DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The window's pixel width is converted to dp, the same unit that script rects use before
        // dipToPix.
        return UZCoreUtil.pixToDip(dm.widthPixels);
    }

    public int getScreenHeight(final Activity context) {
        final DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return UZCoreUtil.pixToDip(dm.heightPixels);
    }

    /**
     * Builds the {code, msg} error reply shared by argument checks and failures.
     */
    private void callbackParam(UZModuleContext moduleContext, int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.error(json);
    }

    private void callbackParam(UZModuleContext moduleContext, String msg) {
        // Every missing or invalid argument is reported with code 110.
        callbackParam(moduleContext, 110, msg);
    }

    /**
     * Builds the {status} success reply. Methods that only act, without returning data, use the
     * one-argument overload with true.
     */
    private void callbackSucc(UZModuleContext moduleContext, Boolean status) {
        JSONObject json = new JSONObject();
        try {
            json.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(json);
    }


    private void callbackSucc(UZModuleContext moduleContext) {
        callbackSucc(moduleContext, true);
    }

    /**
     * Same {code, msg} shape as callbackParam. The engine's own code and message are passed
     * through unchanged from login and logout.
     */
    private void callbackFail(UZModuleContext moduleContext, int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.error(json);
    }

    private void callbackFail(UZModuleContext moduleContext, String msg) {
        // Without an explicit code, failures are sent with 911.
        callbackFail(moduleContext, 911, msg);
    }

    // handler消息类型
    public static final int updateCheckAuth = 1;

    /**
     * The two message codes must stay distinct, because handleMessage uses msg.what alone to
     * decide which flag pair a result belongs to.
     */
    public static final int updateGetUserSig = 2;

    /**
     * Receives the results posted by the background threads in init and login, and publishes them
     * through the static fields that those methods poll.
     */
    static class UtilHandler extends Handler {
        /**
         * Holds the activity only weakly, so the handler does not keep it alive.
         */
        WeakReference weakReference;

        public UtilHandler(Activity activity) {
            weakReference = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes other than the two constants are ignored, and no flag changes.
            switch (msg.what) {
                case updateCheckAuth:
                    isAuth = (Boolean) msg.obj;
                    // isAuth is written before the volatile isCheckAuth. A poller that sees the
                    // flag turn true therefore also sees the new isAuth value.
                    isCheckAuth = true;
                    break;
                case updateGetUserSig:
                    userSig = (String) msg.obj;
                    // The same ordering applies here: userSig is written before isGetUserSig, so
                    // login reads the fetched signature once its loop ends.
                    isGetUserSig = true;
                    break;
            }
        }
    }
}
