/*
 * Keeps a two-layer freehand drawing surface: a base bitmap holds committed ink, and an ink bitmap
 * holds the stroke in progress, each drawn through its own Canvas. setup must run first to create
 * both bitmaps. onTouchEvent then routes down, move and up events to startStroke, handleMove and
 * endStroke. These build a smoothed Path for pens, or erase directly on both layers. Each new
 * stroke first copies the ink layer onto the base and clears it. Pen setters only raise flags, and
 * applyPaintChanges copies them into the shared stroke Paint, while a dirty rectangle in bitmap
 * pixels grows with each edit and is read back at view scale by takeDirtyBounds.
 */
package com.alledex.uclassremoconlogin.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.alledex.common.ServiceLauncher;
import com.alledex.uclassremoconlogin.R;

public class InkCanvas {
    /**
     * Both are set from setup's slot argument; resize rebuilds the layers only when its sizeId
     * differs from the stored one.
     */
    private int slot, sizeId;
    /**
     * Pen state is read by computeColor and computeWidth. dirtyFlags collects STATE_* bits from
     * the setters until applyPaintChanges consumes and clears them.
     */
    private int penMode, penWidthLevel, colorIndex, dirtyFlags;
    /**
     * Pen modes: normal paints over existing pixels, highlight draws with DST_ATOP, and erase
     * clears pixels using the eraser width.
     */
    public static final int
    	MODE_NORMAL=0,
        MODE_HIGHLIGHT=1,
        MODE_ERASE=2;
    /**
     * Width levels that computeWidth maps to dimension resources; any other value falls back to
     * the thin width.
     */
    public static final int
    	THICKNESS_FINE=0,
    	THICKNESS_MEDIUM=1,
    	THICKNESS_THICK=2,
    	THICKNESS_EXTRA=3;
    /**
     * Color indexes that computeColor maps to resource colors; an unknown index draws black.
     */
    public static final int
    	COLOR_BLACK_INDEX=0,
    	COLOR_RED_INDEX=1,
    	COLOR_BLUE_INDEX=2,
    	COLOR_WHITE_INDEX=3,
    	COLOR_YELLOW_INDEX=4,
    	COLOR_PINK_INDEX=5,
    	COLOR_GREEN_INDEX=6,
    	COLOR_CYAN_INDEX=7;
    /**
     * A pen point is accepted only when it lies at least this many pixels from the last accepted
     * point on x or on y.
     */
    private static final float MIN_MOVE_DISTANCE=4.0f;
    /**
     * Bits in dirtyFlags: STATE_STROKE makes applyPaintChanges reset the transfer mode,
     * STATE_DIRTY the color, and STATE_DRAWN the stroke width.
     */
    public static final int
    	STATE_NONE = 0,
    	STATE_STROKE = 1,
    	STATE_DRAWN = 2,
    	STATE_DIRTY = 4;
    /**
     * lastPoint is the last accepted point and anchorPoint the control point for the next
     * quadratic segment; currentPoint is a reused buffer for scaled touch coordinates.
     */
    private PointF currentPoint, startPoint, lastPoint, anchorPoint;
    private Paint strokePaint, blendPaint;
    private Path strokePath;
    private Bitmap baseBitmap;  //배경 비트맵
    private Canvas baseCanvas;
    /**
     * Changed area in bitmap pixels, grown by expandDirty and emptied by clearDirty or a
     * destroying takeDirtyBounds.
     */
    private RectF dirtyRect;
    private Rect srcRect, dstRect;
    private Bitmap inkBitmap;  //필기내용 비트맵
    private Canvas strokeCanvas;
    private boolean drawn, preserveSize;
    /**
     * Zero until the first ACTION_DOWN after setup; handleMove and endStroke do nothing while it
     * is zero.
     */
    private int pointCount;
    private int screenWidth, screenHeight, bitmapWidth, bitmapHeight;
    /**
     * Multipliers from touch coordinates to bitmap pixels, set by setup and resize.
     */
    private float scaleX, scaleY;
    private float orientation;
    private float borderOffset; //단말기와 이미지의 여백
    private Context context;
    
    /**
     * Pixel widths and ARGB colors are read once from resources here and kept for the life of the
     * instance.
     */
    private final int thinWidth;
    private final int mediumWidth;
    private final int thickWidth;
    private final int extraWidth;
    private final int eraserWidth;
    private final int blackColor;
    private final int redColor;
    private final int blueColor;
    private final int whiteColor;
    private final int yellowColor;
    private final int pinkColor;
    private final int greenColor;
    private final int cyanColor;

