// Stand-in for the ads library's AdMobAdapter (com.google.android.gms:play-services-ads is not
// served): only the key under which an ad request's network extras are filed.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
