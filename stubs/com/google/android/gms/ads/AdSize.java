// Plain stand-in for Google's ad service (not served here, and not rebuilt): the size of a banner
// that is never shown.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