    public InkCanvas(Context context){
    	this.context = context;
        slot = 0;
        sizeId = 0;
    	// Starting these at -1 makes the first setter calls below see a change and raise their
    	// flags.
    	penMode=-1;
        penWidthLevel = -1;
        colorIndex=-1;
        currentPoint = new PointF(0.0f, 0.0f);
        startPoint = new PointF(0.0f, 0.0f);
        lastPoint =new PointF(0.0f, 0.0f);
        anchorPoint = new PointF(0.0f, 0.0f);
        strokePath = new Path();
        dirtyFlags = 0;
        preserveSize = false;
        dirtyRect = new RectF();
        srcRect = new Rect();
        dstRect = new Rect();
        drawn = false;
        
        thinWidth = context.getResources().getDimensionPixelSize(R.dimen.line_thickness_1);
        mediumWidth = this.context.getResources().getDimensionPixelSize(R.dimen.line_thickness_2);
        thickWidth = this.context.getResources().getDimensionPixelSize(R.dimen.line_thickness_3);
        extraWidth = this.context.getResources().getDimensionPixelSize(R.dimen.line_thickness_4);
        eraserWidth = this.context.getResources().getDimensionPixelSize(R.dimen.line_thickness_erase);
        blackColor = ServiceLauncher.getColor(this.context, R.color.color_black);
        redColor = ServiceLauncher.getColor(this.context, R.color.color_red);
        blueColor = ServiceLauncher.getColor(this.context, R.color.color_blue);
        whiteColor = ServiceLauncher.getColor(this.context, R.color.color_white);
        yellowColor = ServiceLauncher.getColor(this.context, R.color.color_yellow);
        pinkColor = ServiceLauncher.getColor(this.context, R.color.color_pink);
        greenColor = ServiceLauncher.getColor(this.context, R.color.color_green);
        cyanColor = ServiceLauncher.getColor(this.context, R.color.color_cyan);
        
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        // Setting the defaults and then applying them leaves strokePaint with red, medium-width,
        // normal-mode settings before any touch arrives.
        setPenMode(MODE_NORMAL);
        setPenWidthLevel(THICKNESS_MEDIUM);
        setColorIndex(COLOR_RED_INDEX);
        applyPaintChanges();

        blendPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        
        baseCanvas = new Canvas();
        strokeCanvas = new Canvas();
        pointCount = 0;
        drawn = false;
    }
    
    private float axisScale(boolean isX){
    	if(isX)
    		return scaleX;
    	else return scaleY;
    }

    private void preparePoint(PointF pt){
    }

	/**
	 * Draws a filled circle for a touch that never moved, then records pt as the last point and
	 * counts it. The radius is half the pen width plus 2, so width 6 gives radius 5. A copy of
	 * strokePaint is switched to FILL, leaving the shared stroke style unchanged.
	 */
	private boolean drawDot(PointF pt){
    	preparePoint(pt);

        //점 그리기.
        if(strokeCanvas!=null){
        	Paint pt_paint = new Paint(strokePaint);
        	pt_paint.setStyle(Paint.Style.FILL);
        	int r = computeWidth()/2+2;
            strokeCanvas.drawCircle(lastPoint.x, lastPoint.y, r, pt_paint);
            expandDirty(Math.min(lastPoint.x, pt.x-r), Math.min(lastPoint.y, pt.y-r), Math.max(lastPoint.x, pt.x+r), Math.max(lastPoint.y, pt.y+r));
        }
        lastPoint.x=pt.x;
        lastPoint.y=pt.y;
        pointCount++;
        return true;
    }
    
