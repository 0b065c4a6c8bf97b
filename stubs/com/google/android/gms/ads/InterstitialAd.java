// Plain stand-in for Google's ad service (not served here, and not rebuilt): the app only
// declares a field of this type.
package com.google.android.gms.ads;

public class InterstitialAd {
}
