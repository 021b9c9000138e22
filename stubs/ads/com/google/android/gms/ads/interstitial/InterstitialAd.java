// Stand-in for the ads library's InterstitialAd (com.google.android.gms:play-services-ads is not
// served). No ad service is rebuilt: every load answers through its callback that no ad is
// available.
package com.google.android.gms.ads.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        // Answers before load returns, whereas the library answers asynchronously.
        loadCallback.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL,
                "No ad available for " + adUnitId));
    }
}
