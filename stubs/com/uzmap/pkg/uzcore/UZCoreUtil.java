// Stand-in for the APICloud engine's UZCoreUtil: unit conversion with the screen density.
package com.uzmap.pkg.uzcore;

import android.content.res.Resources;

public class UZCoreUtil {
    public static int pixToDip(int pix) {
        return Math.round(pix / Resources.getSystem().getDisplayMetrics().density);
    }
}
