package com.melvilin.mapstitch;

import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** The image and file rules that the stitch, the pickers and the gallery rest on. */
@RunWith(RobolectricTestRunner.class)
public class BitmapAndFileRulesTest {

    @Before
    public void initStorage() {
        FileUtils.initStorage(RuntimeEnvironment.getApplication());
    }

    private static File jpeg(String folder, String name) {
        File file = new File(FileUtils.getAppDir(folder), name);
        BitmapHelper.saveBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), file.getPath(), 90);
        return file;
    }

    @Test
    public void sampleSizeIsThePowerOfTwoThatKeepsTheRotatedSidesAboveTheRequest() {
        assertEquals(2, BitmapHelper.calculateInSampleSize(4000, 3000, 1000, 1000, 0));
        assertEquals(4, BitmapHelper.calculateInSampleSize(4000, 1000, 1000, 250, 0));
        assertEquals(1, BitmapHelper.calculateInSampleSize(4000, 1000, 1000, 250, 90));
        assertEquals(1, BitmapHelper.calculateInSampleSize(4000, 3000, 0, 1000, 0));
    }

    @Test
    public void scaleFitsTheLongerDisplayedSideAndRotates() {
        Bitmap rotated = BitmapHelper.scale_bitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 100, 100, 90);
        assertEquals(75, rotated.getWidth());
        assertEquals(100, rotated.getHeight());
        Bitmap kept = BitmapHelper.scale_bitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 100, 100, 0);
        assertEquals(40, kept.getWidth());
    }

    @Test
    public void orientationComesFromTheExifTag() throws Exception {
        File photo = jpeg("photos", "turned.jpg");
        assertEquals(0, BitmapHelper.getOrientation(photo.getPath()));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertEquals(90, BitmapHelper.getOrientation(photo.getPath()));
        assertEquals(0, BitmapHelper.getOrientation(null));
    }

    @Test
    public void outputNamesCountOnFromThreeWhileTheNameIsTaken() throws Exception {
        String base;
        String name;
        do {
            base = FileUtils.generateFileName();
            jpeg("album", base + ".jpg");
            jpeg("album", base + "_3.jpg");
            name = BitmapHelper.getOutputName("album");
        } while (!base.equals(FileUtils.generateFileName()));
        assertEquals(base + "_4.jpg", new File(name).getName());
    }

    @Test
    public void deleteExceptKeepsTheListedPathsOnlyWhenStrict() {
        File keep = jpeg("temp_img", "keep.jpg");
        jpeg("temp_img", "drop.jpg");
        FileUtils.deleteExcept("temp_img", new String[]{keep.getPath()}, true);
        assertArrayEquals(new String[]{"keep.jpg"}, FileUtils.getAppDir("temp_img").list());
        FileUtils.deleteExcept("temp_img", new String[]{keep.getPath()}, false);
        assertEquals(0, FileUtils.getAppDir("temp_img").list().length);
    }

    @Test
    public void namesAndCopies() throws Exception {
        assertEquals("img.01", FileUtils.getBaseName("/a/b/img.01.jpg"));
        assertEquals(".jpg", FileUtils.getExtension("/a/b/img.01.jpg"));
        assertEquals("img", FileUtils.getBaseName("/a.b/img"));
        assertEquals("", FileUtils.getExtension("/a.b/img"));
        File photo = jpeg("photos", "self.jpg");
        byte[] before = Files.readAllBytes(photo.toPath());
        FileUtils.copyFile(photo, new File(photo.getPath()));
        assertArrayEquals(before, Files.readAllBytes(photo.toPath()));

        File empty = new File(FileUtils.getAppDir("photos"), "empty.jpg");
        empty.createNewFile();
        File copy = new File(FileUtils.getAppDir("photos"), "copy.jpg");
        FutureTask<Void> emptyCopy = new FutureTask<>(() -> {
            FileUtils.copyFile(empty, copy);
            return null;
        });
        Thread worker = new Thread(emptyCopy);
        worker.setDaemon(true);
        worker.start();
        emptyCopy.get(10, TimeUnit.SECONDS);
        assertEquals(0, copy.length());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        FileUtils.copyStream(new SequenceInputStream(new ByteArrayInputStream("one,".getBytes()),
                new ByteArrayInputStream("two,three".getBytes())), joined);
        assertEquals("one,two,three", joined.toString());
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        };
        assertThrows(IOException.class, () -> FileUtils.copyStream(failing, new ByteArrayOutputStream()));
    }

    @Test
    public void bucketsGroupRowsInCursorOrderAndPathsComeNewestFirst() {
        MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA});
        rows.addRow(new Object[]{1, "A", "Camera", "/c/1.jpg"});
        rows.addRow(new Object[]{2, "A", "Camera", "/c/2.jpg"});
        rows.addRow(new Object[]{3, "B", "Holiday", "/h/3.jpg"});
        SelectableImageAdapter adapter = new ImagePickerFragment().new ThumbnailAdapter(new SparseBooleanArray());
        SelectableImageAdapter.loadBuckets(rows, adapter);
        assertEquals(Arrays.asList("A", "B"), adapter.bucketKeys);
        assertEquals(Arrays.asList("Camera", "Holiday"), adapter.bucketNames);
        assertEquals(Arrays.asList("/c/1.jpg", "/h/3.jpg"), adapter.imagePaths);
        Map<Object, Object> counts = new HashMap<>();
        counts.put("A", 2);
        counts.put("B", 1);
        assertEquals(counts, adapter.bucketCounts);

        SelectableImageAdapter.loadImagePaths(rows, adapter);
        assertEquals(Arrays.asList("/h/3.jpg", "/c/2.jpg", "/c/1.jpg"), adapter.imagePaths);
        assertEquals(3, adapter.getItemCount());
        assertEquals(Collections.emptyList(), adapter.bucketKeys);
    }
}
