/*
 * Draws a bitmap onto a Canvas in tiles of at most 400 x 400 pixels, copying each region into a
 * temporary bitmap through the native part copy before drawing it at the same coordinates. It also
 * maps rotation angles to degrees and resizes a bitmap either natively or by a canvas draw.
 * DeviceUtil.useNativeRendering, read once at construction, decides which path is used.
 */
package com.alledex.uclassremoconlogin.service;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.alledex.common.DeviceUtil;

public class TiledBitmapDrawer {
    private static final String TAG = "TiledBitmapDrawer";
    private boolean nativeMode = false;

    public TiledBitmapDrawer() {
        nativeMode = DeviceUtil.useNativeRendering();
    }

    /**
     * A 1000 x 500 bitmap is drawn as rows 0-400 and 400-500, each split at x = 400, 800 and 1000,
     * giving six tiles at their own coordinates.
     */
    public void drawTiled(Canvas canvas, Rect dest, Bitmap bitmap, Paint paint) {
        Bitmap part = null;
        final int MAX_SIZE = 400;
        final int fullWidth = bitmap.getWidth();
        final int fullHeight = bitmap.getHeight();
        Rect partDest = new Rect();
        int xPartSize = bitmap.getWidth();
        int yPartSize = bitmap.getHeight();
        // right edge of the first column, used as the first x limit of every following row
        int xStride = MAX_SIZE;

        // yRemain and xRemain hold the bottom and right edge of the current tile
        int y = 0;
        int yRemain = MAX_SIZE;
        while (y < fullHeight) {
            if (yRemain > fullHeight) {
                yRemain = (y == 0) ? fullHeight : (fullHeight - yRemain);
            }
            int bottom = yRemain;

            int x = 0;
            int xRemain = xStride;
            while (x < fullWidth) {
                if (xRemain > fullWidth) {
                    xRemain = (x == 0) ? fullWidth : (fullWidth - xRemain);
                }
                int right = xRemain;

                if (x == 0)
                    xStride = right;

                partDest.set(x, y, right, bottom);

                // Each tile is created from the source region, then filled by nativeBitmapPartCopy
                // from the same x, y and size, and recycled right after drawing.
                part = Bitmap.createBitmap(bitmap, x, y, partDest.width(), partDest.height());


                Rect src = new Rect(0, 0, partDest.width(), partDest.height());
                CaptureScreen.nativeBitmapPartCopy(xPartSize, yPartSize, bitmap, x, y, partDest.width(), partDest.height(), part);
                canvas.drawBitmap(part, src, partDest, paint);
                part.recycle();
                // The next tile's right edge is 400 further, clipped to the width, so the last
                // column may be narrower.
                xRemain = right + MAX_SIZE;
                if (xRemain > fullWidth)
                    xRemain = fullWidth;
                x = right;
            }
            yRemain = bottom + MAX_SIZE;
            if (yRemain > fullHeight)
                yRemain = fullHeight;
            y = bottom;
        }
    }

    /**
     * Native rendering needs no rotation; otherwise 0, 1, 2 and 3 map to 270, 0, 90 and 180
     * degrees, and any other value falls back to 270.
     */
    public int rotationFor(int angle) {
        if (nativeMode)
            return 0;

        switch (angle) {
            case 0:
                return 270;
            case 1:
                return 0;
            case 2:
                return 90;
            case 3:
                return 180;
        }
        return 270;
    }

    /**
     * Native mode passes both bitmaps and their sizes to nativeBitmapResized and draws nothing on
     * the canvas; otherwise the bitmapOldSize area of bitmap is drawn into dest.
     */
    public void drawResized(Canvas canvas, Rect bitmapOldSize, Rect dest, Paint paint, Bitmap bitmap, Bitmap mirror) {
        if (nativeMode) {
            CaptureScreen.nativeBitmapResized(bitmap.getWidth(), bitmap.getHeight(), bitmap, mirror.getWidth(), mirror.getHeight(), mirror);
        } else {
            canvas.drawBitmap(bitmap, bitmapOldSize, dest, paint);
        }
    }
}
