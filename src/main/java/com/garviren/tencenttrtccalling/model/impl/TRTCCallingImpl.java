/*
 * A process-wide singleton holding the state of one call at a time. Public calls hop to the main
 * thread through `runOnMain`, where the IM signalling listener and the TRTC room listener also
 * change state. The sponsor sets `isOnCalling`, enters a random room at once and records each
 * invitee in `mPending`. An invitee first holds only `mCurCallID`, then sets `isOnCalling` on
 * accept. `mRoomUsers` fills as remote users enter the room. `endIfAlone` ends the call once both
 * collections are empty. `login` must run first, since it stores the app id, user and signature
 * that entering the room uses.
 */
package com.garviren.tencenttrtccalling.model.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Bundle;
import android.text.TextUtils;

import com.garviren.tencenttrtccalling.model.TRTCCalling;
import com.garviren.tencenttrtccalling.model.TRTCCallingDelegate;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSDKConfig;
import com.tencent.imsdk.v2.V2TIMSDKListener;
import com.tencent.imsdk.v2.V2TIMSignalingListener;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The calling component on the IM SDK (invitations) and the TRTC SDK (the room of a call).
 * Invitation data is a JSON object: {"action": "call", "call_type", "room_id"} for a call,
 * {"action": "switch_to_audio", "room_id"} to switch a one-to-one video call to audio, and
 * {"action": "reject" | "line_busy"} in a rejection. Every state change runs on the main thread,
 * where the SDKs deliver their events.
 */
public class TRTCCallingImpl implements TRTCCalling {
    /** Seconds an invitation waits for an answer before the sponsor hears onNoResp. */
    public static int TIME_OUT_COUNT = 30;
    /** Code of the errors that the component itself reports. */
    public static final int ERR_CALL = -1;

    /**
     * Sponsor and invitee must agree on these action strings; any other action in invitation data
     * is ignored.
     */
    private static final String ACTION_CALL = "call";
    private static final String ACTION_SWITCH_TO_AUDIO = "switch_to_audio";
    private static final String ACTION_REJECT = "reject";
    private static final String ACTION_LINE_BUSY = "line_busy";

    /**
     * Cleared by `destroy`, so that the next `sharedInstance` builds a new component.
     */
    private static TRTCCallingImpl sInstance;

    private final Context mContext;
    /**
     * Posts work to the main looper for `runOnMain`.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so delegates can be added or removed from any thread while the main thread
     * loops over them. A removal during an event does not affect that event's loop.
     */
    private final List<TRTCCallingDelegate> mDelegates = new CopyOnWriteArrayList<>();
    private final TRTCCloud mTRTCCloud;

    /**
     * Stored by `login` and read by `enterTRTCRoom`; a call made before any login enters the room
     * with the default id, user and signature.
     */
    private int mSdkAppId;
    private String mCurUserId = "";
    private String mCurUserSig = "";

    // The current call. mPending maps each invitee this user is waiting for to its invitation id.
    private boolean isOnCalling;
    /**
     * True when there are more than one participant, or the invitation came through a group. It
     * blocks `switchToAudioCall`.
     */
    private boolean mIsGroupCall;
    /**
     * A sponsor picks the room id at random; an invitee takes it from the invitation. Zero means
     * no call.
     */
    private int mCurRoomID;
    private int mCurCallType;
    /**
     * The invitation this user received. It stays null for a sponsor, which is how code below
     * tells sponsor from invitee.
     */
    private String mCurCallID;
    /**
     * Id of an outgoing switch_to_audio request. It is cleared on the peer's answer, a timeout, an
     * error or `reset`.
     */
    private String mSwitchCallID;
    private final Map<String, String> mPending = new HashMap<>();
    /**
     * Remote users currently in the TRTC room of this call.
     */
    private final Set<String> mRoomUsers = new HashSet<>();