    /**
     * Begins a stroke at the scaled touch point and resets the path. pointCount becomes 1, which
     * handleMove and endStroke require before they act.
     */
    private boolean startStroke(MotionEvent motionEvent){
        if(motionEvent==null)return false;
        currentPoint.x = motionEvent.getX()*axisScale(true);
        currentPoint.y = motionEvent.getY()*axisScale(false);
    	preparePoint(currentPoint);

        startPoint.x = lastPoint.x = currentPoint.x;
        startPoint.y = lastPoint.y = currentPoint.y;

        pointCount = 1;

        strokePath.reset();
        // The ink layer must be merged into the base before it is cleared on the next line, or the
        // previous stroke would be lost.
        baseCanvas.drawBitmap(inkBitmap, 0, 0, null);
        strokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Only pens build the Path; the eraser draws straight segments in continueStroke instead.
        if(penMode!=InkCanvas.MODE_ERASE){
	        strokePath.moveTo(lastPoint.x, lastPoint.y);
	        anchorPoint.set(lastPoint);
        }

        if(strokeCanvas!=null){
            strokeCanvas.drawLine(lastPoint.x, lastPoint.y, currentPoint.x, currentPoint.y, strokePaint);
            expandDirty(currentPoint.x, currentPoint.y, currentPoint.x, currentPoint.y);
        }

        drawn = true;
        
        return true;
    }
    
    /**
     * Adds one scaled point to the stroke. It returns false only for a point identical to the last
     * one, and true even when a pen point falls below the distance threshold, so callers judge
     * progress by pointCount.
     */
    private boolean continueStroke(PointF pt){
        preparePoint(pt);
        if(lastPoint.x==pt.x && lastPoint.y==pt.y)
        	return false;

        boolean isNew = false;
        if(strokeCanvas!=null){
        	if(penMode!=InkCanvas.MODE_ERASE){

		        float xd = Math.abs(pt.x-lastPoint.x);
		        float yd = Math.abs(pt.y-lastPoint.y);

		        // Example: with the last point (100,100), a new point (102,105) has yd 5 >= 4 and
		        // adds a segment; (102,103) is skipped, and the next point is measured from
		        // (100,100) again.
		        if(xd >= MIN_MOVE_DISTANCE || yd >= MIN_MOVE_DISTANCE){
		        	isNew = true;
		        	// The previous point is the control and the midpoint to pt is the end, which
		        	// bends the path smoothly through the samples; the path therefore ends at the
		        	// midpoint between the last two accepted points.
		        	strokePath.quadTo(anchorPoint.x, anchorPoint.y, (pt.x+anchorPoint.x)/2, (pt.y+anchorPoint.y)/2);
		        }

		        // Marks a box 10 pixels around the anchor and the new point, and expandDirty adds
		        // the eraser width on top.
		        expandDirty(Math.min(anchorPoint.x-10, pt.x-10), Math.min(anchorPoint.y-10, pt.y-10), Math.max(anchorPoint.x+10, pt.x+10), Math.max(anchorPoint.y+10, pt.y+10));
        	}else{ //지우개인 경우
	        	// In erase mode strokePaint uses the CLEAR transfer mode, so this removes pixels
	        	// along the segment from the ink layer and the merged base alike, erasing earlier
	        	// strokes too.
	        	strokeCanvas.drawLine(lastPoint.x, lastPoint.y, pt.x, pt.y, strokePaint);
	        	baseCanvas.drawLine(lastPoint.x, lastPoint.y, pt.x, pt.y, strokePaint);
	        	expandDirty(Math.min(lastPoint.x, pt.x), Math.min(lastPoint.y, pt.y), Math.max(lastPoint.x, pt.x), Math.max(lastPoint.y, pt.y));
        	}
        }

        // Pen points update the last and anchor points only when accepted; eraser points always
        // do, so each eraser segment starts where the previous one ended.
        if(penMode!=InkCanvas.MODE_ERASE){
	        if(isNew){
	           	anchorPoint.set(pt);
	            lastPoint.x = pt.x;
	            lastPoint.y = pt.y;
            	pointCount++;
	        }
        }else{
           lastPoint.x = pt.x;
           lastPoint.y = pt.y;
           pointCount++;
        }

        return true;
    }
    
	/**
	 * Feeds the batched historical samples and then the current sample into continueStroke, in
	 * time order. Returns true only when at least one point was accepted, and false when no stroke
	 * is active.
	 */
	private boolean handleMove(MotionEvent motionEvent){
		int previousCount = pointCount;
    	if(previousCount<=0) return false;
    	
        if(motionEvent==null)return false;
        
        int historySize=motionEvent.getHistorySize();
        for(int i=0; i<historySize; ++i){
            currentPoint.x = motionEvent.getHistoricalX(i)*axisScale(true);
            currentPoint.y = motionEvent.getHistoricalY(i)*axisScale(false);
            continueStroke(currentPoint);
        }
        currentPoint.x = motionEvent.getX()*axisScale(true);
        currentPoint.y = motionEvent.getY()*axisScale(false);
        continueStroke(currentPoint);

        return pointCount > previousCount;
    }
    
