/*
 * Loads, scales, rotates, converts and saves bitmaps, and works out where input and output files
 * live. Decoding takes two passes: bounds are read first, calculateInSampleSize picks a
 * power-of-two subsample, then scale_bitmap applies the exact scale plus the EXIF rotation that
 * getOrientation reads, and convert fixes the pixel config if the decoder ignored the preference.
 * Dimension queries and sampling treat a 90 or 270 degree rotation as swapped width and height, so
 * all sizes are in displayed orientation. Content URIs with no file path are copied into numbered
 * temp files, and output names are probed until no file with that name exists.
 */
package com.melvilin.mapstitch;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.annotation.Keep;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@Keep
public class BitmapHelper {

    /**
     * Expects options filled by a bounds-only decode, so outWidth and outHeight hold the stored
     * pixel size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int rotation) {
        return calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight, rotation);
    }

    /**
     * Returns a new bitmap of the same size in the given config, with the source drawn at the
     * origin; the source is left as it is, so the caller must recycle it, as decodeSampledBitmap
     * does.
     */
    public static Bitmap convert(Bitmap bitmap, Bitmap.Config config) {
        Bitmap convertedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
        Canvas canvas = new Canvas(convertedBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return convertedBitmap;
    }

    /**
     * Copies only tags the source actually has, so a missing tag never overwrites the
     * destination's value with null.
     */
    public static void copyAttribute(ExifInterface src, String src_tag, ExifInterface dst) {
        if(src.getAttribute(src_tag) != null) {
            dst.setAttribute(src_tag, src.getAttribute(src_tag));
        }
    }

    /**
     * Carries GPS, capture time, make and model from the source image onto the destination file
     * and rewrites it; an unreadable file or a failed save ends the method quietly, with nothing
     * reported to the caller.
     */
    public static void copyExifData(String src_img_path, String dst_img_path) {
        try {
            ExifInterface exifInterface = new ExifInterface(src_img_path);
            ExifInterface exifInterface1 = new ExifInterface (dst_img_path);

            copyAttribute(exifInterface, ExifInterface.TAG_GPS_ALTITUDE, exifInterface1);
            copyAttribute(exifInterface, ExifInterface.TAG_GPS_ALTITUDE_REF, exifInterface1);
            copyAttribute(exifInterface, ExifInterface.TAG_GPS_DATESTAMP, exifInterface1);
            copyAttribute(exifInterface, ExifInterface.TAG_GPS_PROCESSING_METHOD, exifInterface1);
            copyAttribute(exifInterface, ExifInterface.TAG_GPS_TIMESTAMP, exifInterface1);
            copyAttribute(exifInterface, ExifInterface.TAG_DATETIME, exifInterface1);
            copyAttribute(exifInterface, ExifInterface.TAG_GPS_LATITUDE, exifInterface1);
            copyAttribute(exifInterface, ExifInterface.TAG_GPS_LATITUDE_REF, exifInterface1);
            copyAttribute(exifInterface, ExifInterface.TAG_GPS_LONGITUDE, exifInterface1);
            copyAttribute(exifInterface, ExifInterface.TAG_GPS_LONGITUDE_REF, exifInterface1);
            copyAttribute(exifInterface, ExifInterface.TAG_MAKE, exifInterface1);
            copyAttribute(exifInterface, ExifInterface.TAG_MODEL, exifInterface1);

            // Nothing reaches the destination file until this call; the setAttribute calls above
            // only change the in-memory copy.
            exifInterface1.saveAttributes();

        }catch (NullPointerException | IOException e) {
        }
    }

    /**
     * Copies a content URI into the app's temp image directory and returns the copy's canonical
     * path, or null when the URI has no authority or any step of the copy throws.
     */
    public static String createTempImages(Context context, Uri uri, int index) {

        final String authority = uri.getAuthority();
        if (authority != null) {
            final ContentResolver resolver = context.getContentResolver();
            final String mimetype = resolver.getType(uri);
            final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
            File dir = FileUtils.getAppDir (Constants.TEMP_IMG_DIR);
            File tmpfile = new File(dir, "temp" + (index) + "." + extension);
            // Probes upward from index until a name is free, so existing temp files are never
            // overwritten; with index 0 and both temp0.jpg and temp1.jpg present, the copy goes to
            // temp2.jpg.
            while (tmpfile.exists()) {
                tmpfile = new File(dir, "temp" + (++index) + "." + extension);
            }

            try {
                final InputStream input = resolver.openInputStream(uri);
                final OutputStream outp = new FileOutputStream(tmpfile);
                FileUtils.copyStream(input, outp);
                return tmpfile.getCanonicalPath();
            } catch(Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns null if the file cannot be decoded, because scale_bitmap passes a null sample
     * straight through. Otherwise the result is already rotated upright and scaled so that its
     * longer displayed side fits the request.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight, Bitmap.Config config) {
        int rotation = BitmapHelper.getOrientation(path);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, rotation);
        options.inJustDecodeBounds = false;
        // inScaled false keeps the decoder from applying density scaling on top of inSampleSize.
        options.inScaled = false;
        options.inPreferredConfig = config;
        Bitmap sample = BitmapFactory.decodeFile(path, options);
        Bitmap out = BitmapHelper.scale_bitmap(sample, reqWidth, reqHeight, rotation);
        // Bitmap.createBitmap can hand back its source when no transform is needed, so the sample
        // is recycled only when scale_bitmap produced a distinct bitmap.
        if(out != null && out != sample) {
            sample.recycle();
        }
        // The decoder treats inPreferredConfig only as a preference, so the config is checked
        // again and redrawn through convert when it differs.
        if(out != null && out.getConfig() != config) {
            Bitmap tmp = BitmapHelper.convert(out, config);
            out.recycle();
            out = tmp;
        }
        return out;
    }

    /**
     * Returns 90, 180 or 270 for the matching EXIF rotation values and 0 for everything else,
     * including a null path, an unreadable file, a missing tag and the mirrored orientations.
     */
    public static int getOrientation(String filePath) {
        if (filePath == null) {
            return 0;
        }
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
        } catch (IOException e) {
        }
        String orientString = (exif != null) ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
        int orientation = (orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL);

        int rotationAngle = 0;
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
        return rotationAngle;
    }

    /**
     * Builds a unique .jpg path in the pictures directory. On a collision it tries suffixes
     * starting at _3, so if name.jpg is taken it tries name_3.jpg, then name_4.jpg, and so on.
     */
    public static String getOutputName(String destination) {
        File dest_file = FileUtils.getPicturesDir(destination);
        String dest = dest_file.getPath() + File.separator + FileUtils.generateFileName();
        String dest_path = dest + ".jpg";
        File pano = new File(dest_path);
        for (int i = 3; pano.exists(); i++) {
            dest_path = dest + "_" + i + ".jpg";
            pano = new File(dest_path);
        }
        return dest_path;
    }

    /**
     * Returns one entry per URI, or null for a null or empty list. Each URI resolves to a real
     * file path when possible, and otherwise to a temp copy. An entry stays null if the copy fails
     * or a SecurityException is thrown, so callers must expect null slots.
     */
    static String[] getPathsSAF(Context context, ArrayList<Uri> extras_mUri_images) {
        if(extras_mUri_images == null) {
            return null;
        }

        int numImages = extras_mUri_images.size();
        if(numImages <= 0) {
            return null;
        }

        String[] imagesToStitch = new String[numImages];
        for (int i = 0; i < numImages; i++) {
            Uri path = extras_mUri_images.get(i);
            try {
                String full_path = FileUtils.getPathFromUri(context, path);
                if (full_path != null) {
                    imagesToStitch[i] = full_path;
                } else {
                    // Using i as the start index makes copy i try temp<i> first; createTempImages
                    // moves to a higher number if that name is taken.
                    imagesToStitch[i] = BitmapHelper.createTempImages(context, path, i);
                }
            } catch (SecurityException e) {
            }
        }

        return imagesToStitch;
    }

    /**
     * Reads bounds only and returns the displayed height: a 4000x3000 file tagged with a 90 degree
     * rotation gives 4000, its stored width.
     */
    public static int get_bitmap_height(String imgPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);

        int rotation = getOrientation(imgPath);
        return (rotation == 90 || rotation == 270 ? options.outWidth : options.outHeight);
    }

