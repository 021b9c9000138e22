// Stand-in for the ads library's banner view (com.google.android.gms:play-services-ads is not
// served): a plain view that takes its ad request and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class AdView extends View {
    private AdRequest request;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        // Only stored; the library's AdView fetches and shows an ad.
        request = adRequest;
    }
}
