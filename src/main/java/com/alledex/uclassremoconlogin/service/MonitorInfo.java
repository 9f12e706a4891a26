/*
 * Holds the monitor layout reported by the remote side and turns it into a crop rectangle, a
 * position and a size for the current monitor. parseBounds, parseRects and parseOffset each read a
 * comma-separated integer list. In getBounds, the single rectangle from parseBounds takes
 * precedence over the per-monitor list from parseRects. checkVersion compares the remote version
 * against three fixed thresholds to decide which features are enabled. Empty input to any parser
 * calls reset, which returns everything to the empty state.
 */
package com.alledex.uclassremoconlogin.service;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

public class MonitorInfo {
	private String infoText;
	/**
	 * Thresholds for checkVersion: a remote version at or above each one turns on basic support,
	 * full support and latest respectively.
	 */
	public final String minVersion;
	public final String maxVersion;
	public final String newVersion;
	private boolean basicSupported;
	private boolean fullSupported;
	private int monitorCount;
	private int currentIndex;
	private Rect[] rects;
	private Rect bounds;
	private Point resolution;
	private boolean latest;
	private int selected;
	private Point offset;
	private int lastX;
	private int lastY;
	private final String TAG;

	public MonitorInfo() {
		TAG = MonitorInfo.class.getSimpleName();
		minVersion = "2.0.1.1068";
		maxVersion = "9.9.9.9999";
		newVersion = "2.0.1.1070";
		basicSupported = false;
		fullSupported = false;
		monitorCount = 0;
		currentIndex = 0;
		rects = null;
		resolution = new Point();
		latest = false;
		selected = 0;
		offset = new Point();
		
		reset();
	}

	public void reset() {
		basicSupported = false;
		fullSupported = false;
		infoText = "";
		monitorCount = 0;
		currentIndex = 0;
		rects = null;

		resolution.y = resolution.x = 0;
		latest = false;
		// -1 marks no selection until parseBounds, nextSelected or checkVersion sets one.
		selected = -1;
		bounds = null;

		offset.x = offset.y = 0;
		lastX = lastY = 0;
	}

	public int getSelected() {
		return selected;
	}

	/**
	 * Offsets are used as absolute values. An offset of (-30, 20) with bounds left 1920 and top 0
	 * gives (1950, 20). With empty bounds the origin is returned and lastX and lastY keep their
	 * old values.
	 */
	public Point getPosition() {
		Point pt = new Point(0, 0);
		Rect r = getBounds();
		if (r.width() == 0)
			return pt;

		int x = offset.x;
		int y = offset.y;
		if (x < 0)
			x *= -1;
		if (y < 0)
			y *= -1;
		lastX = x + r.left;
		lastY = y + r.top;
		pt.x = lastX;
		pt.y = lastY;
		return pt;
	}

	public Point getSize() {
		Rect r = getBounds();
		// With no bounds known, the resolution Point itself is returned, so changing it changes
		// this object.
		if (r.width() == 0) { return resolution; }
		return new Point(r.width(), r.height());
	}

