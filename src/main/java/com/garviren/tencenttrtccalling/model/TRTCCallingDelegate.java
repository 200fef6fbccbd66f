/*
 * Events of a call, raised by the calling component to every registered delegate. `onError`
 * carries SDK codes or the component's own code. Each user event names the remote user it
 * concerns.
 */
package com.garviren.tencenttrtccalling.model;

import com.tencent.trtc.TRTCCloudDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Events of the calling component. They arrive on the main thread.
 */
public interface TRTCCallingDelegate {
    void onError(int code, String msg);

    /**
     * `isFromGroup` is true only for a group invitation, even when several users were invited one
     * by one.
     */
    void onInvited(String sponsor, List<String> userIdList, boolean isFromGroup, int callType);

    void onGroupCallInviteeListUpdate(List<String> userIdList);

    void onUserEnter(String userId);

    void onUserLeave(String userId);

    void onReject(String userId);

    void onNoResp(String userId);

    void onLineBusy(String userId);

    void onCallingCancel();

    void onCallingTimeout();

    void onCallEnd();

    void onUserVideoAvailable(String userId, boolean isVideoAvailable);

    void onUserAudioAvailable(String userId, boolean isAudioAvailable);

    /**
     * Maps each speaking user id to its volume; the local user appears under its own id.
     */
    void onUserVoiceVolume(Map<String, Integer> volumeMap);

    void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, ArrayList<TRTCCloudDef.TRTCQuality> remoteQuality);

    void onSwitchToAudio(boolean success, String message);
}