    /**
     * The application context is kept, so no Activity is held by the singleton.
     */
    public static synchronized TRTCCallingImpl sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCallingImpl(context.getApplicationContext());
        }
        return sInstance;
    }

    private TRTCCallingImpl(Context context) {
        mContext = context;
        mTRTCCloud = TRTCCloud.sharedInstance(context);
        // Both listeners are registered once, here, and removed only in `destroy`.
        mTRTCCloud.addListener(mTRTCListener);
        V2TIMManager.getSignalingManager().addSignalingListener(mSignalingListener);
    }

    @Override
    public void destroy() {
        // Off the main thread this block is posted, so it runs after `destroySharedInstance` and
        // the clearing of `sInstance` below.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // `hangup` covers both an active call and an unanswered invitation, which it
                // rejects.
                if (isOnCalling || mCurCallID != null) {
                    hangup();
                }
                V2TIMManager.getSignalingManager().removeSignalingListener(mSignalingListener);
                mTRTCCloud.removeListener(mTRTCListener);
                mDelegates.clear();
            }
        });
        // Now, so that a new sharedInstance gets a new TRTCCloud.
        TRTCCloud.destroySharedInstance();
        // Cleared only when still pointing at this object, so a newer instance is not dropped.
        synchronized (TRTCCallingImpl.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    @Override
    public void addDelegate(TRTCCallingDelegate delegate) {
        mDelegates.add(delegate);
    }

    @Override
    public void removeDelegate(TRTCCallingDelegate delegate) {
        mDelegates.remove(delegate);
    }

    @Override
    public void login(final int sdkAppId, final String userId, final String userSig, final ActionCallBack callback) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                V2TIMManager manager = V2TIMManager.getInstance();
                // The SDK is initialised on every login, before the status checks below, which
                // depend on it.
                manager.initSDK(mContext, sdkAppId, new V2TIMSDKConfig(), new V2TIMSDKListener() {
                });
                // The credentials are stored before the IM login, because a later call enters the
                // room with them even if the IM session already existed.
                mSdkAppId = sdkAppId;
                mCurUserId = userId;
                mCurUserSig = userSig;
                // Already logged in as the same user: success is reported at once, without a
                // second IM login.
                if (manager.getLoginStatus() == V2TIMManager.V2TIM_STATUS_LOGINED && userId.equals(manager.getLoginUser())) {
                    callback.onSuccess();
                    return;
                }
                manager.login(userId, userSig, toV2TIMCallback(callback));
            }
        });
    }

    @Override
    public void logout(final ActionCallBack callback) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Any call or pending invitation is ended before the IM session goes away.
                if (isOnCalling || mCurCallID != null) {
                    hangup();
                }
                V2TIMManager.getInstance().logout(toV2TIMCallback(callback));
            }
        });
    }

    @Override
    public void call(String userId, int type) {
        internalCall(Collections.singletonList(userId), type, null);
    }

    @Override
    public void groupCall(List<String> userIdList, int type, String groupId) {
        // Copied, so that changes the caller makes to its list later do not reach the posted task.
        internalCall(new ArrayList<>(userIdList), type, groupId);
    }

    private void internalCall(final List<String> userIdList, final int type, final String groupId) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Error -1 when the IM session is not logged in, since invitations could not be
                // sent.
                if (V2TIMManager.getInstance().getLoginStatus() != V2TIMManager.V2TIM_STATUS_LOGINED) {
                    notifyError(ERR_CALL, "not logged in");
                    return;
                }
                // This user holds an invitation it has not answered yet; calling out now would mix
                // two calls.
                if (!isOnCalling && mCurCallID != null) {
                    notifyError(ERR_CALL, "an invitation is waiting for an answer");
                    return;
                }
                // Drops empty ids, this user, users already invited or in the room, and
                // duplicates. With `mCurUserId` "me", the list ["b","b","me",""] becomes ["b"].
                List<String> invitees = new ArrayList<>();
                for (String userId : userIdList) {
                    if (!TextUtils.isEmpty(userId) && !userId.equals(mCurUserId) && !mPending.containsKey(userId)
                            && !mRoomUsers.contains(userId) && !invitees.contains(userId)) {
                        invitees.add(userId);
                    }
                }
                // Nothing is left to invite: nothing happens and no event is raised.
                if (invitees.isEmpty()) {
                    return;
                }
                // The first invitation starts the call, and the sponsor enters the room before
                // anyone answers.
                if (!isOnCalling) {
                    isOnCalling = true;
                    mCurCallType = type;
                    mIsGroupCall = !TextUtils.isEmpty(groupId) || invitees.size() > 1;
                    // `nextInt(Integer.MAX_VALUE - 1)` gives 0 to MAX_VALUE-2, so the room id lies
                    // in 1..MAX_VALUE-1 and never equals the "no call" value 0.
                    mCurRoomID = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
                    enterTRTCRoom();
                } else {
                    // Inviting more people into a running call turns it into a group call.
                    mIsGroupCall = true;
                }
                // The data carries call type and room id, so invitees join this same room.
                String data = callData(ACTION_CALL);
                if (!TextUtils.isEmpty(groupId)) {
                    // A group invitation has one id shared by all its invitees; per-user
                    // invitations get an id each. `mPending` maps each user to whichever id
                    // applies.
                    String inviteId = V2TIMManager.getSignalingManager().inviteInGroup(groupId, invitees, data,
                            false, TIME_OUT_COUNT, inviteCallback(invitees));
                    for (String userId : invitees) {
                        mPending.put(userId, inviteId);
                    }
                } else {
                    for (String userId : invitees) {
                        String inviteId = V2TIMManager.getSignalingManager().invite(userId, data, false, null,
                                TIME_OUT_COUNT, inviteCallback(Collections.singletonList(userId)));
                        mPending.put(userId, inviteId);
                    }
                }
            }
        });
    }

    /**
     * When sending fails, the invitees are no longer waited for, and the call ends if nobody else
     * is left.
     */
    private V2TIMCallback inviteCallback(final List<String> invitees) {
        return new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                notifyError(code, desc);
                for (String userId : invitees) {
                    mPending.remove(userId);
                }
                endIfAlone();
            }

            @Override
            public void onSuccess() {
            }
        };
    }

    @Override
    public void accept() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Only an unanswered invitation can be accepted; a second accept does nothing.
                if (mCurCallID == null || isOnCalling) {
                    return;
                }
                isOnCalling = true;
                // The room is entered without waiting for the accept to succeed. A failure
                // afterwards leaves the room and clears the state.
                V2TIMManager.getSignalingManager().accept(mCurCallID, callData(ACTION_CALL), new V2TIMCallback() {
                    @Override
                    public void onError(int code, String desc) {
                        notifyError(code, desc);
                        exitRoomAndReset();
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
                enterTRTCRoom();
            }
        });
    }

    @Override
    public void reject() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mCurCallID == null || isOnCalling) {
                    return;
                }
                // The reply says "reject", so the sponsor raises `onReject` rather than
                // `onLineBusy`; the state is cleared without waiting for the send.
                V2TIMManager.getSignalingManager().reject(mCurCallID, actionData(ACTION_REJECT), null);
                reset();
            }
        });
    }

    @Override
    public void hangup() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Not in a call: this becomes a rejection, which does nothing without an
                // invitation. It already runs on main, so `reject` runs inline.
                if (!isOnCalling) {
                    reject();
                    return;
                }
                // Once anyone has joined, invitations still pending are left as they are; only
                // this user leaves the room.
                if (mRoomUsers.isEmpty()) {
                    // Nobody answered yet: the invitations still waiting are cancelled.
                    for (String inviteId : new HashSet<>(mPending.values())) {
                        V2TIMManager.getSignalingManager().cancel(inviteId, callData(ACTION_CALL), null);
                    }
                }
                exitRoomAndReset();
            }
        });
    }

    @Override
    public void openCamera(boolean isFrontCamera, TXCloudVideoView txCloudVideoView) {
        // The camera and view methods call the TRTC cloud directly, on the caller's thread,
        // without `runOnMain`.
        mTRTCCloud.startLocalPreview(isFrontCamera, txCloudVideoView);
    }

    @Override
    public void closeCamera() {
        mTRTCCloud.stopLocalPreview();
    }

    @Override
    public void switchCamera(boolean isFrontCamera) {
        mTRTCCloud.getDeviceManager().switchCamera(isFrontCamera);
    }

    @Override
    public void startRemoteView(String userId, TXCloudVideoView txCloudVideoView) {
        mTRTCCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, txCloudVideoView);
    }

    @Override
    public void stopRemoteView(String userId) {
        mTRTCCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
    }

    @Override
    public void setMicMute(boolean isMute) {
        mTRTCCloud.muteLocalAudio(isMute);
    }

    @Override
    public void setHandsFree(boolean isHandsFree) {
        // True routes audio to the loudspeaker, false to the earpiece.
        mTRTCCloud.getDeviceManager().setAudioRoute(isHandsFree
                ? TXDeviceManager.TXAudioRoute.TXAudioRouteSpeakerphone
                : TXDeviceManager.TXAudioRoute.TXAudioRouteEarpiece);
    }

    @Override
    public void switchToAudioCall() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Only a one-to-one video call with exactly one peer in the room qualifies. A
                // group call, an audio call or an empty room answers `onSwitchToAudio(false,
                // ...)`.
                if (!isOnCalling || mIsGroupCall || mCurCallType != TYPE_VIDEO_CALL || mRoomUsers.size() != 1) {
                    notifySwitchToAudio(false, "only a one-to-one video call can switch to audio");
                    return;
                }
                String peer = mRoomUsers.iterator().next();
                // The request is an invitation to the single peer with the online-only flag set.
                // It carries this room id, so the peer accepts only when in the same call.
                mSwitchCallID = V2TIMManager.getSignalingManager().invite(peer, callData(ACTION_SWITCH_TO_AUDIO), true,
                        null, TIME_OUT_COUNT, new V2TIMCallback() {
                            @Override
                            public void onError(int code, String desc) {
                                mSwitchCallID = null;
                                notifySwitchToAudio(false, desc);
                            }

                            @Override
                            public void onSuccess() {
                            }
                        });
            }
        });
    }

    @Override
    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        mTRTCCloud.setVideoEncoderParam(param);
    }

    @Override
    public TXBeautyManager getBeautyManager() {
        return mTRTCCloud.getBeautyManager();
    }

    @Override
    public TXAudioEffectManager getAudioEffectManager() {
        return mTRTCCloud.getAudioEffectManager();
    }

    private final V2TIMSignalingListener mSignalingListener = new V2TIMSignalingListener() {
        @Override
        public void onReceiveNewInvitation(String inviteID, String inviter, String groupID, List<String> inviteeList, String data) {
            JSONObject json = parse(data);
            if (json == null) {
                return;
            }
            String action = json.optString("action");
            int roomId = json.optInt("room_id");
            if (ACTION_SWITCH_TO_AUDIO.equals(action)) {
                // The peer accepts only while in the same one-to-one video call; otherwise the
                // request is rejected and the sponsor's `onInviteeRejected` reports failure.
                if (isOnCalling && !mIsGroupCall && mCurCallType == TYPE_VIDEO_CALL && roomId == mCurRoomID) {
                    V2TIMManager.getSignalingManager().accept(inviteID, data, null);
                    switchedToAudio();
                } else {
                    V2TIMManager.getSignalingManager().reject(inviteID, actionData(ACTION_REJECT), null);
                }
                return;
            }
            if (!ACTION_CALL.equals(action)) {
                return;
            }
            // Invitations for this call's room also reach those already in it. This user only
            // learns the new list, and the sponsor side handles the rest.
            if (isOnCalling && roomId == mCurRoomID) {
                // Someone in this call invited more people.
                notifyInviteeListUpdate(inviteeList);
                return;
            }
            // Invitations that do not name this user are ignored.
            if (!inviteeList.contains(mCurUserId)) {
                return;
            }
            // Busy with a call or another invitation: the reply "line_busy" makes the sponsor
            // raise `onLineBusy`.
            if (isOnCalling || mCurCallID != null) {
                V2TIMManager.getSignalingManager().reject(inviteID, actionData(ACTION_LINE_BUSY), null);
                return;
            }
            mCurCallID = inviteID;
            mCurRoomID = roomId;
            // A missing `call_type` reads as a video call.
            mCurCallType = json.optInt("call_type", TYPE_VIDEO_CALL);
            // Two invitees or a group id make it a group call, while `isFromGroup` below reflects
            // only the group id.
            mIsGroupCall = !TextUtils.isEmpty(groupID) || inviteeList.size() > 1;
            for (TRTCCallingDelegate delegate : mDelegates) {
                delegate.onInvited(inviter, inviteeList, !TextUtils.isEmpty(groupID), mCurCallType);
            }
        }

        @Override
        public void onInviteeAccepted(String inviteID, String invitee, String data) {
            // The peer accepted the switch request, so this side switches as well.
            if (inviteID.equals(mSwitchCallID)) {
                mSwitchCallID = null;
                switchedToAudio();
            } else if (inviteID.equals(mPending.get(invitee))) {
                // The invitee now enters the room; onUserEnter comes from there.
                mPending.remove(invitee);
            }
        }

        @Override
        public void onInviteeRejected(String inviteID, String invitee, String data) {
            if (inviteID.equals(mSwitchCallID)) {
                mSwitchCallID = null;
                notifySwitchToAudio(false, "rejected by " + invitee);
                return;
            }
            // A rejection of an invitation no longer pending is ignored.
            if (!inviteID.equals(mPending.get(invitee))) {
                return;
            }
            mPending.remove(invitee);
            JSONObject json = parse(data);
            // Only data with action "line_busy" counts as busy; anything else, including
            // unreadable data, is a plain rejection.
            boolean busy = json != null && ACTION_LINE_BUSY.equals(json.optString("action"));
            for (TRTCCallingDelegate delegate : mDelegates) {
                if (busy) {
                    delegate.onLineBusy(invitee);
                } else {
                    delegate.onReject(invitee);
                }
            }
            // In a one-to-one call, the only invitee rejecting empties `mPending` with the room
            // still empty, so the sponsor leaves and gets `onCallEnd`.
            endIfAlone();
        }

        @Override
        public void onInvitationCancelled(String inviteID, String inviter, String data) {
            // Only an invitation this user has not answered can be cancelled; once accepted, a
            // cancel changes nothing.
            if (inviteID.equals(mCurCallID) && !isOnCalling) {
                reset();
                for (TRTCCallingDelegate delegate : mDelegates) {
                    delegate.onCallingCancel();
                }
            }
        }

        @Override
        public void onInvitationTimeout(String inviteID, List<String> inviteeList) {
            // The received invitation expired unanswered, so this invitee drops it.
            if (inviteID.equals(mCurCallID) && !isOnCalling) {
                reset();
                for (TRTCCallingDelegate delegate : mDelegates) {
                    delegate.onCallingTimeout();
                }
                return;
            }
            if (inviteID.equals(mSwitchCallID)) {
                mSwitchCallID = null;
                notifySwitchToAudio(false, "no answer");
                return;
            }
            // On the sponsor side, each invitee still waited for under this id gets `onNoResp`.
            // The call then ends if nobody else is left.
            for (String invitee : inviteeList) {
                if (inviteID.equals(mPending.get(invitee))) {
                    mPending.remove(invitee);
                    for (TRTCCallingDelegate delegate : mDelegates) {
                        delegate.onNoResp(invitee);
                    }
                }
            }
            endIfAlone();
        }
    };

    private final TRTCCloudListener mTRTCListener = new TRTCCloudListener() {
        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            notifyError(errCode, errMsg);
        }

        @Override
        public void onEnterRoom(long result) {
            // A negative result means entering failed, so the call is ended: invitations are
            // cancelled if nobody joined, and the state is reset.
            if (result < 0 && isOnCalling) {
                hangup();
            }
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            // Room events outside a call are ignored.
            if (!isOnCalling) {
                return;
            }
            mRoomUsers.add(userId);
            // Arriving in the room answers the invitation, even if the accept signal has not
            // arrived yet.
            mPending.remove(userId);
            for (TRTCCallingDelegate delegate : mDelegates) {
                delegate.onUserEnter(userId);
            }
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            // Users not counted in this call are ignored; leaving may end the call when nobody
            // else remains.
            if (!mRoomUsers.remove(userId)) {
                return;
            }
            for (TRTCCallingDelegate delegate : mDelegates) {
                delegate.onUserLeave(userId);
            }
            endIfAlone();
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            for (TRTCCallingDelegate delegate : mDelegates) {
                delegate.onUserVideoAvailable(userId, available);
            }
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            for (TRTCCallingDelegate delegate : mDelegates) {
                delegate.onUserAudioAvailable(userId, available);
            }
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            // A new map on each report, holding only the users the SDK listed this time.
            Map<String, Integer> volumeMap = new HashMap<>();
            for (TRTCCloudDef.TRTCVolumeInfo info : userVolumes) {
                // The SDK names the local user with an empty id.
                volumeMap.put(TextUtils.isEmpty(info.userId) ? mCurUserId : info.userId, info.volume);
            }
            for (TRTCCallingDelegate delegate : mDelegates) {
                delegate.onUserVoiceVolume(volumeMap);
            }
        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality) {
            for (TRTCCallingDelegate delegate : mDelegates) {
                delegate.onNetworkQuality(localQuality, remoteQuality);
            }
        }
    };

    private void enterTRTCRoom() {
        // Uses the credentials from `login` and the room of the current call; the scene follows
        // the call type.
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = mSdkAppId;
        params.userId = mCurUserId;
        params.userSig = mCurUserSig;
        params.roomId = mCurRoomID;
        mTRTCCloud.enterRoom(params, mCurCallType == TYPE_VIDEO_CALL
                ? TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL : TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
        // Only audio starts on entering; video needs `openCamera`.
        mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
    }

    /** Ends the call for this user once nobody else is in the room and nobody is waited for. */
    private void endIfAlone() {
        if (isOnCalling && mRoomUsers.isEmpty() && mPending.isEmpty()) {
            // `onCallEnd` is raised after the reset, so delegates already see no call in progress.
            exitRoomAndReset();
            for (TRTCCallingDelegate delegate : mDelegates) {
                delegate.onCallEnd();
            }
        }
    }

    private void exitRoomAndReset() {
        // Audio and preview stop before leaving, so nothing keeps capturing after the call.
        mTRTCCloud.stopLocalAudio();
        mTRTCCloud.stopLocalPreview();
        mTRTCCloud.exitRoom();
        reset();
    }

    /**
     * `mCurCallType` and the login credentials survive the reset; the next call or invitation sets
     * the type again.
     */
    private void reset() {
        isOnCalling = false;
        mIsGroupCall = false;
        mCurCallID = null;
        mSwitchCallID = null;
        mCurRoomID = 0;
        mPending.clear();
        mRoomUsers.clear();
    }

    private void switchedToAudio() {
        mCurCallType = TYPE_AUDIO_CALL;
        // Only the local preview stops. The type change makes later call data report an audio
        // call.
        mTRTCCloud.stopLocalPreview();
        notifySwitchToAudio(true, "");
    }

    /**
     * For a video call in room 12345 this gives {"action":"call","call_type":2,"room_id":12345}.
     */
    private String callData(String action) {
        JSONObject json = new JSONObject();
        try {
            json.put("action", action);
            json.put("call_type", mCurCallType);
            json.put("room_id", mCurRoomID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    private String actionData(String action) {
        JSONObject json = new JSONObject();
        try {
            json.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Null or malformed data gives null instead of an exception.
     */
    private static JSONObject parse(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    private void notifyError(int code, String msg) {
        for (TRTCCallingDelegate delegate : mDelegates) {
            delegate.onError(code, msg);
        }
    }

    private void notifySwitchToAudio(boolean success, String message) {
        for (TRTCCallingDelegate delegate : mDelegates) {
            delegate.onSwitchToAudio(success, message);
        }
    }

    private void notifyInviteeListUpdate(List<String> userIdList) {
        for (TRTCCallingDelegate delegate : mDelegates) {
            delegate.onGroupCallInviteeListUpdate(userIdList);
        }
    }

    /**
     * A null callback is allowed, and the result is then dropped.
     */
    private static V2TIMCallback toV2TIMCallback(final ActionCallBack callback) {
        return new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                if (callback != null) {
                    callback.onError(code, desc);
                }
            }

            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        };
    }

    /**
     * On the main thread the task runs at once; otherwise it is posted and runs later, in posting
     * order, so the caller returns before the state changes.
     */
    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }
}
