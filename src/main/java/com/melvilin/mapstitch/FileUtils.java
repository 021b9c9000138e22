/*
 * Static helpers that keep the app's files in named folders under baseDir. initStorage must run
 * before any folder is used, since getAppDir resolves and creates each folder from baseDir. Around
 * that sit helpers that clear a folder, copy streams and files, and copy the bundled model asset
 * to the place getModelPath reports. The rest split paths into names and extensions, build
 * timestamped file names, resolve gallery content URIs to file paths, and turn files into
 * shareable URIs.
 */
package com.melvilin.mapstitch;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

/**
    ---------------------------------------------------------
 Functions for central app file management.

 getUriForFile uses Android file provider
 -----------------------------------------------------------
 */

public abstract class FileUtils {

    /**
     * Root for every getAppDir folder. It stays null until initStorage runs, so that call must
     * come first.
     */
    public static File baseDir;

    /**
     * Clear an application folder, deleting all content
     */
    public static void clearDirectory(String folderName) {
        // getAppDir creates the folder when it is missing, so a new empty folder still passes the
        // isDirectory check.
        File appFolder = getAppDir(folderName);
        if (appFolder.isDirectory()) {
            String[] children = appFolder.list();
            if (children == null) {
                return;
            }
            for (String child : children) {
                File threadFile = new File(appFolder, child);
                // Only direct children are deleted; File.delete removes a subfolder only when it
                // is already empty.
                threadFile.delete();
            }
        }
    }

    /**
     * With strict false, every entry in the folder is deleted and keep is ignored. With strict
     * true, a file survives only when its full path, as getPath builds it from the folder, equals
     * a keep entry. A null keep then deletes everything.
     */
    public static void deleteExcept(String folderName, String[] keep, boolean strict) {
        File toClean = getAppDir(folderName);
        HashSet retain = new HashSet();
        if (keep != null) {
            if (strict) {
                Collections.addAll(retain, keep);
            }
        }
        if (!toClean.isDirectory()) { return; }

        for (File f : toClean.listFiles()) {
            boolean delete = false;
            if (!strict) {
                delete = true;
            }
            else {
                String path = f.getPath();
                if (!retain.contains(path)) { // not in keep list, so delete it
                    delete = true;
                }
            }
            if (delete) {
                f.delete();
            }
        }
    }

    public static void copyFile(File source, File dest) throws IOException {
        // Opening the output would truncate a file copied onto itself before it is read, so equal
        // paths return at once.
        if (source.equals(dest)) { return; }
        // Try-with-resources closes the input, and copyStream closes the output.
        try (InputStream is = new FileInputStream(source)) {
            FileOutputStream os = new FileOutputStream(dest);
            copyStream(is, os);
        }
    }

