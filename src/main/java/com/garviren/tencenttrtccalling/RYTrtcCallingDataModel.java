package com.garviren.tencenttrtccalling;

import com.garviren.tencenttrtccalling.model.TRTCCalling;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.trtc.TRTCCloudDef;

/**
 * JS values <-> SDK values for RYTrtcCalling. hy* maps a JS value to the SDK value (an unmapped JS
 * value gives the default named in the method's javadoc); js* maps an SDK value to the JS value
 * (an unmapped SDK value gives -1).
 */
public class RYTrtcCallingDataModel {
    private static RYTrtcCallingDataModel instance;

    // JS videoResolution 0..19 -> SDK constant (index = JS value)
    private static final int[] VIDEO_RESOLUTIONS = {
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_120_120, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_160,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_270_270, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_480,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_120, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_240_180,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_280_210, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_240,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_400_300, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_360,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_480, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_720,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_90, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_256_144,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_180, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_270,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080
    };

    private RYTrtcCallingDataModel() {
    }

    public static synchronized RYTrtcCallingDataModel getInstance() {
        if (instance == null) {
            instance = new RYTrtcCallingDataModel();
        }
        return instance;
    }

    /** SDK call type -> JS: audio 1, video 2; unmapped -1. */
    public int jsCallType(int callType) {
        switch (callType) {
            case TRTCCalling.TYPE_AUDIO_CALL: return 1;
            case TRTCCalling.TYPE_VIDEO_CALL: return 2;
            default: return -1;
        }
    }

    /** JS call type (1 audio, 2 video) -> SDK; unmapped: audio call. */
    public int hyCallType(int type) {
        return type == 2 ? TRTCCalling.TYPE_VIDEO_CALL : TRTCCalling.TYPE_AUDIO_CALL;
    }

    /** JS 0..19 (120_120 ... 1920_1080, in the SDK's order) -> SDK resolution; unmapped: 640_360. */
    public int hyVideoResolution(int resolution) {
        if (resolution < 0 || resolution >= VIDEO_RESOLUTIONS.length) {
            return TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360;
        }
        return VIDEO_RESOLUTIONS[resolution];
    }

    /** JS 0 landscape, 1 portrait -> SDK mode; unmapped: landscape. */
    public int hyVideoResolutionMode(int mode) {
        return mode == 1 ? TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT : TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE;
    }

    /** JS 0 smooth, 1 nature, 2 pitu -> SDK style; unmapped: smooth. */
    public int hyBeautyStyle(int style) {
        switch (style) {
            case 1: return TXBeautyManager.TXBeautyStyleNature;
            case 2: return TXBeautyManager.TXBeautyStylePitu;
            default: return TXBeautyManager.TXBeautyStyleSmooth;
        }
    }

    /** JS 0..11 -> TXLiveVoiceReverbType_0.._11; unmapped: TXLiveVoiceReverbType_0. */
    public TXAudioEffectManager.TXVoiceReverbType hyVoiceReverbType(int type) {
        TXAudioEffectManager.TXVoiceReverbType[] values = TXAudioEffectManager.TXVoiceReverbType.values();
        return type >= 0 && type < values.length ? values[type] : values[0];
    }

    /** JS 0..13 -> TXLiveVoiceChangerType_0.._13; unmapped: TXLiveVoiceChangerType_0. */
    public TXAudioEffectManager.TXVoiceChangerType hyVoiceChangeType(int type) {
        TXAudioEffectManager.TXVoiceChangerType[] values = TXAudioEffectManager.TXVoiceChangerType.values();
        return type >= 0 && type < values.length ? values[type] : values[0];
    }
}
