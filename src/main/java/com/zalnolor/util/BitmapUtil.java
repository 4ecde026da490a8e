package com.zalnolor.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalnolor.callcallTeacher.activity.CallCallApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Decodes large pictures with less memory: a sample size, RGB_565 pixels and (before Android 5)
 * purgeable, input-shareable pixel memory.
 */
public final class BitmapUtil {

    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 20 * 1000;

    private BitmapUtil() {
    }

    /**
     * Decodes the drawable resId of the application at 1/sampleSize of its width and height,
     * without density scaling. Throws OutOfMemoryError as BitmapFactory does.
     */
    public static Bitmap getImgWithResAfterCompress(int resId, int sampleSize, boolean purgeable,
                                                    boolean inputShareable) {
        Resources res = CallCallApp.getInstance().getResources();
        BitmapFactory.Options options = getOptions(sampleSize, purgeable, inputShareable);
        InputStream in = res.openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Downloads the picture at url (blocking: call it off the UI thread) and decodes it at
     * 1/sampleSize of its width and height. Returns null when the data isn't a picture.
     */
    public static Bitmap getImgWithUrlAfterCompress(String url, int sampleSize, boolean purgeable,
                                                    boolean inputShareable) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setDoInput(true);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = conn.getInputStream();
            try {
                return BitmapFactory.decodeStream(in, null, getOptions(sampleSize, purgeable, inputShareable));
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    @SuppressWarnings("deprecation")
    private static BitmapFactory.Options getOptions(int sampleSize, boolean purgeable, boolean inputShareable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize < 1 ? 1 : sampleSize;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = purgeable;
        options.inInputShareable = inputShareable;
        return options;
    }
}