    /**
     * Finishes a stroke. If no movement was accepted, pointCount is still 1, so a dot is drawn at
     * the release point and pointCount rises to 2; a tap therefore also returns true. pointCount
     * is not reset here.
     */
    private boolean endStroke(MotionEvent motionEvent){
    	if(pointCount<=0) return false;
        if(motionEvent==null)return false;
        
        if(pointCount==1){
            currentPoint.x = motionEvent.getX()*axisScale(true);
            currentPoint.y = motionEvent.getY()*axisScale(false);
            drawDot(currentPoint);
        }

        return pointCount > 1;
    }
    
    /**
     * The eraser gets transparent. Highlight ORs 0x80 into the alpha byte, and other modes force
     * alpha to 0xFF: 0x00FF0000 becomes 0x80FF0000 for highlight and 0xFFFF0000 otherwise.
     */
    private int computeColor(){
    	if(penMode==MODE_ERASE) return Color.TRANSPARENT;
    	
    	int c;
    	switch(colorIndex){
        case COLOR_BLACK_INDEX: c = blackColor; break;
        case COLOR_RED_INDEX: c = redColor; break;
        case COLOR_BLUE_INDEX: c = blueColor; break;
        case COLOR_WHITE_INDEX: c = whiteColor; break;
        case COLOR_YELLOW_INDEX: c = yellowColor; break;
        case COLOR_PINK_INDEX: c = pinkColor; break;
        case COLOR_CYAN_INDEX: c = cyanColor; break;
        case COLOR_GREEN_INDEX: c = greenColor; break;
        default: c = blackColor; break;
    	}

    	if(penMode==InkCanvas.MODE_HIGHLIGHT){
    		c |= 0x80000000;
    	}else{
    		c |= 0xFF000000;
    	}

    	return c;
    }
    
    /**
     * Returns the eraser width in erase mode whatever the level, and otherwise the dimension for
     * the current level.
     */
    private int computeWidth(){
    	if(penMode==InkCanvas.MODE_ERASE){
    		return eraserWidth;
    	}
    	
        switch(penWidthLevel){
	        case THICKNESS_FINE: return thinWidth;
	        case THICKNESS_MEDIUM: return mediumWidth;
	        case THICKNESS_THICK: return thickWidth;
	        case THICKNESS_EXTRA: return extraWidth;
	        default: return thinWidth;
        }
    }
    
    /**
     * Only records the change; strokePaint gets the new color on the next applyPaintChanges.
     */
    public void setColorIndex(int colorIndex){
        if(this.colorIndex!=colorIndex) {
        	this.colorIndex = colorIndex;
        	dirtyFlags |= STATE_DIRTY;
        }
    }
    
    /**
     * A mode change always refreshes the transfer mode and color. Entering or leaving erase also
     * refreshes the width, because computeWidth gives erase its own width.
     */
    public void setPenMode(int mode){
        if(this.penMode!=mode){
        	if(this.penMode==InkCanvas.MODE_ERASE || mode==InkCanvas.MODE_ERASE){
        		dirtyFlags |= STATE_DRAWN;
        	}
            this.penMode=mode;
            dirtyFlags |= STATE_DIRTY | STATE_STROKE;
        }
    }
    
    /**
     * Takes effect on the next applyPaintChanges; computeWidth ignores the level while in erase
     * mode.
     */
    public void setPenWidthLevel(int levelIndex){
        if(this.penWidthLevel!=levelIndex){
        	this.penWidthLevel = levelIndex;
        	dirtyFlags |= STATE_DRAWN;
        }
    }
    
