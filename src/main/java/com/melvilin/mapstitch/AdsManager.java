/*
 * Counts ad opportunities and trial uses in private shared preferences, reads IAB TCF consent
 * strings to decide whether ads may be personalised, and loads interstitials into two static
 * slots. An interstitial loads only once the stored ads counter reaches adsPerInterstitial - 1.
 * The constructor runs initAds, which loads the first ad, and then loadBannerInto. Later,
 * onAdOpportunity and loadSecondAd each raise the counter and refill an empty slot. getAvailableAd
 * hands out whichever slot is filled. clearAds empties both slots and resets the counter, so
 * loading waits again for the threshold.
 */
package com.melvilin.mapstitch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/***
 * Loads the banner and interstitial ads and keeps the ads and trial counters.
 */
public class AdsManager {
    /**
     * Static, so it is shared by every AdsManager instance. getAvailableAd prefers this slot over
     * secondAd, and a failed load sets it back to null.
     */
    private static InterstitialAd firstAd;
    private static InterstitialAd secondAd;
    /**
     * With the default 3, loads start once adscount is 2.
     */
    public static int adsPerInterstitial = 3; // interstitials are loaded once the ads counter reaches this value minus one
    /**
     * With 3, the first three consumeTrial calls return true and every later one returns false, as
     * the stored count stops at 3.
     */
    public static int trialLimit = 3;

    /**
     * Starts an interstitial load only if the stored counter has already reached the threshold,
     * then requests a collapsible banner for the given view, which may be null.
     */
    public AdsManager(Context c, AdView v) {
        initAds(c);
        loadBannerInto(v);
    }

    /**
     * Returns true without reading any consent data unless GDPR is flagged as applying. Otherwise
     * purpose 1 needs its purpose consent bit plus vendor consent bit 755. Purposes 2, 7, 9 and 10
     * each pass on either their consent bit with vendor consent, or their legitimate-interest bit
     * with vendor legitimate interest.
     */
    public static boolean hasAdConsent(Context c) {
        if (!isGdprApplies(c)) {
            return true;
        }
        // A missing key makes every bit check on it fail, because hasConsentBit finds the string
        // shorter than the index.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
        String purp = prefs.getString("IABTCF_PurposeConsents", "");
        String vend = prefs.getString("IABTCF_VendorConsents","");
        String vli = prefs.getString("IABTCF_VendorLegitimateInterests","");
        String pli = prefs.getString("IABTCF_PurposeLegitimateInterests","");

        boolean vendorOk = hasConsentBit(vend, 755);
        boolean vliOk = hasConsentBit(vli, 755);
        List<Integer> pConsent = new ArrayList<>();
        pConsent.add(1);
        List<Integer> pLit = new ArrayList<>();
        pLit.add(2);
        pLit.add(7);
        pLit.add(9);
        pLit.add(10);

        return allPurposesConsented(pConsent, purp, vendorOk) &&
                checkLegitimateInterests(pLit, purp, pli, vendorOk, vliOk);
    }

    public static int getAdsCount(Context c) {
        // The ads counter lives in its own private preferences file, apart from the default
        // preferences that hold the consent keys.
        SharedPreferences prefs = c.getSharedPreferences("adscounter", Context.MODE_PRIVATE);
        return prefs.getInt("adscount", 0);
    }

