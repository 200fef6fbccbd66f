// Stand-in for the TRTC SDK's TXCloudVideoView: an empty FrameLayout (no renderer).
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }
}