    /**
         * Copies a stream to its end; a read or write error is thrown to the caller
         * @param is inputstream
         * @param os outputstream
         */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        int fileSize;
        byte[] buffer;

        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            // available() only sizes the buffer, and the loop reads until -1 whatever it reported.
            // Example: available 0 gives an 8192-byte buffer, and a 1 MB stream then takes about
            // 128 reads.
            fileSize = is.available();
            in = new BufferedInputStream(is);
            out = new BufferedOutputStream(os);
            // ready a buffer; available() may report 0 or less than the whole stream
            buffer = new byte[Math.max(fileSize, 8192)];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.flush();
        }
        finally {
            // Closing the buffered wrapper also closes os, while is stays open for the caller.
            // Errors from this close are swallowed, so a read or write error from the try still
            // reaches the caller.
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                }
                catch (Exception ex) {
                }
            }
        }
    }

    public static File childFile(File parent, String name) {
        // Returns null for a parent that is missing or is not a folder; copyModelFromAssets
        // catches the NullPointerException that follows.
        if (!parent.isDirectory()) {
            return null;
        }
        return new File(parent.getPath() + File.separator + name);
    }

    public static boolean copyModelFromAssets(Context c) {
        AssetManager am = c.getAssets();
        // The asset name and the destination built here match getModelPath, which is how readers
        // find the copied model.
        try (InputStream inputStream = am.open("VISION_ML" + File.separator + "projection_head_v7.mod")) {
            File modelDir = getAppDir("VISION_ML");
            modelDir.mkdir();
            File modelFile = childFile(modelDir, "projection_head_v7.mod");
            OutputStream outputStream = new FileOutputStream(modelFile);
            copyStream(inputStream, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException|NullPointerException ex) {
            // A missing asset, a failed write or a null model file all report false instead of
            // throwing.
            return false;
        }
        return true;
    }


    /**
     * Get the default Pictures directory
     */
    public static File getPicturesDir(String subFolder) {
        File myDir;
        // From API 30 the pictures go under the app's own folder; earlier versions use the shared
        // public Pictures folder.
        if (Build.VERSION.SDK_INT >= 30){ // Build.VERSION_CODES.R
            myDir = getAppDir(subFolder);
        }
        else {
            myDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), subFolder);
        }
        myDir.mkdirs();
        return myDir;
    }

    public static String getExtension(String path) {
        if ( path != null ) {
            // The result keeps the dot: "dir/photo.jpg" gives ".jpg". A name without a dot gives "".
            int dot = path.lastIndexOf(".");
            return dot > path.lastIndexOf(File.separator) ? path.substring(dot) : "";
        }
        return null;
    }

    /**
     * lastModified gives 0 for a missing file, which formats as the start of the epoch in the
     * local time zone.
     */
    public static String getModifiedDate(String path, Context c) {
        File file = new File(path);
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss dd/MM/yyyy");
        long modified = file.lastModified();
        return sdf.format(modified);
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    public static String getBaseName(String path) {
        if ( path != null ) {
            // Strips the folder and only the last extension: "/a/b/img.01.jpg" gives "img.01". A
            // name without a dot, such as "/a.b/img", is kept whole.
            int start = path.lastIndexOf(File.separator) + 1;
            int dot = path.lastIndexOf(".");
            return path.substring(start, dot >= start ? dot : path.length());
        }
        return null;
    }

    /**
     * PANO_ followed by the local date and time to the second, so two calls within the same second
     * return the same name.
     */
    public static String generateFileName() {
        String fileName = "PANO_";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Calendar cal = Calendar.getInstance();
        fileName += sdf.format(cal.getTime());
        return fileName;
    }

    // create if needed, and return:
    public static File getAppDir(String subDirName) {
        // mkdirs also creates missing parents. Its result is ignored, so callers get the File even
        // when creation failed.
        File dir = new File(baseDir, subDirName);
        dir.mkdirs();
        return dir;
    }

    // get full path from URI
    public static String getPathFromUri(Context c, Uri uri) {
        String ret = null;

        // Media document ids look like "image:42", where the part after the colon is the
        // MediaStore _ID used in the query below.
        if ( isMediaDocument( uri ))
        {
            String wholeID = DocumentsContract.getDocumentId( uri );
            // Split at colon, use second item in the array
            if (wholeID.length() < 2) return null;
            String id = wholeID.split(":")[1];

            String[] column = { MediaStore.Images.Media.DATA };

            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";

            String dt;
            try {
                // A null cursor from the resolver throws NullPointerException at getColumnIndex,
                // which the catch turns into a null result.
                Cursor cursor = c.getContentResolver().
                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                column, sel, new String[]{id}, null);

                int columnIndex = cursor.getColumnIndex(column[0]);

                if (cursor.moveToFirst()) {
                    if (columnIndex >= 0) {
                        dt = cursor.getString( columnIndex );
                        ret = dt;
                    }
                }
                cursor.close();
            }
            catch (IllegalStateException | NullPointerException ex) {
                return null;
            }
        }
        else if (isGooglePhotosUri(uri)) {
            // Google Photos URIs are queried directly, and the DATA column is read from the first
            // row when it exists.
            try {
                Cursor cursor = c.getContentResolver()
                        .query(uri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (columnIndex >= 0) {
                        ret = cursor.getString(columnIndex);
                    }
                }
                cursor.close();
            }
            catch (IllegalStateException | NullPointerException ex) {
                return null;
            }
        }

        // URIs from any other authority fall through and return null.
        return ret;
    }
    public static Uri getUriForFile ( Context c, File f ) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            // after Android 7.0 ...
            return FileProvider.getUriForFile(c, "com.melvilin.mapstitch.fileprovider", f);
        }
        else {
            // before Android 7 ...
            return Uri.fromFile(f);
        }
    }

    public static String getModelPath() {
        File modelDir = getAppDir("VISION_ML");
        return modelDir.toString() + File.separator + "projection_head_v7.mod";
    }

    //    Initialise the baseDir to the app sandbox
    public static void initStorage(Context context) {
        // The app's external files folder, used as the parent of every app folder.
        baseDir = context.getExternalFilesDir(null);
    }

    static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
    }

    static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

}
