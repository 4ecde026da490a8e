package com.zalnolor.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public final class PhotoUtil {

    private PhotoUtil() {
    }

    /**
     * Creates the empty file "name.ext" in the temp folder dir (see SystemUtil.getTempPath) and
     * returns its file:// Uri, e.g. as the camera's EXTRA_OUTPUT or a crop destination.
     */
    public static Uri createImageFile(Context context, String dir, String name, String ext) {
        File folder = new File(SystemUtil.getTempPath(context, dir));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File image = new File(folder, name + "." + ext);
        try {
            if (!image.exists()) {
                image.createNewFile();
            }
        } catch (IOException e) {
            NLog.e("PhotoUtil", "createImageFile failed: " + image.getPath() + ", " + e.getMessage());
        }
        return Uri.fromFile(image);
    }
}
