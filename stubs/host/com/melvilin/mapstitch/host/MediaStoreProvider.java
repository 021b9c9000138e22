// Stand-in for the device's media provider (authority "media"), which the host lacks: the images
// table that MediaStore.Images.Media.EXTERNAL_CONTENT_URI names, kept in SQLite, with each row's
// file under the external storage root.
package com.melvilin.mapstitch.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.Media;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "images";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT, _display_name TEXT, relative_path TEXT, bucket_id TEXT,"
                        + " bucket_display_name TEXT, date_added INTEGER, mime_type TEXT,"
                        + " is_pending INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Rows of pending items and of files that are gone are not returned. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        try (Cursor paths = db.query(TABLE, new String[]{"_id", "_data"}, null, null, null, null, null)) {
            while (paths.moveToNext()) {
                if (paths.getString(1) == null || !new File(paths.getString(1)).exists()) {
                    db.delete(TABLE, "_id=?", new String[]{paths.getString(0)});
                }
            }
        }
        String where = "is_pending=0" + (selection == null ? "" : " AND (" + selection + ")");
        Cursor cursor = db.query(TABLE, projection, withId(uri, where), withId(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), Media.EXTERNAL_CONTENT_URI);
        return cursor;
    }

    /** A row named by DISPLAY_NAME and RELATIVE_PATH gets its file, empty, under the external storage root. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri picks no table: every insert lands in the one images table and comes back as an
        // Images item URI. The device's provider keeps images, video, audio and files apart by
        // URI.
        ContentValues row = new ContentValues(values);
        File file;
        if (row.getAsString(Media.DATA) != null) {
            file = new File(row.getAsString(Media.DATA));
        } else {
            file = new File(new File(Environment.getExternalStorageDirectory(),
                    row.getAsString(Media.RELATIVE_PATH)), row.getAsString(Media.DISPLAY_NAME));
            row.put(Media.DATA, file.getAbsolutePath());
        }
        File folder = file.getParentFile();
        folder.mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        row.put(Media.DISPLAY_NAME, file.getName());
        row.put(Media.BUCKET_ID, String.valueOf(folder.getAbsolutePath().toLowerCase().hashCode()));
        row.put(Media.BUCKET_DISPLAY_NAME, folder.getName());
        row.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        if (row.getAsString(Media.MIME_TYPE) == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            row.put(Media.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        }
        long id = helper.getWritableDatabase().insert(TABLE, null, row);
        Uri item = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the row changes: a new DISPLAY_NAME or RELATIVE_PATH leaves the file where it is,
        // while the device's provider moves the file.
        int count = helper.getWritableDatabase().update(TABLE, values, withId(uri, selection), withId(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Deletes the rows and their files. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = withId(uri, selection);
        String[] args = withId(uri, selectionArgs);
        try (Cursor rows = db.query(TABLE, new String[]{"_data"}, where, args, null, null, null)) {
            while (rows.moveToNext()) {
                new File(rows.getString(0)).delete();
            }
        }
        int count = db.delete(TABLE, where, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        if (itemId(uri) == null) return "vnd.android.cursor.dir/image";
        try (Cursor row = helper.getReadableDatabase().query(TABLE, new String[]{"mime_type"},
                withId(uri, (String) null), withId(uri, (String[]) null), null, null, null)) {
            return row.moveToFirst() ? row.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = helper.getReadableDatabase().query(TABLE, new String[]{"_data"},
                withId(uri, (String) null), withId(uri, (String[]) null), null, null, null)) {
            if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** An item URI narrows the selection to its row. */
    private static String withId(Uri uri, String selection) {
        if (itemId(uri) == null) return selection;
        return "_id=?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] withId(Uri uri, String[] selectionArgs) {
        if (itemId(uri) == null) return selectionArgs;
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = itemId(uri);
        if (count > 0) System.arraycopy(selectionArgs, 0, args, 1, count);
        return args;
    }

    private static String itemId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }
}
