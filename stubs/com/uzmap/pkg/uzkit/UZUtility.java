// Stand-in for the APICloud engine's UZUtility: unit conversion with the screen density.
package com.uzmap.pkg.uzkit;

import android.content.res.Resources;

public class UZUtility {
    public static int dipToPix(int dip) {
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }
}
