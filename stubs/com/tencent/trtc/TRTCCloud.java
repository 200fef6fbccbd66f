// Stand-in for the TRTC SDK's TRTCCloud: no camera, mic or renderer; room presence goes through the stand-in cloud server (standin.CloudServer).
package com.tencent.trtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CloudLink;

/** A room client on its own link to the stand-in cloud server; listener calls run on the main thread. */
public abstract class TRTCCloud {
    /** onError / onEnterRoom code when the room cannot be entered (the server's code and reason are in the message). */
    private static final int ERR_ROOM_ENTER_FAIL = -3301;
    /** onError code when the link to the server drops while in a room. */
    private static final int ERR_CONNECTION_LOST = -1;
    private static final int OUT = 0, ENTERING = 1, IN = 2;
    private static TRTCCloud sInstance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<TRTCCloudListener> listeners = new CopyOnWriteArrayList<>();
    private final Device device = new Device();
    private final Beauty beauty = new Beauty();
    private final AudioEffect audioEffect = new AudioEffect();
    private CloudLink link;
    private int state = OUT;
    private int attempt;                    // bumped by enterRoom/exitRoom: replies to older requests are ignored
    private boolean video, audio, muted;    // what the app asked for
    private boolean sentVideo, sentAudio;   // what the server was told in the current room
    private TRTCCloudDef.TRTCVideoEncParam encParam;
    private final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();

    private TRTCCloud() {}

