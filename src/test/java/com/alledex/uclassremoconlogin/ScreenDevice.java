/*
 * Shadows MediaProjectionManager, MediaProjection and ImageReader's images so the app's capture
 * path receives frames drawn from a picture the test sets. getMediaProjection hands out a
 * projection only for RESULT_OK with non-null data, and records it in active. The projection's
 * first createVirtualDisplay starts a thread that every 50 ms records the current picture against
 * the target surface in posted, then posts a canvas to that surface. The Frame shadow looks up the
 * picture posted for its reader's surface and scales it to the image size as RGBA bytes. stop ends
 * that loop and posts onStop to every registered callback.
 */
package com.alledex.uclassremoconlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's screen capture, standing in for MediaProjection in the start and the tests (Robolectric has
 * none; README says how it works). show() changes the picture; stopSharing() ends the projection as the
 * user's "stop sharing" does. The shadows are listed in robolectric.properties.
 */
public class ScreenDevice {
	/**
	 * volatile so the frame thread sees a picture set from the test thread; it starts as a blank
	 * 16x16.
	 */
	private static volatile Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
	/**
	 * Weak keys let dropped surfaces fall out; synchronized because the frame thread writes while
	 * the image side reads.
	 */
	private static final Map<Surface, Bitmap> posted = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Only the last projection handed out, which stopSharing stops.
	 */
	private static volatile MediaProjection active;

	/** The frames show this picture from now on, scaled to the display; it is not changed afterwards. */
	public static void show(Bitmap next) {
		picture = next;
	}

	public static void stopSharing() {
		if (active != null) active.stop();
	}

	@Implements(MediaProjectionManager.class)
	public static class Manager {
		@Implementation
		protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
			if (resultCode != Activity.RESULT_OK || resultData == null) return null;
			// Each granted consent makes a new projection and replaces active.
			return active = new MediaProjection(RuntimeEnvironment.getApplication(), null);
		}
	}

	@Implements(MediaProjection.class)
	public static class Projection {
		/**
		 * Each callback with the handler its onStop is posted on; registerCallback puts in the
		 * main looper when no handler is given.
		 */
		private final Map<MediaProjection.Callback, Handler> callbacks = new ConcurrentHashMap<>();
		private volatile Surface surface;
		private volatile boolean stopped;

		/**
		 * The real constructor body is replaced by nothing, so the context and impl are ignored.
		 */
		@Implementation
		protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
		}

		@Implementation
		protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
			callbacks.put(callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
		}

		@Implementation
		protected void unregisterCallback(MediaProjection.Callback callback) {
			callbacks.remove(callback);
		}

		@Implementation
		protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
				VirtualDisplay.Callback callback, Handler handler) {
			// Only the first display starts a frame thread; later calls only retarget it, since
			// the loop reads surface again on each pass.
			boolean first = this.surface == null;
			this.surface = surface;
			if (first) new Thread(this::frames, "ScreenDevice").start();
			return RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
					.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
		}

		/** The system's stop: the registered callbacks hear onStop. */
		@Implementation
		protected void stop() {
			stopped = true;
			// onStop is posted, not called inline, so tests must run the main looper to deliver
			// it; stopped ends the frame loop within one pass.
			callbacks.forEach((callback, handler) -> handler.post(callback::onStop));
		}

		private void frames() {
			while (!stopped) {
				Surface target = surface;
				// The picture is recorded before posting, so getPlanes for this frame finds it
				// under the same surface.
				posted.put(target, picture);
				target.unlockCanvasAndPost(target.lockCanvas(null));
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	@Implements(className = "android.media.ImageReader$SurfaceImage")
	public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
		@RealObject
		private Image image;

		@Implementation
		protected Image.Plane[] getPlanes() {
			// this$0 is the ImageReader enclosing the inner SurfaceImage; its surface is the key
			// frames() used.
			Bitmap shown = posted.get(((ImageReader) ReflectionHelpers.getField(image, "this$0")).getSurface());
			int width = image.getWidth(), height = image.getHeight(), pw = shown.getWidth(), ph = shown.getHeight();
			int[] pixels = new int[pw * ph];
			shown.getPixels(pixels, 0, pw, 0, 0, pw, ph);
			ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Nearest-pixel scaling: row y reads source row y*ph/height and column x reads
					// x*pw/width; e.g. a 47-pixel-wide picture on a 470-wide image gives column
					// x/10.
					int c = pixels[y * ph / height * pw + x * pw / width];
					// Each ARGB int is written as R, G, B, then A bytes.
					buffer.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
				}
			}
			// Back to position 0 so the reader starts at the first pixel.
			buffer.rewind();
			return new Image.Plane[] {new Image.Plane() {
				public int getRowStride() {
					// Rows are packed with no padding: 4 bytes per pixel times the width.
					return width * 4;
				}

				public int getPixelStride() {
					return 4;
				}

				public ByteBuffer getBuffer() {
					return buffer;
				}
			}};
		}
	}
}