    /**
     * Rebuilds the layers for a new size, but only when sizeId differs from the current one. An
     * active stroke's ink layer is first merged into the base and cleared. The base is then scaled
     * to width x height so committed ink keeps its relative place, and a fresh empty ink layer is
     * created.
     */
    public void resize(int sizeId, int width, int height){
        if(this.sizeId!=sizeId){
        	//종료된 stroke 정리
        	if(pointCount>0){
        		endStroke(null);
                strokePath.reset();
                baseCanvas.drawBitmap(inkBitmap, 0, 0, null);
                strokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        	}
        	
        	this.sizeId = sizeId;
        	canvasWidth = width;
        	canvasHeight = height;
        	// createScaledBitmap returns a new bitmap, so baseCanvas has to be pointed at it on
        	// the next line.
        	baseBitmap = Bitmap.createScaledBitmap(baseBitmap, width, height, true);
        	baseCanvas.setBitmap(baseBitmap);
        	inkBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        	strokeCanvas.setBitmap(inkBitmap);
        	
	        screenWidth = width;
	    	bitmapWidth = width;
	    	screenHeight = height;
	    	bitmapHeight = height;
            // baseBitmap is now exactly width x height, so both factors come out as 1.0.
            scaleX = (float) (baseBitmap.getWidth()) / bitmapWidth;
            scaleY = (float) (baseBitmap.getHeight()) / bitmapHeight;
        }
    }
    
    private int canvasWidth, canvasHeight;
    
    /**
     * Grows dirtyRect to cover the given box plus the eraser width on every side, replacing it
     * when empty and unioning otherwise. Example: eraser width 20 and a point at (100,50) give
     * (80,30,120,70).
     */
    public void expandDirty(float left, float top, float right, float bottom){
    	float ew = (float)eraserWidth;
    	if(dirtyRect.isEmpty())
    		dirtyRect.set(left-ew, top-ew, right+ew, bottom+ew); 
    	else dirtyRect.union(left-ew, top-ew, right+ew, bottom+ew);
    }
    
    /**
     * Copies pending setter changes into strokePaint, each flag bit refreshing only its own
     * property, then clears all flags. It must run after the setters and before drawing, or
     * strokes keep the old settings.
     */
    public void applyPaintChanges(){
        if((dirtyFlags & STATE_STROKE)!=0){
        	Mode m;
        	switch(penMode){
        	// Highlight draws with DST_ATOP, erase with CLEAR (which wipes pixels), and every
        	// other mode with SRC_OVER.
        	case MODE_HIGHLIGHT:
        		m = Mode.DST_ATOP;
        		break;
        	case MODE_ERASE:
        		m = Mode.CLEAR;
        		break;
        	default:
        		m = Mode.SRC_OVER;
        	}
            strokePaint.setXfermode(new PorterDuffXfermode(m));
        }

        if((dirtyFlags & STATE_DIRTY)!=0){
            strokePaint.setColor(computeColor());
        }
        
        if((dirtyFlags & STATE_DRAWN)!=0){
        	int w = computeWidth();
            strokePaint.setStrokeWidth(w);
            strokePaint.setPathEffect(null);
        }
        
        dirtyFlags = 0;
    }
    
    public void clearDrawn(){
    	drawn = false;;
    }

    public void clearDirty(){
    	dirtyRect.setEmpty();
    }

    /**
     * Composites base first and ink on top, stretched from bitmap size to the target canvas size.
     * For pens, the whole current path is drawn onto the ink layer first, and the whole bitmap is
     * marked dirty because the path can reach anywhere. Eraser edits are already on the layers.
     */
    public void drawTo(Canvas canvas){
    	if(penMode != InkCanvas.MODE_ERASE){
            strokeCanvas.drawPath(strokePath, strokePaint);
            expandDirty(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight());
    	}

    	srcRect.set(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight());
    	dstRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
    	canvas.drawBitmap(baseBitmap, srcRect, dstRect, null);
    	canvas.drawBitmap(inkBitmap, srcRect, dstRect, null);
    }
    
    /**
     * Wipes both layers and the current path, marks the whole bitmap dirty so the next
     * takeDirtyBounds covers it, and resets the drawn flag.
     */
    public void clearAll(){
    	dirtyRect.set(0, 0, baseBitmap.getWidth(), baseBitmap.getHeight()); 
        baseCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        strokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        strokePath.reset();
        clearDrawn();
    }
    
	public int getSlot() {
		return slot;
	}

	public int getSizeId() {
		return sizeId;
	}

    public int getColorIndex() {
    	return colorIndex;
    }
    
    public int getPenMode() {
    	return penMode;
    }
    
    public int getPenWidthLevel() {
        return penWidthLevel;
    }
    
    /**
     * Returns the live rectangle, not a copy, so changes by the caller alter the tracked area.
     */
    public RectF getDirtyRect(){
    	return dirtyRect;
    }
    
