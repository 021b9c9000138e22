/*
 * Loads the mapstitch native library when the class initializes, then exposes the native stitch
 * entry point.
 */
package com.melvilin.mapstitch;

import androidx.annotation.Keep;

@Keep
public class MapstitchJNIWrapper {

    static {
        System.loadLibrary("mapstitch");
    }

    public static native
    String[]
    stitch(String[] no_inputs, MapstitchSettings ms, MapstitchCallBacks mcb);
}
