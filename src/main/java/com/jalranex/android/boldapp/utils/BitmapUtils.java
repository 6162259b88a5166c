/*
 * Turns views and bitmaps into Base64 PNG text and decodes images from a content uri at a reduced
 * size. getBase64StringFromView renders the view into a bitmap and hands it to
 * getBase64StringFromBitmap. decodeSampledBitmapFromUri opens the uri twice: first to read only
 * the bounds, then to decode with a sample size from calculateInSampleSize.
 */
package com.jalranex.android.boldapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * Draws the view on a white background and returns it as a Base64 PNG.
     */
    public static String getBase64StringFromView(View view) {
        // The size is at least 1 because Bitmap.createBitmap throws for a zero size, which a view
        // that isn't laid out yet reports. Such a view gives a 1x1 white image.
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap is transparent, so the white fill shows wherever the view draws
        // nothing.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return getBase64StringFromBitmap(bitmap);
    }

    /**
     * The bitmap as a Base64 PNG; no bitmap gives an empty string.
     */
    public static String getBase64StringFromBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes the image behind the uri, sampled down by a power of two so that it stays at least
     * reqWidth x reqHeight. Returns null when the image can't be read.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream boundsStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(boundsStream, null, options);
            if (boundsStream != null) {
                boundsStream.close();
            }

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // A second stream is needed because the bounds pass has already read the first one.
            InputStream imageStream = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            if (imageStream != null) {
                imageStream.close();
            }
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Example: a 4000x3000 image with 1000x1000 requested has halves of 2000x1500. At
            // sample 1 both halves still reach 1000, so the sample doubles to 2. Then 1500/2 is
            // 750, below 1000, so 2 is returned and the image decodes at 2000x1500.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
