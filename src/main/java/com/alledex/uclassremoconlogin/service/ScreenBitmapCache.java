/*
 * Keeps up to 100 bitmaps keyed by file path in most-recently-used order, newest at index 0.
 * request returns the cached bitmap on a hit. On a miss it reuses the oldest entry or allocates a
 * width x height ARGB_8888 bitmap, moves the entry to the front and queues it to a looper thread.
 * That thread decodes the JPEG at the path into the bitmap and passes the entry to
 * ResultListener.onResult. fetch fills an entry from a bitmap already in hand instead of decoding.
 * lock guards the list between caller and decode threads.
 */
package com.alledex.uclassremoconlogin.service;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.Vector;

public class ScreenBitmapCache {
    private static final int MAX_SIZE = 100;
    /**
     * Order doubles as recency: index 0 is the latest use and the last element is reused first.
     */
    private Vector<CacheEntry> entries;
    private DecodeThread decodeThread;
    private Handler handler;
    private ResultListener listener;
    private final int width;
    private final int height;
    private Object lock = new Object();

    public ScreenBitmapCache(int width, int height, ResultListener listener) {
        entries = new Vector<CacheEntry>(MAX_SIZE);
        this.width = width;
        this.height = height;
        this.listener = listener;

        decodeThread = new DecodeThread();
        decodeThread.start();
    }

    private int indexOfBitmap(Bitmap bitmap) {
        int r = 0;
        for (ScreenBitmapCache.CacheEntry entry : entries) {
            if (entry.bitmap == bitmap)
                return r;
            r++;
        }
        return -1;
    }

    /**
     * path itself must not be null, or every comparison throws and is skipped the same way, giving
     * -1.
     */
    private int indexOfPath(String path) {
        int r = 0;
        for (CacheEntry entry : entries) {
            try {
                if (path.compareTo(entry.path) == 0)
                    return r;
            } catch (NullPointerException e) {
                // an entry whose path a failed decode cleared matches no path
            }
            r++;
        }
        return -1;
    }

    public void clear() {
        synchronized (lock) {
            for (CacheEntry entry : entries)
                entry.release();

            entries.clear();
        }
    }

    public void shutdown() {

        if (decodeThread != null) {
            try {
                // Quitting the looper ends DecodeThread.run, and join waits for it, so no decode
                // is still running when clear recycles the bitmaps.
                handler.getLooper().quit();
                decodeThread.join();
            } catch (Exception e) {
            }
            decodeThread = null;
        }
        handler = null;

        clear();
    }

    /**
     * On a miss below capacity the new entry holds a bitmap made from src; at capacity the oldest
     * entry is moved to the front under the new path.
     */
    public Bitmap fetch(int orientation, String path, Bitmap src, View request) {
        int index = -1;
        CacheEntry ret;
        synchronized (lock) {
            if ((index = indexOfPath(path)) >= 0) {
                ret = entries.remove(index);
            } else {
                if (entries.size() >= MAX_SIZE) {
                    ret = entries.remove(entries.size() - 1);
                } else {
                    ret = new CacheEntry();
                    ret.bitmap = Bitmap.createBitmap(src);
                }
                ret.path = path;
            }
            ret.rotation = orientation;
            ret.view = request;
            entries.insertElementAt(ret, 0);
        }

        if (index >= 0) {
            return ret.bitmap;
        } else {
            return ret.bitmap;
        }
    }

    public Bitmap request(int orientation, String path, View request) {
        int index = -1;
        CacheEntry ret;
        synchronized (lock) {
            if ((index = indexOfPath(path)) >= 0) {
                ret = entries.remove(index);
            } else {
                // At capacity the last entry is reused, so its bitmap becomes the decode target
                // for the new path and nothing new is allocated.
                if (entries.size() >= MAX_SIZE) {
                    ret = entries.remove(entries.size() - 1);
                } else {
                    ret = new CacheEntry();
                    ret.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }
                ret.path = path;
            }
            ret.rotation = orientation;
            ret.view = request;
            entries.insertElementAt(ret, 0);
        }

        if (index >= 0) {
            return ret.bitmap;
        } else {
            // handler is assigned on the decode thread, so a request made before that thread has
            // prepared its looper finds it null and takes the branch below.
            if (handler != null) {
                // what is 1 and obj is the entry; the handler reads only obj. The null return
                // means the image reaches the caller later, through onResult.
                handler.obtainMessage(1, ret).sendToTarget();
            } else {
                // No decode was queued, so the entry must not answer a later request as a hit.
                synchronized (lock) {
                    entries.remove(ret);
                }
            }
            return null;
        }
    }

    class DecodeThread extends Thread {
        public DecodeThread() {
        }

        @SuppressLint("HandlerLeak")
        @Override
        public void run() {
            Looper.prepare();

            // Bound to the looper prepared above, so decoding and the listener callback run on
            // this thread, and shutdown can quit it.
            handler = new Handler(Looper
                    .myLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    CacheEntry entry = (CacheEntry) msg.obj;
                    try {
                        // On failure the entry is released but stays in the list; onResult runs
                        // only after a successful decode, and on this thread.
                        if (!CaptureScreen.nativeDecodeJpegFileToScaledBitmap(entry.bitmap, entry.path)) {
                            entry.release();
                        } else {
                            if (listener != null) {
                                listener.onResult(entry);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            Looper.loop();
        }
    }

    public class CacheEntry {
        private String path;
        private Bitmap bitmap;
        private int rotation;
        private View view;

        /**
         * Rotation is kept, but the path, bitmap and view are dropped, so the entry cannot be
         * displayed afterwards.
         */
        public void release() {
            path = null;
            if (bitmap != null) {
                if (!bitmap.isRecycled())
                    bitmap.recycle();

                bitmap = null;
            }
            view = null;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getRotation() {
            return rotation;
        }

        public String getPath() {
            return path;
        }

        public View getView() {
            return view;
        }
    }


}
