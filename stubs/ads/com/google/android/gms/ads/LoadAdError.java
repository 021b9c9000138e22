// Stand-in for the ads library's LoadAdError (com.google.android.gms:play-services-ads is not
// served): the reason a load gave no ad.
package com.google.android.gms.ads;

public final class LoadAdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * No getters, unlike the library's getCode and getMessage.
     */
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
