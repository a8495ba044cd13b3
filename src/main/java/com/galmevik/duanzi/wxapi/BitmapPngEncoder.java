/*
 * Encodes a Bitmap as PNG at quality 100 and returns the bytes, optionally recycling the source;
 * WXEntryActivity uses it for share thumbnails.
 */
package com.galmevik.duanzi.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapPngEncoder {

    public static byte[] toPngBytes(Bitmap src, boolean recycleIfNeed){
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling comes only after compress has written every pixel, so a caller passing true
        // must not touch src afterwards.
        if (recycleIfNeed) {
            src.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
