// Stand-in for the native stitcher library "mapstitch" that MapstitchJNIWrapper loads (no registry
// serves it): a Robolectric shadow that replaces the static initializer and the native stitch().
// A panorama engine is not rebuilt. On the first pass the photos, in the order given, are split
// into panoramas: a photo joins the previous photo's panorama when the mean colour of the previous
// photo's right quarter and of its own left quarter differ by no more than MAX_CHANNEL_DIFFERENCE
// in each channel, and starts a new one otherwise. Each panorama's photos are scaled to one height
// and laid side by side from left to right, with one preview and state file a panorama; a later
// pass with a state file works on that panorama's photos alone. All is reported through the
// callbacks as the native side does.
package com.melvilin.mapstitch.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * stitch decodes the photos named by all indices, or by the indices kept in an existing state file
 * on a later pass, groups them, and returns null as soon as any callback returns false. Each
 * panorama reports a fixed sequence of align, preview and output progress stages per photo around
 * the drawing. It is then saved either as a preview JPEG at quality 90 beside its state file,
 * which lists one photo index per line and is written only on the first pass, or as the album
 * output at quality 95 with EXIF data copied from its first photo.
 */
@Implements(MapstitchJNIWrapper.class)
public class ShadowMapstitchJNIWrapper {

    // Phase and stage codes that StitcherService.on_progress counts.
    private static final int PHASE_OUTPUT = 0, PHASE_PREVIEW = 1, PHASE_ALIGN = 2;
    /** The most that the touching quarters of two photos of one panorama differ in a channel. */
    private static final int MAX_CHANNEL_DIFFERENCE = 16;

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Returns the written panorama paths, one a panorama, or null when a callback asks to stop or
     * an image cannot be decoded.
     */
    @Implementation
    protected static String[] stitch(String[] images, MapstitchSettings ms, MapstitchCallBacks cb) {
        int[] indices = allIndices(images.length);
        boolean firstPass = ms.preview_id < 0;
        if (!firstPass && ms.preview_state_path != null && new File(ms.preview_state_path).exists()) {
            indices = readState(ms.preview_state_path);
        }
        Bitmap[] parts = new Bitmap[indices.length];
        for (int i = 0; i < indices.length; i++) {
            parts[i] = BitmapHelper.decodeSampledBitmap(images[indices[i]],
                    ms.pano_maximum_dimension_, ms.pano_maximum_dimension_);
            if (parts[i] == null) return null;
        }
        int[] starts = firstPass ? panoramaStarts(parts) : new int[]{0};
        if (!cb.panoramas_recognized(indices.length, starts.length)) return null;

        String[] outs = new String[starts.length];
        for (int pano = 0; pano < starts.length; pano++) {
            int end = pano + 1 < starts.length ? starts[pano + 1] : parts.length;
            outs[pano] = stitchPanorama(images, indices, parts, starts[pano], end, pano, ms, cb);
            if (outs[pano] == null) return null;
        }
        return outs;
    }

    /** Stitches parts[from..end) as panorama number pano; returns its path, or null on a stop. */
    private static String stitchPanorama(String[] images, int[] indices, Bitmap[] parts, int from, int end,
                                         int pano, MapstitchSettings ms, MapstitchCallBacks cb) {
        if (!cb.on_progress(pano, 0, 7, PHASE_ALIGN)) return null;
        for (int i = from; i < end; i++) {
            if (!cb.on_progress(pano, i, 0, PHASE_ALIGN) || !cb.on_progress(pano, i, 5, PHASE_ALIGN)) return null;
        }
        for (int i = from; i < end; i++) {
            for (int stage : new int[]{8, 9, 10}) {
                if (!cb.on_progress(pano, i, stage, PHASE_ALIGN)) return null;
            }
            if (!cb.on_progress(pano, i, 6, PHASE_PREVIEW)) return null;
        }
        Bitmap result = sideBySide(Arrays.copyOfRange(parts, from, end), ms.pano_maximum_dimension_);
        for (int i = from; i < end; i++) {
            for (int stage : new int[]{0, 1, 4, 3}) {
                if (!cb.on_progress(pano, i, stage, PHASE_OUTPUT)) return null;
            }
        }

        int[] ids = Arrays.copyOfRange(indices, from, end);
        String out;
        if (ms.save_preview_states) {
            boolean firstPass = ms.preview_id < 0;
            String state = firstPass ? ms.temp_directory_path_ + "preview_" + pano + ".state" : ms.preview_state_path;
            out = state.substring(0, state.lastIndexOf('.')) + ".jpg";
            BitmapHelper.saveBitmap(result, out, 90);
            if (firstPass) {
                writeState(state, ids);
                if (!cb.on_preview_state_saved(state, ids)) return null;
            }
        } else {
            out = BitmapHelper.getOutputName(ms.album_name_);
            BitmapHelper.saveBitmap(result, out, 95);
            BitmapHelper.copyExifData(images[ids[0]], out);
        }
        return out;
    }

    /** Where each panorama starts: at 0, and at every photo that does not overlap the one before. */
    private static int[] panoramaStarts(Bitmap[] parts) {
        List<Integer> starts = new ArrayList<>();
        starts.add(0);
        for (int i = 1; i < parts.length; i++) {
            Bitmap previous = parts[i - 1];
            int[] right = meanColour(previous, previous.getWidth() * 3 / 4, previous.getWidth());
            int[] left = meanColour(parts[i], 0, Math.max(1, parts[i].getWidth() / 4));
            for (int channel = 0; channel < 3; channel++) {
                if (Math.abs(right[channel] - left[channel]) > MAX_CHANNEL_DIFFERENCE) {
                    starts.add(i);
                    break;
                }
            }
        }
        return starts.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The mean red, green and blue of the columns [fromX, toX) of the bitmap. */
    private static int[] meanColour(Bitmap bitmap, int fromX, int toX) {
        int width = toX - fromX, height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, fromX, 0, width, height);
        long red = 0, green = 0, blue = 0;
        for (int pixel : pixels) {
            red += Color.red(pixel);
            green += Color.green(pixel);
            blue += Color.blue(pixel);
        }
        return new int[]{(int) (red / pixels.length), (int) (green / pixels.length), (int) (blue / pixels.length)};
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
