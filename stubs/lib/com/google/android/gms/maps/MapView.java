// Stand-in for the Google Maps MapView: a plain replacement for the library that no registry here serves; called members only.
// It draws the GoogleMap's state plainly: a background whose colour tells the map type (light
// for normal, dark green for hybrid), each polyline in its colour and each marker as a red dot,
// placed around the camera centre by an equirectangular projection scaled by the zoom.
// Layouts declare it by its full name: <com.google.android.gms.maps.MapView android:id="@+id/map" .../>.
// getMapAsync calls back once the view is laid out; like the real view it shows nothing while not
// resumed (onResume to onPause).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class MapView extends View {

	private final GoogleMap map = new GoogleMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean resumed;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// as the real map, ready once the view has been laid out (shown)
	public void getMapAsync(final OnMapReadyCallback callback) {
		addOnLayoutChangeListener(new OnLayoutChangeListener() {
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				removeOnLayoutChangeListener(this);
				callback.onMapReady(map);
			}
		});
		requestLayout();
	}

	/**
	 * Empty here; the real view needs these lifecycle calls forwarded from its activity to work.
	 */
	public void onCreate(Bundle savedInstanceState) {}
	public void onResume() {
		resumed = true;
		postInvalidate();
	}
	public void onPause() {
		resumed = false;
		postInvalidate();
	}
	public void onDestroy() {}
	public void onLowMemory() {}
	public void onSaveInstanceState(Bundle outState) {}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!resumed)
			return;
		float density = getResources().getDisplayMetrics().density;
		canvas.drawColor(map.mapType == GoogleMap.MAP_TYPE_HYBRID ? Color.rgb(0x2E, 0x4A, 0x2E) : Color.rgb(0xEE, 0xEB, 0xE3));
		paint.setStyle(Paint.Style.STROKE);
		for (Polyline line : map.polylines) {
			List<LatLng> points = line.getPoints();
			paint.setColor(line.getColor());
			// Scaled by density, unlike the real map, which takes a polyline's width in screen
			// pixels.
			paint.setStrokeWidth(Math.max(1, line.getWidth() * density));
			for (int i = 1; i < points.size(); i++)
				canvas.drawLine(x(points.get(i - 1), density), y(points.get(i - 1), density), x(points.get(i), density), y(points.get(i), density), paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		for (Marker marker : map.markers)
			if (marker.getPosition() != null)
				canvas.drawCircle(x(marker.getPosition(), density), y(marker.getPosition(), density), 6 * density, paint);
	}

	// Pixels per degree: a 256 dp wide world at zoom 0, doubled at each zoom step.
	private float scale(float density) {
		return (float) (256 * Math.pow(2, map.zoom) / 360) * density;
	}

	private float x(LatLng p, float density) {
		return getWidth() / 2f + (float) (p.longitude - map.center.longitude) * scale(density);
	}

	private float y(LatLng p, float density) {
		return getHeight() / 2f - (float) (p.latitude - map.center.latitude) * scale(density);
	}
}