    /** One instance per process until destroySharedInstance(). */
    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCloud() {};
        }
        return sInstance;
    }

    /** Closes the instance's link (the server treats it as leaving the room) and forgets the instance. */
    public static synchronized void destroySharedInstance() {
        if (sInstance != null) {
            sInstance.destroy();
            sInstance = null;
        }
    }

    public void addListener(TRTCCloudListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(TRTCCloudListener listener) {
        listeners.remove(listener);
    }

    /**
     * The scene argument is ignored here, while the real TRTCCloud uses it to pick the room's
     * scene; only sdkAppId, userId, userSig and roomId are sent to the server.
     */
    public synchronized void enterRoom(TRTCCloudDef.TRTCParams param, int scene) {
        if (state != OUT) request("exitRoom", null, false, null); // switching rooms
        final int my = ++attempt;
        final long start = System.nanoTime();
        state = ENTERING;
        JSONObject args = new JSONObject();
        try {
            args.put("sdkAppId", param.sdkAppId);
            args.put("userId", param.userId == null ? "" : param.userId);
            args.put("userSig", param.userSig == null ? "" : param.userSig);
            args.put("roomId", param.roomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        link().request("enterRoom", args, (code, desc, reply) -> entered(my, start, code, desc));
    }

    private void entered(int my, long start, int code, String desc) {
        synchronized (this) {
            if (my != attempt) return;
            state = code == 0 ? IN : OUT;
            sentVideo = sentAudio = false;
            sync();
        }
        if (code == 0) {
            long ms = Math.max(1, (System.nanoTime() - start) / 1000000);
            for (TRTCCloudListener l : listeners) l.onEnterRoom(ms);
        } else {
            String msg = "enterRoom failed: " + desc + " (" + code + ")";
            for (TRTCCloudListener l : listeners) l.onError(ERR_ROOM_ENTER_FAIL, msg, null);
            for (TRTCCloudListener l : listeners) l.onEnterRoom(ERR_ROOM_ENTER_FAIL);
        }
    }

    /** Leaves the room (if in or entering one); onExitRoom(0) follows in any case. */
    public void exitRoom() {
        Runnable exited = () -> {
            for (TRTCCloudListener l : listeners) l.onExitRoom(0);
        };
        synchronized (this) {
            attempt++;
            sentVideo = sentAudio = false;
            if (state != OUT) {
                state = OUT;
                link().request("exitRoom", new JSONObject(), (code, desc, reply) -> exited.run());
                return;
            }
        }
        main.post(exited);
    }

    /** Tells the server what is published now; publishing asked for before entering takes effect here. */
    private synchronized void sync() {
        if (state != IN) return;
        if (video != sentVideo) request("publish", "video", sentVideo = video, null);
        boolean a = audio && !muted;
        if (a != sentAudio) request("publish", "audio", sentAudio = a, null);
    }

    private void request(String op, String key, boolean value, CloudLink.Reply reply) {
        JSONObject args = new JSONObject();
        try {
            if (key != null) args.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        link().request(op, args, reply);
    }

    private synchronized CloudLink link() {
        if (link == null) {
            final CloudLink[] self = new CloudLink[1];
            self[0] = new CloudLink(new CloudLink.Listener() {
                @Override
                public void onEvent(String name, JSONObject event) {
                    event(name, event);
                }

                @Override
                public void onClosed() {
                    closed(self[0]);
                }
            });
            link = self[0];
        }
        return link;
    }

    private void event(String name, JSONObject ev) {
        synchronized (this) {
            if (state != IN) return;
        }
        String userId = ev.optString("userId");
        boolean available = ev.optBoolean("available");
        for (TRTCCloudListener l : listeners) {
            switch (name) {
                case "remoteEnter": l.onRemoteUserEnterRoom(userId); break;
                case "remoteLeave": l.onRemoteUserLeaveRoom(userId, ev.optInt("reason")); break;
                case "videoAvailable": l.onUserVideoAvailable(userId, available); break;
                case "audioAvailable": l.onUserAudioAvailable(userId, available); break;
                default: break;
            }
        }
    }

    private void closed(CloudLink which) {
        synchronized (this) {
            if (link != which) return;
            link = null; // the next request opens a new link
            // While entering, the pending enterRoom reply (code -1) reports the failure.
            if (state != IN) return;
            attempt++;
            state = OUT;
            sentVideo = sentAudio = false;
        }
        for (TRTCCloudListener l : listeners) l.onError(ERR_CONNECTION_LOST, "link to the cloud server closed", null);
    }

    private synchronized void destroy() {
        attempt++;
        state = OUT;
        listeners.clear();
        CloudLink l = link;
        link = null;
        if (l != null) l.close();
    }

    /**
     * Only the published-video flag changes here; the camera and the view are not used, whereas
     * the real TRTCCloud opens the chosen camera and renders its preview into the given view.
     */
    public synchronized void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        video = true;
        sync();
    }

    public synchronized void stopLocalPreview() {
        video = false;
        sync();
    }

    /** No renderer: remote views stay empty; it keeps which view is given to whom. */
    public synchronized void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    public synchronized void stopRemoteView(String userId, int streamType) {
        remoteViews.remove(userId);
    }

    /**
     * The quality argument is ignored and no microphone is opened; only the published-audio flag
     * reaches the server, unlike the real TRTCCloud, which captures and sends the microphone's
     * sound.
     */
    public synchronized void startLocalAudio(int quality) {
        audio = true;
        sync();
    }

    public synchronized void stopLocalAudio() {
        audio = false;
        sync();
    }

    public synchronized void muteLocalAudio(boolean mute) {
        muted = mute;
        sync();
    }

    /**
     * The parameters are only stored and never reach the server or an encoder, whereas the real
     * TRTCCloud applies them to the outgoing video.
     */
    public synchronized void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        encParam = param;
    }

    public TXDeviceManager getDeviceManager() { return device; }
    public TXBeautyManager getBeautyManager() { return beauty; }
    public TXAudioEffectManager getAudioEffectManager() { return audioEffect; }

    private static class Device implements TXDeviceManager {
        private boolean frontCamera = true;
        private TXAudioRoute route = TXAudioRoute.TXAudioRouteSpeakerphone;

        /**
         * Both calls only store the value and return 0; no camera is switched and the audio route
         * does not change, unlike the real device manager.
         */
        @Override public synchronized int switchCamera(boolean front) { frontCamera = front; return 0; }
        @Override public synchronized int setAudioRoute(TXAudioRoute r) { route = r; return 0; }
    }

    private static class Beauty implements TXBeautyManager {
        private int style;
        private float beauty, whiteness, ruddy, filterStrength;
        private boolean sharpness;
        private Bitmap filter;

        @Override public synchronized void setBeautyStyle(int s) { style = s; }
        @Override public synchronized void setBeautyLevel(float v) { beauty = v; }
        @Override public synchronized void setWhitenessLevel(float v) { whiteness = v; }
        @Override public synchronized void setRuddyLevel(float v) { ruddy = v; }
        @Override public synchronized void enableSharpnessEnhancement(boolean e) { sharpness = e; }
        @Override public synchronized void setFilter(Bitmap b) { filter = b; }
        @Override public synchronized void setFilterStrength(float v) { filterStrength = v; }
    }

    private static class AudioEffect implements TXAudioEffectManager {
        private boolean earMonitor;
        private int earMonitorVolume, captureVolume;
        private TXVoiceReverbType reverb;
        private TXVoiceChangerType changer;

        @Override public synchronized void enableVoiceEarMonitor(boolean e) { earMonitor = e; }
        @Override public synchronized void setVoiceEarMonitorVolume(int v) { earMonitorVolume = v; }
        @Override public synchronized void setVoiceReverbType(TXVoiceReverbType t) { reverb = t; }
        @Override public synchronized void setVoiceChangerType(TXVoiceChangerType t) { changer = t; }
        @Override public synchronized void setVoiceCaptureVolume(int v) { captureVolume = v; }
    }
}
