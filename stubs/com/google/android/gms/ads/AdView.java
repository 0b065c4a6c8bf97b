// Plain stand-in for Google's ad service (not served here, and not rebuilt): a banner view that
// loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * No ad request is sent and no AdListener callback ever fires, unlike the real AdView.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
