// Stand-in for the APICloud engine's UZModule: the base class of a module. The engine calls
// jsmethod_x(UZModuleContext) for the JS method x; views go into the page's window on the UI thread.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getActivity();
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        insertViewToCurWindow(view, params, null, true);
    }

    /** fixedOn names the frame and fixed says whether the view scrolls with it; this stand-in has one window. */
    public void insertViewToCurWindow(final View view, final RelativeLayout.LayoutParams params, String fixedOn, boolean fixed) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                webView.getWindow().addView(view, params);
            }
        });
    }

    public void removeViewFromCurWindow(final View view) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null && view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
    }

    private void onUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }
}
