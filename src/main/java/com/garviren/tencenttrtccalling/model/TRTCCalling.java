/*
 * API of a component that places and answers audio/video calls, one-to-one or in a group. The
 * component's methods start, answer or end a call and drive its camera, microphone and audio
 * route. Events reach the registered TRTCCallingDelegate objects. `login` must succeed before
 * `call` or `groupCall`, whose invitations need a logged-in user.
 */
package com.garviren.tencenttrtccalling.model;

import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloudDef;

import java.util.List;

/**
 * The calling component: one-to-one and group audio/video calls, with IM signalling for the
 * invitations and a TRTC room for the media. Every event goes to the delegates.
 */
public interface TRTCCalling {
    /**
     * These values travel as `call_type` in invitation data, so both ends must use the same
     * numbers.
     */
    int TYPE_AUDIO_CALL = 1;
    int TYPE_VIDEO_CALL = 2;

    /**
     * Reports the outcome of login and logout.
     */
    interface ActionCallBack {
        void onError(int code, String msg);

        void onSuccess();
    }

    void destroy();

    void addDelegate(TRTCCallingDelegate delegate);

    void removeDelegate(TRTCCallingDelegate delegate);

    void login(int sdkAppId, String userId, String userSig, ActionCallBack callback);

    void logout(ActionCallBack callback);

    void call(String userId, int type);

    /**
     * `groupId` may be empty; the call then goes to each user by a separate invitation.
     */
    void groupCall(List<String> userIdList, int type, String groupId);

    void accept();

    void reject();

    void hangup();

    void openCamera(boolean isFrontCamera, TXCloudVideoView txCloudVideoView);

    void closeCamera();

    void switchCamera(boolean isFrontCamera);

    void startRemoteView(String userId, TXCloudVideoView txCloudVideoView);

    void stopRemoteView(String userId);

    void setMicMute(boolean isMute);

    void setHandsFree(boolean isHandsFree);

    void switchToAudioCall();

    void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param);

    TXBeautyManager getBeautyManager();

    TXAudioEffectManager getAudioEffectManager();
}
