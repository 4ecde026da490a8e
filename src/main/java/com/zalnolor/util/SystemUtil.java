/*
 * Static helpers for screen width, temp paths under the app cache, image Uri to file path lookup,
 * random number strings and empty-string checks. getImageAbsolutePath chooses a path by Uri scheme
 * and document authority, and for content Uris it ends in getDataColumn, which reads the
 * MediaStore DATA column. The only shared state is one Random.
 */
package com.zalnolor.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Random;

public final class SystemUtil {

    private static final String TAG = "SystemUtil";
    /**
     * One Random serves every genRandom call; java.util.Random may be used from several threads at
     * once.
     */
    private static final Random sRandom = new Random();

    private SystemUtil() {
    }

    public static class ScreenInfo {
        public int screenWidth;   // px
    }

    public static ScreenInfo getScreenInfo(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        ScreenInfo info = new ScreenInfo();
        // Only the width is filled in, in raw pixels from the display metrics.
        info.screenWidth = dm.widthPixels;
        return info;
    }

    /**
     * The app's external cache folder (the internal cache when no external storage is mounted)
     * followed by dir, e.g. getTempPath(ctx, "/callcall") -> ".../cache/callcall". The folder is
     * created; when dir ends in a file name ("/callcall/123.amr") only its parent folder is.
     */
    public static String getTempPath(Context context, String dir) {
        File base = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = context.getExternalCacheDir();
        }
        if (base == null) {
            base = context.getCacheDir();
        }
        // dir is appended as given, with no separator added, so it needs its own leading "/"; a
        // null dir yields the base cache folder itself.
        String path = base.getPath() + (dir == null ? "" : dir);

        File target = new File(path);
        String lastName = target.getName();
        // A last name with a dot after its first character counts as a file name, so only its
        // parent is created: "/callcall/123.amr" creates ".../callcall". A trailing "/" or a
        // leading dot as in ".cache" keeps the whole path as the folder.
        File folder = (dir != null && !dir.endsWith("/") && lastName.indexOf('.') > 0)
                ? target.getParentFile() : target;
        // A folder that can't be created is only logged; the path is returned anyway.
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            NLog.e(TAG, "getTempPath: cannot create " + folder.getPath());
        }
        return path;
    }

    /**
     * File path of an image Uri: file:// Uris directly, content:// Uris (MediaStore, or the
     * KitKat media/external-storage document providers) through the MediaStore DATA column. null if it can't be found.
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme is treated as a plain file path.
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(scheme)) {
            return null;
        }

        // Document Uris are recognised only from KitKat on; any other content Uri falls through to
        // querying the Uri itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // A document id such as "primary:DCIM/a.jpg" becomes the external storage folder +
                // "/DCIM/a.jpg"; ids on any other volume give null.
                String[] split = docId.split(":");
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                return null;
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // An id such as "image:42" selects the Images table and the row whose _id is 42.
                String[] split = docId.split(":");
                if (split.length < 2) {
                    return null;
                }
                Uri contentUri;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?",
                        new String[] { split[1] });
            }
        }
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex returns -1 when the provider has no DATA column, so that case
                // also gives null.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Any provider error is logged and turned into null; the cursor is still closed in
            // finally.
            NLog.e(TAG, "getDataColumn failed for " + uri + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * A random number in [0, bound) as a string, e.g. a message id.
     */
    public static String genRandom(int bound) {
        // A bound of zero or less gives "0" instead of the exception nextInt would throw;
        // genRandom(1000) gives "0" to "999".
        int n = bound > 0 ? sRandom.nextInt(bound) : 0;
        return Integer.toString(n);
    }

    public static boolean isEmptyString(String str) {
        return str == null || str.length() == 0;
    }
}