    /**
     * Mirrors get_bitmap_height: the same 4000x3000 file tagged with a 90 degree rotation gives a
     * displayed width of 3000.
     */
    public static int get_bitmap_width(String imgPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);

        int rotation = getOrientation(imgPath);
        return (rotation == 90 || rotation == 270 ? options.outHeight : options.outWidth);
    }

    /**
     * Format 0 writes JPEG and 1 writes PNG; any other value writes nothing.
     */
    public static void saveBitmap(Bitmap bitmap, String filename, int compression_prcent, int image_format) {
        if(image_format == 0) {
            BitmapHelper.saveBitmap(bitmap, filename, compression_prcent);
        } else if(image_format == 1) {
            //save png image
            BitmapHelper.saveBitmapPNG(bitmap, filename, compression_prcent);
        }
    }

    /**
     * Any failure while opening the file or compressing is swallowed, which leaves the caller no
     * sign that the file was not written.
     */
    public static void saveBitmapPNG(Bitmap bitmap, String filename, int image_quality) {
        try {
            File file = new File(filename);
            FileOutputStream ostream = new FileOutputStream(file);
            // compression percent 0-100 (ignored for PNG)
            bitmap.compress(Bitmap.CompressFormat.PNG, image_quality, ostream);
            ostream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Scales uniformly by the ratio of the request to the limiting displayed side, capped at 1 so
     * it never enlarges, then rotates. For a displayed 4000x3000 image and a 2000x2000 request the
     * factor is 2000/4000 = 0.5, giving 2000x1500. A square image takes the portrait branch. With
     * a non-positive request only the rotation is applied.
     */
    public static Bitmap scale_bitmap(Bitmap in, int reqWidth, int reqHeight, int rotation) {

        if (in == null) return null;

        float scaleWidth = 1.0f;
        float scaleHeight = 1.0f;

        int imgWidth = 0;
        int imgHeight = 0;
        // At 90 or 270 degrees the stored height becomes the displayed width, so the sides are
        // swapped before picking the limiting one.
        if (rotation == 90 || rotation == 270) {
            imgWidth = in.getHeight();
            imgHeight = in.getWidth();
        } else {
            imgWidth = in.getWidth();
            imgHeight = in.getHeight();
        }

        if (reqWidth > 0 && reqHeight > 0) {
            if(imgWidth > imgHeight) {
                // landscape image
                scaleWidth = Math.min((float) reqWidth / (float) imgWidth, 1.0f);
                scaleHeight = scaleWidth;
            } else {
                // portrait image
                scaleHeight = Math.min((float) reqHeight / (float) imgHeight, 1.0f);
                scaleWidth = scaleHeight;
            }
        }

        Matrix matrix = new Matrix();

        // Scale is applied before rotation; because the scale is uniform, the order does not
        // change the final size.
        matrix.postScale(scaleWidth, scaleHeight);
        matrix.postRotate(rotation);

        // Filtering is on so that downscaled pixels are interpolated rather than dropped.
        return Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(), matrix, true);
    }

    /**
     * Returns a power of two, at least 1, that is doubled only while both halved displayed sides
     * divided by it stay at or above the request, and 1 for a non-positive request. The local
     * width holds the displayed height (outHeight unless the rotation is 90 or 270) and is matched
     * against reqHeight, while height holds the displayed width. Example: 4000x3000 unrotated with
     * a 1000x1000 request gives halves 1500 and 2000. Both are at least 1000, so the loop doubles
     * to 2, then stops because 1500/2 = 750, so the decode is 2000x1500.
     */
    public static int calculateInSampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight, int rotation) {
        // Raw height and width of image
        final int width = (rotation == 90 || rotation == 270 ? outWidth : outHeight);
        final int height = (rotation == 90 || rotation == 270 ? outHeight : outWidth);

        int inSampleSize = 1;

        if (reqWidth > 0 && reqHeight > 0) {
            //resized to minimum sample greater than required
            if (width > reqHeight || height > reqWidth) {

                final int halfWidth = width / 2;
                final int halfHeight = height / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfWidth / inSampleSize) >= reqHeight
                        && (halfHeight / inSampleSize) >= reqWidth) {
                    inSampleSize *= 2;
                }
            }
        }
        return inSampleSize;
    }

    /**
     * Writes JPEG at image_quality; as with the PNG variant, failures are swallowed.
     */
    public static void saveBitmap(Bitmap bitmap, String filename, int image_quality) {
        try {
            File file = new File(filename);
            FileOutputStream ostream = new FileOutputStream(file);
            // compression percent 0-100
            bitmap.compress(Bitmap.CompressFormat.JPEG, image_quality, ostream);
            ostream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Uses the same collision scheme as the one-argument version, but format 0 picks .jpg and any
     * other value picks .png. Only the chosen extension is probed, so an existing name.jpg does
     * not block name.png.
     */
    public static String getOutputName(String destination, int image_format) {
        File dest_file = FileUtils.getPicturesDir(destination);
        String dest = dest_file.getPath() + File.separator + FileUtils.generateFileName();
        String dest_path_jpg = dest + ".jpg";
        String dest_path_png = dest + ".png";
        String dest_path = dest_path_jpg;

        if (image_format != 0) {
            dest_path = dest_path_png;
        }

        File pano = new File(dest_path);
        for (int i = 3; pano.exists(); i++) {
            dest_path_jpg = dest + "_" + i + ".jpg";
            dest_path_png = dest + "_" + i + ".png";
            dest_path = dest_path_jpg;

            if (image_format != 0) {
                dest_path = dest_path_png;
            }
            pano = new File(dest_path);
        }
        return dest_path;
    }

    /**
     * Defaults to ARGB_8888.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {
        return decodeSampledBitmap(path, reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Targets a pixel count instead of a box. The scale is the square root of area divided by the
     * image's area, capped at 1, and is applied to the longer side, which then serves as both
     * bounds. A 4000x3000 image (12,000,000 pixels) with area 3,000,000 gets scale 0.5 and max_dim
     * 2000, so the result is 2000x1500, exactly 3,000,000 pixels.
     */
    public static Bitmap decodeSampledBitmap(String path, double area, Bitmap.Config config) {
        int intial_width = get_bitmap_width(path);
        int initial_height = get_bitmap_height(path);
        double input_area = intial_width*initial_height;
        double scale = (double)Math.min(Math.sqrt(area/input_area), 1.0);
        int max_dim = (int)(Math.max(intial_width, initial_height)*scale);
        return decodeSampledBitmap(path, max_dim, max_dim, config);
    }
}
