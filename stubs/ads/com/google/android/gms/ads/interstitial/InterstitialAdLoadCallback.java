// Stand-in for the ads library's InterstitialAdLoadCallback (com.google.android.gms:play-services-ads
// is not served): told whether an interstitial load gave an ad.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
