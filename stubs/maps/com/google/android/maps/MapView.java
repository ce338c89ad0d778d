/*
 * Stand-in for the Google Maps v1 library (com.google.android.maps), which no registry serves.
 * It keeps a centre and a zoom level, draws its overlays and lays out its children at their
 * points. Like the real view with a key that the maps service refuses, it draws no map tiles;
 * the API key is neither checked nor needed.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;
	// Spans asked for before the view had a size, applied at its first layout.
	private int mPendingLatSpan = -1;
	private int mPendingLonSpan = -1;

	public MapView(Context context, String apiKey) {
		super(context);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(232, 226, 208));
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	/** The latitude shown from the top edge to the bottom edge, in microdegrees. */
	public int getLatitudeSpan() {
		return mProjection.fromPixels(0, 0).getLatitudeE6()
				- mProjection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	/** The longitude shown from the left edge to the right edge, in microdegrees. */
	public int getLongitudeSpan() {
		return (int) Math.round(getWidth() * 360E6 / (256.0 * Math.pow(2, mZoom)));
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		requestLayout();
		invalidate();
	}

	int setZoom(int zoom) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		requestLayout();
		invalidate();
		return mZoom;
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (getWidth() == 0 || getHeight() == 0) {
			mPendingLatSpan = latSpanE6;
			mPendingLonSpan = lonSpanE6;
			return;
		}
		int zoom = MAX_ZOOM;
		setZoom(zoom);
		while (zoom > MIN_ZOOM && (getLatitudeSpan() < latSpanE6 || getLongitudeSpan() < lonSpanE6)) {
			setZoom(--zoom);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mPendingLatSpan >= 0 && w > 0 && h > 0) {
			zoomToSpan(mPendingLatSpan, mPendingLonSpan);
			mPendingLatSpan = -1;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, true);
		}
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
	}

	/** A tap goes to the overlays, the topmost first, until one takes it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--) {
				if (mOverlays.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int x = lp.x;
			int y = lp.y;
			if (lp.point != null) {
				Point p = mProjection.toPixels(lp.point, null);
				x += p.x;
				y += p.y;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if ((lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
				x -= w / 2;
			}
			if ((lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
				y -= h;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0, 0,
				LayoutParams.TOP_LEFT);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/** Places a child at a point of the map, moved by x and y pixels and aligned there. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int TOP_LEFT = Gravity.TOP | Gravity.LEFT;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
