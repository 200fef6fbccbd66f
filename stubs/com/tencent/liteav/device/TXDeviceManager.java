// Stand-in for the TRTC SDK's TXDeviceManager: the device calls the project uses (no device behind them).
package com.tencent.liteav.device;

public interface TXDeviceManager {
    enum TXAudioRoute { TXAudioRouteSpeakerphone, TXAudioRouteEarpiece }

    int switchCamera(boolean frontCamera);

    int setAudioRoute(TXAudioRoute route);
}
