/*
 * Crops and shrinks an image without showing any layout. onCreate does all the work and then
 * finishes. Any Throwable thrown on the way becomes an error result. crop decodes the source
 * twice: first only its bounds, to choose a power-of-two subsample, then the pixels. It then cuts
 * the centred square or keeps the whole frame, scales the result down to MAX_SIDE, turns it by the
 * source's EXIF angle and writes a JPEG to the output Uri. openInput and openOutput read file Uris
 * by path and all other Uris through the ContentResolver.
 */
package com.zalnolor.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.zalnolor.util.ImageCompress;
import com.zalnolor.util.SystemUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Screen-less crop step started by Crop.start(): reads the source image (intent data), keeps the
 * largest centred square when asked for a 1:1 aspect (the whole image otherwise), turns it upright
 * by its EXIF rotation, scales it to at most MAX_SIDE pixels and writes a JPEG to the EXTRA_OUTPUT
 * Uri. Result: RESULT_OK with EXTRA_OUTPUT, or Crop.RESULT_ERROR with the Throwable.
 */
public class CropImageActivity extends Activity {

    /**
     * Neither side of the written image is larger than this many pixels.
     */
    private static final int MAX_SIDE = 1024;
    private static final int JPEG_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getData();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The square crop is used only when the x aspect is positive and equals the y aspect.
        // asSquare's 1 and 1 give true; with no extras both read 0, which gives false.
        boolean square = intent.getIntExtra(Crop.EXTRA_ASPECT_X, 0) > 0
                && intent.getIntExtra(Crop.EXTRA_ASPECT_X, 0) == intent.getIntExtra(Crop.EXTRA_ASPECT_Y, 0);
        try {
            if (source == null || output == null) {
                throw new IllegalArgumentException("Crop needs a source and an output Uri");
            }
            crop(source, output, square);
            setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        } catch (Throwable e) {
            setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, e));
        }
        // The activity finishes at once whether the crop worked or failed, so the caller's
        // onActivityResult always gets a result.
        finish();
    }

    private void crop(Uri source, Uri output, boolean square) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. That stream
        // is used up, so the source is opened again for the real decode.
        bounds.inJustDecodeBounds = true;
        InputStream in = openInput(source);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        // If the decoder cannot read the data, the sizes stay at or below 0, and the method stops
        // before allocating anything.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image: " + source);
        }

        // A square crop keeps the shorter side, so only that side has to reach MAX_SIDE; otherwise
        // the longer side decides.
        int side = square ? Math.min(bounds.outWidth, bounds.outHeight)
                : Math.max(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        // The sample size doubles only while the decoded side would still be at least MAX_SIDE, so
        // the later step only shrinks. For example, side 4000 gives sample 2 (2000 pixels, then
        // scaled to 1024), and side 1500 gives sample 1.
        while (side / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        in = openInput(source);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + source);
        }

        Bitmap result = bitmap;
        if (square) {
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // The offsets centre the square: a 2000x1500 bitmap gives size 1500, x 250 and y 0.
            int x = (bitmap.getWidth() - size) / 2;
            int y = (bitmap.getHeight() - size) / 2;
            // target is never larger than size, so a small image is cropped but not enlarged.
            int target = Math.min(size, MAX_SIDE);
            Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, size, size);
            if (target < size) {
                Bitmap scaled = Bitmap.createScaledBitmap(cropped, target, target, true);
                // createScaledBitmap can hand back its input, so the crop is recycled only when a
                // new bitmap was made.
                if (scaled != cropped) {
                    cropped.recycle();
                }
                cropped = scaled;
            }
            result = cropped;
        } else {
            int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longer > MAX_SIDE) {
                // The ratio keeps the aspect: 2000x1500 scales by 0.512 to 1024x768. The
                // Math.max(1, …) calls keep a very thin image from rounding a side to 0; for
                // example, 3000x1 becomes 1024x1.
                float ratio = (float) MAX_SIDE / longer;
                result = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                        Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
            }
        }
        // The decoded bitmap is freed only when cropping or scaling produced a separate one,
        // because result may still be that same bitmap.
        if (result != bitmap) {
            bitmap.recycle();
        }
        // The centred square of the turned image is the turned centred square, so turning last is
        // enough.
        result = ImageCompress.rotateBitmapByDegree(result,
                ImageCompress.getBitmapDegree(SystemUtil.getImageAbsolutePath(this, source)));

        // From here on the rotated bitmap is the one to write and free. The finally block closes
        // the stream and recycles it even when compressing fails.
        OutputStream out = openOutput(output);
        try {
            // compress returns false when it cannot encode, and that is turned into an IOException
            // so onCreate reports RESULT_ERROR.
            if (!result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Cannot write " + output);
            }
            out.flush();
        } finally {
            out.close();
            result.recycle();
        }
    }

    private InputStream openInput(Uri uri) throws FileNotFoundException {
        // file Uris are opened straight from their path. Any other scheme goes through the
        // ContentResolver, and a null stream from it becomes a FileNotFoundException that goes
        // down the same error path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        return in;
    }

    private OutputStream openOutput(Uri uri) throws FileNotFoundException {
        // The output follows the same rule as the input: a file path for file Uris, the
        // ContentResolver for the rest, and a null stream is turned into FileNotFoundException.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return new FileOutputStream(uri.getPath());
        }
        OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        return out;
    }
}
