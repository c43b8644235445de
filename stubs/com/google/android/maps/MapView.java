// Stand-in for the Google Maps add-on's MapView, which no registry serves and which renders map
// tiles: it draws a plain background with its overlays on top, keeps the centre and zoom that its
// MapController sets, and hands a tap to its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite = false;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? 0xFF2E4A2E : 0xFFE8E4D8);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint tapped = projection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(tapped, this)) {
					break;
				}
			}
		}
		return true;
	}
}