	/**
	 * Returns the frame unchanged when no resolution or bounds are known, and null when its size
	 * differs from the recorded resolution. Otherwise the monitor area is cut out and scaled back
	 * to the frame size. For example, a 3840x1080 frame with bounds (1920,0,3840,1080) yields its
	 * right half stretched to 3840x1080.
	 */
	public Bitmap cropToMonitor(Bitmap full) {
		if (full == null) { return null; }
		if (resolution.x == 0) { return full; }
		if ((full.getWidth() != resolution.x) || (full.getHeight() != resolution.y)) { return null; }
		Rect r = getBounds();
		if (r.width() == 0) { return full; }
		try {
			Bitmap crop = Bitmap.createBitmap(full, r.left, r.top, r.width(), r.height());
			return Bitmap.createScaledBitmap(crop, full.getWidth(), full.getHeight(), true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Point getResolution() {
		return resolution;
	}

	/**
	 * Precedence is the explicit bounds, then rects[currentIndex], then an empty Rect; an
	 * out-of-range index is wrapped to 0 here.
	 */
	public Rect getBounds() {
		Rect r = new Rect();
		if (bounds != null)
			return bounds;
		if (rects == null || rects.length == 0)
			return r;

		if (currentIndex >= rects.length) {
			currentIndex = 0;
		}
		return rects[currentIndex];
	}

	public boolean hasMultipleMonitors() {
		if (!isBasicSupported()) { return false; }
		return (monitorCount > 1);
	}

	public boolean isLatest() {
		return latest;
	}

	public boolean isFullySupported() {
		return fullSupported;
	}

	public boolean isBasicSupported() {
		return basicSupported;
	}

	/**
	 * Steps currentIndex through 0..monitorCount-1, so with 3 monitors index 2 goes to 0;
	 * getBounds still prefers explicit bounds if they are set.
	 */
	public Rect nextMonitor() {
		if (monitorCount == 0) {
			currentIndex = 0;
		} else {
			currentIndex++;
			currentIndex %= monitorCount;
		}
		return getBounds();
	}
	
	public void onMonitorChanged() {
		
	}

	/**
	 * With one monitor or none the selection is pinned to 1. Otherwise it cycles 1..monitorCount:
	 * with 3 monitors it goes 1→2→3→1, and the initial -1 also becomes 1.
	 */
	public int nextSelected() {
		if (monitorCount <= 1) {
			selected = 1;
			return selected;
		}

		int next;
		next = selected + 1;
		if (next > monitorCount) {
			next = -1;
		}
		if (next == -1) {
			next = 0;
		}
		selected = (next == 0 ? 1 : next);
		return selected;
	}

	/**
	 * Needs at least six integers: count, selection, left, top, right and bottom; further tokens
	 * are parsed but ignored. "2,1,0,0,1920,1080" gives two monitors, selection 1 and bounds
	 * (0,0,1920,1080). A non-number returns false without reset, so the earlier state is kept.
	 */
	public boolean parseBounds(String text) {
		text = (text == null ? "" : text);
		if (text.equals("")) {
			reset();
			return false;
		}
		// Each ",," becomes ",", so one empty field is dropped, but ",,," leaves ",," and its
		// empty token then fails to parse.
		text = text.replace(",,", ",");
		String[] token = text.split(",");
		
		if (token.length < 6) {
			Log.e(TAG, "monitor info error:" + text);
			reset();
			return false;
		}
		int value = 0;
		int count = 0;
		int sel = -1;
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		int i = 0;
		for (String s : token) {
			try {
				value = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return false;
			}
			
			switch (i) {
			case 0:
				count = value;
				break;
				
			case 1:
				sel = value;
				break;
				
			case 2:
				left = value;
				break;
				
			case 3:
				top = value;
				break;
				
			case 4:
				right = value;
				break;
				
			case 5:
				bottom = value;
				break;
			}
			i++;
		}
		monitorCount = count;
		selected = sel;
		if (monitorCount <= 1) { selected = 1; }
		bounds = new Rect(left, top, right, bottom);
		return true;
	}

	public void setResolution(int x, int y) {
		resolution.x = x;
		resolution.y = y;
	}
	
	/**
	 * Format is a count followed by left, top, width and height per monitor, converted with right
	 * = left + width and bottom = top + height. "2,0,0,1920,1080,1920,0,1280,1024" gives
	 * (0,0,1920,1080) and (1920,0,3200,1024).
	 */
	public boolean parseRects(String text) {
		text = (text == null ? "" : text);
		if (text.equals("")) {
			reset();
			return false;
		}
		text = text.replace(",,", ",");
		String[] token = text.split(",");
		
		if (token.length == 0) {
			Log.e(TAG, "monitor info error:" + text);
			reset();
			return false;
		}
		
		int count = 0;
		
		try {
			count = Integer.parseInt(token[0]);
		} catch (NumberFormatException e) {
			reset();
			e.printStackTrace();
			return false;
		}
		
		if (count <= 0) {
			Log.e(TAG, "monitor cnt = " + count);
			reset();
			return false;
		}
		int value = 0;
		int left = 0;
		int top = 0;
		int width = 0;
		// Sized by the smaller of the declared count and the number of complete groups of four.
		// Extra groups are skipped, and a short list leaves fewer rects than monitorCount, which
		// getBounds tolerates by wrapping the index.
		Rect[] rs = new Rect[Math.min(count, (token.length - 1) / 4)];
		
		int r = 0;
		for (int i = 1; i < token.length; i++) {
			try {
				value = Integer.parseInt(token[i]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return false;
			}
			
			switch ((i - 1) % 4) {
			case 0:
				left = value;
				break;
				
			case 1:
				top = value;
				break;
				
			case 2:
				width = value;
				break;
				
			case 3:
				if (r < rs.length) {
					rs[r] = new Rect(left, top, left + width, top + value);
				}
				r++;
				break;
			}
		}
		monitorCount = count;
		rects = rs;
		if (currentIndex >= count) { 
			currentIndex = 0; 
		}
		return true;
	}

	/**
	 * Only the second and third integers are kept, as x and y; at least five tokens are required,
	 * and the rest are only checked to be numbers.
	 */
	public boolean parseOffset(String text) {
		text = (text == null ? "" : text);
		if (text.equals("")) {
			reset();
			return false;
		}
		text = text.replace(",,", ",");
		String[] token = text.split(",");
		if (token.length < 5) {
			Log.e(TAG, "monitor info error:" + text);
			reset();
			return false;
		}
		int x = 0;
		int y = 0;
		int value = 0;
		int i = 0;
		for (String s : token) {
			try {
				value = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return false;
			}
			
			switch (i) {
			case 1:
				x = value;
				break;
				
			case 2:
				y = value;
				break;
				
			}
			i++;
		}
		offset.x = x;
		offset.y = y;
		return true;
	}

	public void checkVersion(String str) {
		VersionComparator cmp = new VersionComparator();
		if (cmp.compare(str, minVersion) < 0)  {
			basicSupported = false;
		} else {
			basicSupported = true;
		}
		if (cmp.compare(str, maxVersion) < 0)  {
			fullSupported = false;
		} else {
			fullSupported = true;
		}
		if (cmp.compare(str, newVersion) < 0)  {
			latest = false;
		} else {
			latest = true;
			// Reaching newVersion also forces the selection to the first monitor.
			selected = 1;
		}
	}

}
