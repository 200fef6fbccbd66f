// Stand-in for the APICloud engine's UZWebView: no page is shown; it holds the Activity and the
// window layer (a RelativeLayout set as the Activity's content) that modules insert views into.
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.widget.RelativeLayout;

public class UZWebView {
    private final Activity activity;
    private final RelativeLayout window;

    /** Call on the main thread, as the engine builds its pages there. */
    public UZWebView(Activity activity) {
        this.activity = activity;
        window = new RelativeLayout(activity);
        activity.setContentView(window);
    }

    public Activity getActivity() {
        return activity;
    }

    public RelativeLayout getWindow() {
        return window;
    }
}
