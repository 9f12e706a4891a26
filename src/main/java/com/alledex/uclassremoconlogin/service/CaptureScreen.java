/*
 * Declares static native entry points whose names cover screen capture, bitmap tiling, comparison,
 * resizing and JPEG compression; the class holds no state and no Java logic. Each call fails with
 * UnsatisfiedLinkError unless a native library implementing these exact signatures has been loaded
 * into the process first.
 */
package com.alledex.uclassremoconlogin.service;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class CaptureScreen {

    public static native void nativeCaptureScreen(
            int captureType,
            int reserved,
            Bitmap bitmap,
            int reserved_for_future_use);

    public static native void nativeMakeBitmapFromCapturedImage(
            int x,
            int y,
            Bitmap bmp,
            int virtualWidth,
            ByteBuffer raw_data,
            int pixelStride,
            int rowPadding,
            int cursurPostion);

    /**
     * Returns a Bitmap produced on the native side instead of filling in a Bitmap passed by the
     * caller.
     */
    public static native Bitmap nativeBitmapCreate(int width, int height, Bitmap bmpSrc);

    /**
     * The int[] tileLoc is passed by reference, so any elements the native side writes are visible
     * to the caller after the call returns.
     */
    public static native int nativeCompareBitmap(
            Bitmap bmpScreen, int screenWidth, int screenHeight,
            int tileSize, int compareMode, int[] tileLoc, Bitmap bmpTile);

    public static native void nativeBitmapPartCopy(
            int srcX, int srcY, Bitmap srcBmp,
            int dstX, int dstY, int tileSize, int tileFlag, Bitmap dstBmp);

    public static native void nativeMakeTileBitmap(
            Bitmap bmpScreen, Bitmap bmpTile,
            int screenWidth, int screenHeight, int tileSize, int[] tileLoc, int tileFlag);

    public static native void nativeBitmapResized(int srcWidth, int srcHeight, Bitmap bmpSrc,
                                                  int dstWidth, int dstHeight, Bitmap bmpDst);

    /**
     * The compress methods report their outcome only through the boolean return; these signatures
     * hand no compressed data back to Java.
     */
    public static native boolean nativeCompressBitmapAsJpeg(Bitmap bmpCompress, int compressQuality);

    public static native boolean nativeCompressBitmapAsScaledJpeg(
            Bitmap bmpCompress, int reSizedWidth, int reStizedHeight, int compressQuality);

    public static native void nativeMakeTileBitmapEx(
            Bitmap bmpTile, int screenWidth, int screenHeight, int tileSize, int[] tileLoc, int tileFlag);

    public static native boolean nativeCompressTileBitmapAsJpeg(int tileIndex, int tileFlag, int compressQuality);

    public static native boolean nativeDecodeJpegFileToScaledBitmap(
            Bitmap bmpResized, String jpegFilePath);

}
