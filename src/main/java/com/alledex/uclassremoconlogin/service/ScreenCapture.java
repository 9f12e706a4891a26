/*
 * Mirrors the screen through a MediaProjection into a virtual display. The display renders either
 * into a given SurfaceView or into an ImageReader whose frames reach CaptureListener.onImage.
 * startThread must run first, to start a looper thread whose handler receives the projection and
 * reader callbacks and the posted teardown work. startCapture moves state from idle to running and
 * builds the display, and onResize rebuilds it at a new size. stopCapture, the projection's onStop
 * callback and destroy release the display, reader and projection on the handler thread, while
 * state keeps a second start from running during an active one.
 */
package com.alledex.uclassremoconlogin.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.alledex.common.LogWriter;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapture {
	
    private static final String TAG = "ScreenCapture";
    /**
     * Name given to each virtual display created here.
     */
    public static final String DISPLAY_NAME = "ScreenCapturingTool";
    private CaptureListener listener = null;
    private Context context;
    private MediaProjectionManager projectionManager;
    private int captureWidth, captureHeight, densityDpi;
    public static final int STATUS_IDLE = 0;
	public static final int STATUS_RUNNING = 1;
    /**
     * startCapture acts only while this is IDLE, and onResize only while it is not.
     */
    private int state = STATUS_IDLE;
    private Handler handler;
    private ImageReader imageReader;
    private SurfaceView surfaceView;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;

    /**
     * Runs when the projection stops through the system. Teardown is posted to the handler thread
     * so it runs in order with frame callbacks, and the finally block sets IDLE and calls
     * onStopped even if a release throws.
     */
    private MediaProjection.Callback projectionCallback = new MediaProjection.Callback(){
		@Override
		public void onStop() {
			//handler 스레드가 없으면 상태만 초기화한다.
			if(handler==null){
				state=STATUS_IDLE;
				return;
			}
			
			handler.post(new Runnable(){
				@Override
				public void run() {
					try{
						if(virtualDisplay!=null){
							virtualDisplay.release();
							virtualDisplay = null;
						}
						if(imageReader!=null){
							imageReader.setOnImageAvailableListener(null, null);
							imageReader.close();
							imageReader = null;
						}
						// Unregistering before stop keeps this callback from being run again by
						// the stop below.
						if(mediaProjection!=null){
							try{
								mediaProjection.unregisterCallback(projectionCallback);
							}catch(Exception ee){
							}
						}
						if(mediaProjection!=null){
							try{
								mediaProjection.stop();
							}catch(Exception ee){
							}
							mediaProjection = null;
						}
					}catch(Exception ee){
					}finally{
						state=STATUS_IDLE;
						if(listener!=null) listener.onStopped();
					}
				}
			});
		}
    };

    /**
     * Takes only the newest frame, discarding older queued ones, and closes it in finally, so the
     * listener may use the Image only during onImage. Exceptions are swallowed and go no further
     * than this callback.
     */
    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
        	if(listener==null) return;
        	Image image = null;
            try {
            	if(imageReader==null) return;
                image = imageReader.acquireLatestImage();
                if (image != null && listener!=null) {
                	listener.onImage(image);
                 }
            } catch (Exception e) {
            } finally {
                if (image != null) {
                    image.close();
                }
            }
        }
    };

    public ScreenCapture(Context context, CaptureListener listener, SurfaceView surfaceView) {
    	this.context = context;
        this.listener = listener;
        this.surfaceView = surfaceView;
        // From Android R the density comes from the configuration; older versions read it from the
        // default display's metrics.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
        	densityDpi = context.getResources().getConfiguration().densityDpi;
        }else {
	        DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    	wm.getDefaultDisplay().getMetrics(metrics);
	        densityDpi = metrics.densityDpi;
        }
    }
    
    /**
     * Creates the virtual display at the current capture size. With a SurfaceView it renders
     * straight into that surface and no frames reach onImage; otherwise an RGBA ImageReader
     * holding at most two images is the target. Returns false and logs the message when creation
     * throws.
     */
    private boolean createImageDisplay(){
    	
    	new LogWriter(context).writeLine("MP createVirtualDisplay", false);
    	if(surfaceView!=null){
        	return createSurfaceDisplay();
    	}

        try {
            imageReader = ImageReader.newInstance(captureWidth, captureHeight, PixelFormat.RGBA_8888, 2);
            virtualDisplay = mediaProjection.createVirtualDisplay(DISPLAY_NAME, captureWidth,
                    captureHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                    imageReader.getSurface(), null, handler);
        } catch (Exception e) {
        	virtualDisplay = null;
        	new LogWriter(context).writeLine("MP createVirtualDisplay Exception2. " + e.getMessage(), false);
            return false;
        }
        // The frame listener is attached only after the display exists, and it runs on the handler
        // thread.
        imageReader.setOnImageAvailableListener(imageListener, handler);
        
        new LogWriter(context).writeLine("MP createVirtualDisplay ok", false);
        return true;
    }
    
    private boolean createSurfaceDisplay() {
        try {
            virtualDisplay = mediaProjection.createVirtualDisplay(DISPLAY_NAME, captureWidth,
                    captureHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                    surfaceView.getHolder().getSurface(), null, handler);
        } catch (Exception e) {
            e.printStackTrace();
            virtualDisplay = null;
            new LogWriter(context).writeLine("MP createVirtualDisplay Exception. " + e.getMessage(), false);
            return false;
        }
        new LogWriter(context).writeLine("MP createVirtualDisplay ok", false);
        return true;
    }
    
    /**
     * Acts only while running and only on a real size change. The old display is released, the
     * reader's listener detached and the reader closed, and a new display is created at the new size.
     */
    public void onResize(int width, int height){
    	if(state==STATUS_IDLE) return;
    	
    	if(captureWidth==width && captureHeight==height) return;
    	if(virtualDisplay!=null){
    		virtualDisplay.release();
    	}
		if(imageReader!=null){
			imageReader.setOnImageAvailableListener(null, null);
			// Closed on the handler thread, once any frame that onImage is reading is done.
			handler.post(imageReader::close);
		}
    	// The new size must be stored before createImageDisplay, which reads these fields.
    	captureWidth = width;
    	captureHeight = height;
    	createImageDisplay();
    }

    public int getState() {
        return state;
    }

    public int getCaptureHeight() {
        return captureHeight;
    }

    public int getCaptureWidth() {
        return captureWidth;
    }

    /**
     * Starts the looper thread that owns handler. handler is assigned on that thread after
     * Looper.prepare, and onStop copes with a null handler by only resetting state.
     */
    public boolean startThread() {
        projectionManager = (MediaProjectionManager) context.getSystemService(
                Context.MEDIA_PROJECTION_SERVICE);

        try {
            new Thread() {
                public void run() {
                    Looper.prepare();
                    handler = new Handler();
                    Looper.loop();
                }
            } .start();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Stops capture, ends the handler thread once its queued work has run, and drops the listener
     * so later callbacks reach nothing.
     */
    public void destroy(){
        stopCapture();
        // quitSafely lets the cleanup that stopCapture posted run before the thread ends.
        if(handler!=null) handler.getLooper().quitSafely();
        listener = null; 
        projectionManager = null;
    }

    public void setState(int state){
        if(this.state != state)
            this.state = state;
    }

    /**
     * Returns 1 when already running or when started, -1 when getMediaProjection throws, and 0
     * when it returns null or the display cannot be built. State becomes RUNNING before the build
     * so that stopCapture's state check lets it undo a failed start.
     */
    public int startCapture(int width, int height, int resultCode, Intent data) {
        if (state!= STATUS_IDLE)
            return 1;
        
        try{
        	mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        }catch(Exception ee){
        	ee.printStackTrace();
        	return -1;
        }

        if (mediaProjection == null)
            return 0;

        this.captureWidth = width;
        this.captureHeight = height;
        state = STATUS_RUNNING;

        // Projection callbacks are delivered on the handler thread.
        mediaProjection.registerCallback(projectionCallback, handler);
        if(!createImageDisplay()) {
            // stopCapture turns the state idle and stops the projection, so a later start captures.
            stopCapture();
            return 0;
        }

        return 1;
    }

    /**
     * Posts teardown of the display, reader and projection to the handler thread and sets IDLE at
     * once on the calling thread, so a new startCapture is accepted immediately. Unlike onStop it
     * does not call onStopped, and it always returns true.
     */
    public boolean stopCapture() {
        if (state != STATUS_IDLE) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                	if(virtualDisplay!=null){
	                    virtualDisplay.release();
	                    virtualDisplay = null;
                	}
                	if(imageReader!=null){
	                    imageReader.setOnImageAvailableListener(null, null);
	                    imageReader.close();
	                    imageReader = null;
                	}
                	// Unregistering first keeps projectionCallback's own teardown from running on
                	// top of this one when the projection is stopped below.
                	if(mediaProjection!=null){
                		try{
                			mediaProjection.unregisterCallback(projectionCallback);
                		}catch(Exception ee){
                		}
                	}
                	if(mediaProjection!=null){
                    	mediaProjection.stop();
                        mediaProjection = null;
                	}
                }
            });
            state = STATUS_IDLE;
        }

        return true;
    }

    /**
     * onImage runs on the handler thread; onStopped is called only from projectionCallback's
     * onStop.
     */
    public interface CaptureListener {
        void onImage(Image image);
        void onStopped();
    }

}
