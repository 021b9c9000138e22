package com.melvilin.mapstitch;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Consent read from the stored IAB TCF strings. */
@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static String bits(int length, int... ones) {
        char[] chars = new char[length];
        Arrays.fill(chars, '0');
        for (int one : ones) chars[one - 1] = '1';
        return new String(chars);
    }

    private void store(String purposes, String vendors, String purposeInterests, String vendorInterests) {
        prefs.edit().putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", purposes)
                .putString("IABTCF_VendorConsents", vendors)
                .putString("IABTCF_PurposeLegitimateInterests", purposeInterests)
                .putString("IABTCF_VendorLegitimateInterests", vendorInterests).commit();
    }

    @Test
    public void consentIsAssumedWhereGdprDoesNotApply() {
        assertTrue(AdsManager.hasAdConsent(app));
        prefs.edit().putInt("IABTCF_gdprApplies", 1).commit();
        assertFalse(AdsManager.hasAdConsent(app));
    }

    @Test
    public void everyPurposeNeedsConsentWithTheVendor() {
        store(bits(10, 1, 2, 7, 9, 10), bits(755, 755), "", "");
        assertTrue(AdsManager.hasAdConsent(app));
        store(bits(10, 1, 2, 7, 9, 10), bits(754), "", "");
        assertFalse(AdsManager.hasAdConsent(app));
        store(bits(10, 2, 7, 9, 10), bits(755, 755), "", "");
        assertFalse(AdsManager.hasAdConsent(app));
    }

    @Test
    public void legitimateInterestStandsInForConsentOnPurposeAndVendor() {
        store(bits(10, 1, 7, 9, 10), bits(755, 755), bits(10, 2), bits(755, 755));
        assertTrue(AdsManager.hasAdConsent(app));
        store(bits(10, 1, 7, 9, 10), bits(755, 755), bits(10, 2), bits(755));
        assertFalse(AdsManager.hasAdConsent(app));
    }
}
