package com.zalnolor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Scales photos down before they are uploaded: the longer side is at most MAX_SIDE pixels and the
 * JPEG is re-encoded at a lower quality until it is at most MAX_BYTES (or MIN_QUALITY is reached).
 */
public final class ImageCompress {

    private static final String TAG = "ImageCompress";
    private static final int MAX_SIDE = 1280;
    private static final int MAX_BYTES = 200 * 1024;
    private static final int START_QUALITY = 90;
    private static final int MIN_QUALITY = 40;

    private ImageCompress() {
    }

    /**
     * Rotation in degrees (0, 90, 180, 270) recorded in the EXIF data of a JPEG file; 0 when
     * there is none or the file can't be read.
     */
    public static int getBitmapDegree(String path) {
        if (path == null || path.length() == 0) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            NLog.e(TAG, "getBitmapDegree: " + e.getMessage());
            return 0;
        }
    }

    /**
     * The bitmap turned clockwise by degree. The same bitmap comes back when there is nothing to
     * turn (or no memory to do it); otherwise the source bitmap is recycled.
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        if (bm == null || degree % 360 == 0) {
            return bm;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        try {
            Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            if (rotated != null && rotated != bm) {
                bm.recycle();
                return rotated;
            }
        } catch (OutOfMemoryError e) {
            NLog.e(TAG, "rotateBitmapByDegree: out of memory");
        }
        return bm;
    }

    /**
     * Writes a scaled-down JPEG copy of bitmap to the temp folder dir as "name.ext" and returns
     * the file. The bitmap itself is left untouched. Throws (unchecked) when the bitmap is null or
     * the file can't be written.
     */
    public static File scal(Bitmap bitmap, Context context, String dir, String name, String ext) {
        if (bitmap == null) {
            throw new IllegalArgumentException("scal: bitmap is null");
        }
        Bitmap scaled = scaleToMaxSide(bitmap, MAX_SIDE);
        try {
            File outFile = newOutputFile(context, dir, name, ext);
            writeJpeg(scaled, outFile);
            return outFile;
        } catch (IOException e) {
            throw new IllegalStateException("scal: cannot write image, " + e.getMessage(), e);
        } finally {
            if (scaled != bitmap) {
                scaled.recycle();
            }
        }
    }

    /**
     * Same as scal(Bitmap, ...) for the image file at path, turned upright by its EXIF rotation.
     * Returns null when the image can't be read or written.
     */
    public static File scal(String path, Context context, String dir, String name, String ext) {
        if (path == null || path.length() == 0) {
            return null;
        }
        try {
            Bitmap bitmap = decodeSampled(new File(path), null, null);
            if (bitmap == null) {
                NLog.e(TAG, "scal: cannot decode " + path);
                return null;
            }
            bitmap = rotateBitmapByDegree(bitmap, getBitmapDegree(path));
            File outFile = scal(bitmap, context, dir, name, ext);
            bitmap.recycle();
            return outFile;
        } catch (Exception e) {
            NLog.e(TAG, "scal(path) failed: " + e.getMessage());
        } catch (OutOfMemoryError e) {
            NLog.e(TAG, "scal(path): out of memory");
        }
        return null;
    }

    /**
     * Same as scal(String, ...) for a file:// or content:// image Uri. Returns null on failure.
     */
    public static File scal(Uri uri, Context context, String dir, String name, String ext) {
        if (uri == null) {
            return null;
        }
        String path = SystemUtil.getImageAbsolutePath(context, uri);
        if (path != null && new File(path).canRead()) {
            return scal(path, context, dir, name, ext);
        }
        // No readable file behind the Uri: decode through the content resolver instead.
        try {
            Bitmap bitmap = decodeSampled(null, context, uri);
            if (bitmap == null) {
                NLog.e(TAG, "scal: cannot decode " + uri);
                return null;
            }
            File outFile = scal(bitmap, context, dir, name, ext);
            bitmap.recycle();
            return outFile;
        } catch (Exception e) {
            NLog.e(TAG, "scal(uri) failed: " + e.getMessage());
        } catch (OutOfMemoryError e) {
            NLog.e(TAG, "scal(uri): out of memory");
        }
        return null;
    }

    // Decodes either file or (context, uri) with a power-of-two sample size that keeps the
    // longer side at least MAX_SIDE (when the image is that large).
    private static Bitmap decodeSampled(File file, Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = open(file, context, uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        while (longer / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        in = open(file, context, uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private static InputStream open(File file, Context context, Uri uri) throws IOException {
        if (file != null) {
            return new FileInputStream(file);
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }

    private static Bitmap scaleToMaxSide(Bitmap bitmap, int maxSide) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer <= maxSide) {
            return bitmap;
        }
        float ratio = (float) maxSide / longer;
        int w = Math.max(1, Math.round(width * ratio));
        int h = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    private static File newOutputFile(Context context, String dir, String name, String ext) throws IOException {
        File folder = new File(SystemUtil.getTempPath(context, dir));
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder.getPath());
        }
        return new File(folder, name + "." + ext);
    }

    private static void writeJpeg(Bitmap bitmap, File outFile) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int quality = START_QUALITY;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        while (bos.size() > MAX_BYTES && quality > MIN_QUALITY) {
            quality -= 10;
            bos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        }
        FileOutputStream fos = new FileOutputStream(outFile);
        try {
            bos.writeTo(fos);
            fos.flush();
        } finally {
            fos.close();
        }
    }
}
