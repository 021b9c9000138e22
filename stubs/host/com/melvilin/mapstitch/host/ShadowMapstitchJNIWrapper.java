// Stand-in for the native stitcher library "mapstitch" that MapstitchJNIWrapper loads (no registry
// serves it): a Robolectric shadow that replaces the static initializer and the native stitch().
// A panorama engine is not rebuilt: all input images make one panorama, scaled to one height and
// laid side by side from left to right, reported through the callbacks as the native side does.
package com.melvilin.mapstitch.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.melvilin.mapstitch.BitmapHelper;
import com.melvilin.mapstitch.MapstitchCallBacks;
import com.melvilin.mapstitch.MapstitchJNIWrapper;
import com.melvilin.mapstitch.MapstitchSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@Implements(MapstitchJNIWrapper.class)
public class ShadowMapstitchJNIWrapper {

    // Phase and stage codes that StitcherService.on_progress counts.
    private static final int PHASE_OUTPUT = 0, PHASE_PREVIEW = 1, PHASE_ALIGN = 2;

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Returns the written panorama paths, or null when a callback asks to stop or an image
     * cannot be decoded.
     */
    @Implementation
    protected static String[] stitch(String[] images, MapstitchSettings ms, MapstitchCallBacks cb) {
        int[] indices = allIndices(images.length);
        boolean firstPass = ms.preview_id < 0;
        if (!firstPass && ms.preview_state_path != null && new File(ms.preview_state_path).exists()) {
            indices = readState(ms.preview_state_path);
        }
        if (!cb.panoramas_recognized(indices.length, 1)) return null;
        if (!cb.on_progress(0, 0, 7, PHASE_ALIGN)) return null;

        Bitmap[] parts = new Bitmap[indices.length];
        for (int i = 0; i < indices.length; i++) {
            parts[i] = BitmapHelper.decodeSampledBitmap(images[indices[i]],
                    ms.pano_maximum_dimension_, ms.pano_maximum_dimension_);
            if (parts[i] == null) return null;
            if (!cb.on_progress(0, i, 0, PHASE_ALIGN) || !cb.on_progress(0, i, 5, PHASE_ALIGN)) return null;
        }
        for (int i = 0; i < indices.length; i++) {
            for (int stage : new int[]{8, 9, 10}) {
                if (!cb.on_progress(0, i, stage, PHASE_ALIGN)) return null;
            }
            if (!cb.on_progress(0, i, 6, PHASE_PREVIEW)) return null;
        }
        Bitmap pano = sideBySide(parts, ms.pano_maximum_dimension_);
        for (int i = 0; i < indices.length; i++) {
            for (int stage : new int[]{0, 1, 4, 3}) {
                if (!cb.on_progress(0, i, stage, PHASE_OUTPUT)) return null;
            }
        }

        String out;
        if (ms.save_preview_states) {
            String state = firstPass ? ms.temp_directory_path_ + "preview_0.state" : ms.preview_state_path;
            out = state.substring(0, state.lastIndexOf('.')) + ".jpg";
            BitmapHelper.saveBitmap(pano, out, 90);
            if (firstPass) {
                writeState(state, indices);
                if (!cb.on_preview_state_saved(state, indices)) return null;
            }
        } else {
            out = BitmapHelper.getOutputName(ms.album_name_);
            BitmapHelper.saveBitmap(pano, out, 95);
            BitmapHelper.copyExifData(images[indices[0]], out);
        }
        return new String[]{out};
    }

    /** One height for all parts, the longer side of the result at most maxDimension. */
    private static Bitmap sideBySide(Bitmap[] parts, int maxDimension) {
        int height = Integer.MAX_VALUE;
        for (Bitmap part : parts) height = Math.min(height, part.getHeight());
        double width = 0;
        for (Bitmap part : parts) width += part.getWidth() * (double) height / part.getHeight();
        double scale = Math.min(1.0, maxDimension / Math.max(width, height));
        height = Math.max(1, (int) Math.round(height * scale));
        int[] widths = new int[parts.length];
        int total = 0;
        for (int i = 0; i < parts.length; i++) {
            widths[i] = Math.max(1, (int) Math.round(parts[i].getWidth() * (double) height / parts[i].getHeight()));
            total += widths[i];
        }
        Bitmap pano = Bitmap.createBitmap(total, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pano);
        int left = 0;
        for (int i = 0; i < parts.length; i++) {
            canvas.drawBitmap(parts[i], null, new Rect(left, 0, left + widths[i], height), null);
            left += widths[i];
        }
        return pano;
    }

    private static int[] allIndices(int count) {
        int[] indices = new int[count];
        for (int i = 0; i < count; i++) indices[i] = i;
        return indices;
    }

    private static void writeState(String path, int[] indices) {
        StringBuilder text = new StringBuilder();
        for (int index : indices) text.append(index).append('\n');
        try {
            Files.write(new File(path).toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int[] readState(String path) {
        try {
            return Files.readAllLines(new File(path).toPath()).stream()
                    .filter(line -> !line.isEmpty()).mapToInt(Integer::parseInt).toArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