    /**
     * Asks for a bottom-anchored collapsible banner, with a fresh random UUID as the request id so
     * each call sends a different one.
     */
    private static AdRequest buildCollapsibleRequest() {
        Bundle extras = new Bundle();
        extras.putString("collapsible", "bottom");
        extras.putString("collapsible_request_id", UUID.randomUUID().toString());

        return new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

    private static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Bit positions are 1-based, so index 755 reads char 754. Example: "0110" with index 2 gives
     * true, with index 4 gives false, and with index 5 gives false because the string is shorter
     * than the index.
     */
    private static boolean hasConsentBit(String consents, int index) {
        if (consents == null) return false;
        if (consents.length() < index) return false;
        return consents.charAt(index - 1) == '1';
    }

    /**
     * Every listed purpose must have its consent bit set, and only then is vendorOk returned. An
     * empty list therefore reduces to vendorOk.
     */
    private static boolean allPurposesConsented(List<Integer> purposes ,String purpConsent, boolean vendorOk) {
        for (int p : purposes) {
            if (!hasConsentBit(purpConsent, p)) return false;
        }
        return vendorOk;
    }

    /**
     * A purpose passes if its legitimate-interest bit and vliOk are both true, or its consent bit
     * and vendorOk are. The first failing purpose returns false.
     */
    private static boolean checkLegitimateInterests(List<Integer> purposes, String consent, String li, boolean vendorOk, boolean vliOk) {
        for (Integer p : purposes) {
            boolean consentLegitimate = hasConsentBit(li, p) && vliOk;
            boolean fullConsent = hasConsentBit(consent, p) && vendorOk;
            if (! (consentLegitimate || fullConsent) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Read, increment and write with apply. apply updates the in-memory preferences at once, so
     * the next getAdsCount in this process sees the new value.
     */
    public static void incrementAdsCount(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("adscounter", Context.MODE_PRIVATE);
        int adsCount = prefs.getInt("adscount", 0);
        adsCount++;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("adscount", adsCount);
            editor.apply();
        }
    }

    /**
     * An absent key defaults to 0, so GDPR counts as not applying until the value 1 is stored.
     */
    public static boolean isGdprApplies(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
        int gdprApplies = prefs.getInt("IABTCF_gdprApplies", 0);
        return gdprApplies == 1;
    }

    /**
     * Example with trialLimit 3: a stored 0, 1 or 2 is raised by one and the call returns true. At
     * 3 the call returns false and nothing is written.
     */
    public static boolean consumeTrial(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("trialcounter", Context.MODE_PRIVATE);
        int count = prefs.getInt("trialcount", 0);
        if (count >= trialLimit) {
            return false;
        } else {
            count++;
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("trialcount", count);
                editor.apply();
            }
            return true;
        }
    }

    private void loadFirstAd(Context c) {
        // With adsPerInterstitial 3, counts 0 and 1 return here and count 2 or more goes on to
        // load.
        if (getAdsCount(c) < adsPerInterstitial - 1) {
            return;
        }
        String Ad_Unit_Id = "YOUR_INTERSTITIAL_AD_UNIT_ID_1";
        // The result arrives later through the callback, so firstAd stays null until onAdLoaded
        // runs.
        InterstitialAd.load(
                c,
                Ad_Unit_Id,
                buildAdRequest(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        firstAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        storeAd(ad);
                    }

                    public void storeAd(InterstitialAd ad) {
                        firstAd = ad;
                    }
                }
        );
    }

    public static void loadBannerInto(AdView adView) {
        if (adView != null) {
            adView.loadAd(buildCollapsibleRequest());
        }
    }

    /**
     * After this, loads wait again until the counter climbs back to the threshold.
     */
    public static void resetAdsCount(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("adscounter", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("adscount", 0);
            editor.apply();
        }
    }

    /**
     unloads the ads held in memory
     and resets the ads counter
     */
    public void clearAds(Context c){
        firstAd = null;
        secondAd = null;
        resetAdsCount(c);
    }

    public void initAds(Context c){
        loadFirstAd(c);
    }

    /**
     * Returns firstAd when it is held, else secondAd, which may also be null. Neither slot is
     * cleared here; clearAds is what empties them.
     */
    public InterstitialAd getAvailableAd() {
        return (firstAd != null ) ? firstAd : secondAd;
    }

    /**
     *  Count an ad opportunity,
     *  then load the first ad if no ad is held in memory.
     */
    public void onAdOpportunity(Context c){
        // Counting first means the threshold check inside loadFirstAd sees the new value.
        incrementAdsCount(c);
        if (firstAd == null && secondAd == null) {
            loadFirstAd(c);
        }
    }

    /**
     *  Count an ad opportunity,
     *  then load the second ad if no ad is held in memory
     *  and the counter is high enough.
     */
    public void loadSecondAd(Context c){
        incrementAdsCount(c);
        int consumed = getAdsCount(c);
        // The counter has already been raised even when this returns because an ad is held.
        if (firstAd != null || secondAd != null) {
            return;
        }
        if (consumed < adsPerInterstitial - 1) {
            return;
        }

        String Ad_Unit_Id = "YOUR_INTERSTITIAL_AD_UNIT_ID_2";
        InterstitialAd.load(
                c,
                Ad_Unit_Id,
                buildAdRequest(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        secondAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        storeAd(ad);
                    }

                    public void storeAd(InterstitialAd ad) {
                        secondAd = ad;
                    }
                }
        );
    }

}
