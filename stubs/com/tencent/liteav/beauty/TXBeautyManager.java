// Stand-in for the TRTC SDK's TXBeautyManager: the beauty settings the project uses (no image processing behind them).
package com.tencent.liteav.beauty;

import android.graphics.Bitmap;

public interface TXBeautyManager {
    int TXBeautyStyleSmooth = 0;
    int TXBeautyStyleNature = 1;
    int TXBeautyStylePitu = 2;

    void setBeautyStyle(int beautyStyle);
    void setBeautyLevel(float beautyLevel);
    void setWhitenessLevel(float whitenessLevel);
    void setRuddyLevel(float ruddyLevel);
    void enableSharpnessEnhancement(boolean enable);
    void setFilter(Bitmap image);
    void setFilterStrength(float strength);
}