    //view 사이즈(width x heihgt)와 bitmap 사이즈의 변화를 반영하여 변경 영역을 구한다.
    public boolean takeDirtyBounds(int viewWidth, int viewHeight, Rect rect, boolean destroy){
    	// Returns false and leaves rect untouched when nothing is dirty.
    	if(dirtyRect.isEmpty()) return false;
    	
    	//View 단의 사이즈가 변화하면 bitmap의 변경영역도 변화하므로 이를 반영하여야 한다.
		//변화된 bitmap의 변경영역
		int bitmapW = baseBitmap.getWidth();
		int bitmapH = baseBitmap.getHeight();
		// Left and top are truncated and right and bottom rounded up, so the view rect fully
		// covers the change. Example: bitmap 1000 wide, view 500, and dirty x from 101 to 303 give
		// 50 to 152.
		rect.left = (int)((dirtyRect.left * viewWidth)/bitmapW);
		rect.top = (int)((dirtyRect.top * viewHeight)/bitmapH);
		rect.right = (int)Math.ceil((dirtyRect.right * viewWidth)/bitmapW);
		rect.bottom = (int)Math.ceil((dirtyRect.bottom * viewHeight)/bitmapH);
    	
		// With destroy false, the same area is reported again on the next call.
		if(destroy)
			dirtyRect.setEmpty();
		
    	return true;
    }
    
    /**
     * Masks out the pointer-index bits so only the action kind is dispatched. CANCEL is handled
     * like UP, so a cancelled tap can still leave a dot, and other actions such as extra pointers
     * return false.
     */
    public boolean onTouchEvent(MotionEvent event){
    	switch(event.getAction()&MotionEvent.ACTION_MASK){
    	case MotionEvent.ACTION_DOWN:
    		return startStroke(event);
    	case MotionEvent.ACTION_MOVE:
    		return handleMove(event);
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_CANCEL:
    		return endStroke(event);
    	}
    	
    	return false;
    }
    
    /**
     * Creates both layers at bitmapWidth x bitmapHeight, clears them, marks the whole area dirty,
     * and sets pointCount to 0. It must be called before any touch or drawing, since the bitmaps
     * are null until then.
     */
    public void setup(int screenWidth, int screenHeight, int bitmapWidth, int bitmapHeight, int slot, boolean preserveSize, int orientation){
    	baseBitmap = null;
    	baseBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
    	baseCanvas.setBitmap(baseBitmap);
    	inkBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
    	strokeCanvas.setBitmap(inkBitmap);
    	
    	this.preserveSize = preserveSize;
    	this.slot = slot;
    	// sizeId starts equal to slot, so a later resize with that same id does nothing.
    	sizeId = slot;

    	pointCount = 0;
        dirtyRect.set(0, 0, bitmapWidth, bitmapHeight);

        baseCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        strokeCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        
        this.screenWidth = screenWidth;
    	this.screenHeight = screenHeight;
    	this.bitmapWidth = bitmapWidth;
    	this.bitmapHeight = bitmapHeight;
        // The bitmap was just created at bitmapWidth x bitmapHeight, so both factors are 1.0.
        scaleX = (float) (baseBitmap.getWidth()) / this.bitmapWidth;
        scaleY = (float) (baseBitmap.getHeight()) / this.bitmapHeight;
        // With the heights equal, the else branch gives the width difference: screen width 1080
        // and bitmap width 1000 give 80, and a negative result is clamped to 0 below.
        if(baseBitmap.getHeight() != this.bitmapHeight)
        	borderOffset = screenHeight - this.bitmapHeight;
        else
        	borderOffset = screenWidth - this.bitmapWidth;
        
        if(borderOffset<0) borderOffset = 0;

        this.orientation = orientation;
    }

	public boolean isDrawn() {
		return drawn;
	}

	/**
	 * Drops the bitmaps, paints, path and points and detaches both canvases from their bitmaps;
	 * the drawing and touch methods use these fields, so none of them can be called afterwards.
	 */
	public void release() {
        context = null;
        currentPoint = null;
        startPoint = null;
        lastPoint = null;
        strokePaint = null;
        anchorPoint = null;
        strokePath = null;

        baseBitmap = null;
        blendPaint = null;
        baseCanvas.setBitmap(null);
        baseCanvas = null;
        srcRect = null;
        dstRect = null;
        
        inkBitmap = null;
        strokeCanvas.setBitmap(null);
        strokeCanvas = null;
        
        pointCount = 0;
	}

}
