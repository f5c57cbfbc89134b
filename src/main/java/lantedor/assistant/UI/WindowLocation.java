/*
 * Shows the unit's current position and travelled route on a Google map, with distance and speed
 * labels. The constructor fills the form and, outside the simulator, asks the MapView for its map;
 * onMapReady stores it, places a marker and creates the first route polyline. Each refreshLocation
 * posts _refreshPointOnMap to the UI thread, which moves the marker and appends the engine's new
 * points to the current polyline. It starts a fresh polyline when the route passes 1000 points or
 * the started state changes. The engine's point list is shared: this class clears and trims it to
 * keep it aligned with the polyline.
 */
package lantedor.assistant.UI;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import lantedor.assistant.AssManager;
import lantedor.assistant.BL.SV100AThread;
import lantedor.assistant.Common.Config;
import lantedor.assistant.Common.Labels;
import lantedor.assistant.Common.Time;
import lantedor.assistant.R;

public class WindowLocation extends Window100A implements OnMapReadyCallback{

	private GoogleMap mMap;
	/**
	 * 0 while the normal map is shown, 1 for hybrid; the map button and the label colours set in
	 * each refresh both read it.
	 */
	private int mapType = 0;
	/**
	 * Polyline being extended now; earlier ones stay on the map when it is replaced.
	 */
	private Polyline route;
	private Marker mMarker;
	private Boolean refreshPointsLocker = new Boolean(true);
	private MapView mapView;
	/**
	 * Counts refreshes that had a position; at 40 the camera recentres and the count restarts.
	 */
	private int iterator = 0;
	/**
	 * started() value seen at the last refresh; a change starts a new, differently coloured
	 * polyline. Because it starts at 0, a first refresh in any other state also starts one.
	 */
	private int lastStartetValue = 0;
	
	/**
	 * Skipped once the manager is closing, so no more map work is queued.
	 */
	public void refreshLocation(){
		if (!aManager.IsClosing())
			refreshPointOnMap();
	}
	
	public WindowLocation(AssManager aManager, View rootView) {	
		super(aManager, rootView);
		create();
		fillStartStopControls();
		fillStatusControls();
	}
	
	private void create(){
		fillForm();
		if (!Config.Simulator()){
			mapView = (MapView) rootView.findViewById(R.id.map);
			mapView.getMapAsync(this);
		}	
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		// Gestures start locked; the zoom button toggles them. Without a position yet, no marker
		// or camera move is made here, and the first refresh with a position adds the marker.
		LatLng point = ((SV100AThread)engine).GetCurrentGeoPoint();
		mMap.getUiSettings().setAllGesturesEnabled(false);
		if (point != null){
            mMarker = mMap.addMarker(new MarkerOptions().position(point).title("Current location"));
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(point, 15);
    		mMap.animateCamera(center);
        }
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.resetMinMaxZoomPreference();
        PolylineOptions polyLineOptions = new PolylineOptions();
        polyLineOptions.width(2);
        // Route colour follows the started state: 0 red, 2 yellow, 1 blue; any other value keeps
        // the PolylineOptions default colour.
        if (aManager.GetUnitInfo().started()==0)
        	polyLineOptions.color(Color.RED);
        else if (aManager.GetUnitInfo().started()==2)
        	polyLineOptions.color(Color.YELLOW);
        else if (aManager.GetUnitInfo().started()==1)   
        	polyLineOptions.color(Color.BLUE);
        polyLineOptions.geodesic(false);
        route = mMap.addPolyline(polyLineOptions);
        route.setPoints(new ArrayList<LatLng>());
	}	

	private void fillForm(){
		TextView textTitle = (TextView) rootView.findViewById(R.id.textViewTitle);
		if (textTitle!=null){
			textTitle.setText(Labels.Location);
			ImageView imageMarker = (ImageView) rootView.findViewById(R.id.imageMarker);
			imageMarker.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	if (!Config.Simulator())
	            		centerOnPoint();
	            }
	       	});
			ImageView imageMap = (ImageView) rootView.findViewById(R.id.imageMap);
			imageMap.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Switches between normal and hybrid maps. The label colour changes too, so
	            	// the text stays readable on satellite imagery. Nothing happens until the map
	            	// is ready.
	            	if (mMap == null)
	            		return;
	            	if (mapType==0){
	            		mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID); 	
	            		SetTextColor(R.id.textViewDistance, R.color.white);
	        			SetTextColor(R.id.textViewSpeed, R.color.white);
	            	}
	            	if (mapType==1){
	            		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	            		SetTextColor(R.id.textViewDistance, R.color.literki);
	        			SetTextColor(R.id.textViewSpeed, R.color.literki);
	            	}
	            	mapType++;
	            	if (mapType==2)
	            		mapType=0;	            	
	            }
	       	});
			// Toggles all map gestures, taking the zoom gesture setting as the current state,
			// tells the user and swaps the button image to match.
			ImageView imageEnableZoom = (ImageView) rootView.findViewById(R.id.imageEnebleZoom);
			imageEnableZoom.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mMap == null)
						return;
					if (mMap.getUiSettings().isZoomGesturesEnabled()){
						aManager.ShowMessage(Labels.LockGesture);
						mMap.getUiSettings().setAllGesturesEnabled(false);
						SetImageView(R.id.imageEnebleZoom, R.drawable.enable_zoom_);
					} else {
						aManager.ShowMessage(Labels.UnLockGesture);
						mMap.getUiSettings().setAllGesturesEnabled(true);
						SetImageView(R.id.imageEnebleZoom, R.drawable.enable_zoom);
					}
				}
			});
			if (CanDisplayBaner()){
		    	ImageView imgBaner = (ImageView) rootView.findViewById(R.id.baner);
		    	imgBaner.setBackgroundResource(R.drawable.baner);
			    }
		}	
	}
	
	private void refreshPointOnMap(){
		// Map objects are changed on the UI thread, so the update is posted there and runs while
		// holding refreshPointsLocker.
		aManager.GetStartActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	synchronized (refreshPointsLocker) {
            		_refreshPointOnMap();
				}   	
            }
        });
	}

	private void _refreshPointOnMap() {
		try {
			long t0 = Time.GetTime();
			LatLng point = ((SV100AThread)engine).GetCurrentGeoPoint();	
			LatLng last = null;
			if (point!=null){
				if (mMarker != null)
					mMarker.setPosition(point);
				else 
					mMarker = mMap.addMarker(new MarkerOptions().position(point).title("Current location"));
				// The marker moves on every refresh with a position, but the camera follows only
				// on every 40th one.
				iterator++;
				if (iterator == 40){
					mMap.moveCamera(CameraUpdateFactory.newLatLng(point));
					iterator = 0;
				}
			}
			int s = engine.GetListOfPoints().size();
			if (s>1){
				// Copies only points the polyline lacks: with 5 on the line and s = 8 in the
				// engine list, indices 5 to 7 are added and last holds index 7. The edited list is
				// passed back through setPoints so the map shows it.
				List<LatLng> points = route.getPoints();
				for (int i = points.size(); i < s; i++ ){
					last = engine.GetListOfPoints().get(i);
					points.add(last);
				}
				aManager.AddToLog("POINTS SIZE:" + s);
				route.setPoints(points);
				// Past 1000 points a new polyline is started from the last added point and the
				// engine list is cut back to that point, so both again hold the same points and
				// later refreshes copy from index 1. The old polyline stays on the map.
				if (s>1000){
					aManager.AddToLog("New ROUTE");
					PolylineOptions polyLineOptions = new PolylineOptions();
			        polyLineOptions.width(2);
			        if (aManager.GetUnitInfo().started()==0)
			        	polyLineOptions.color(Color.RED);
			        else if (aManager.GetUnitInfo().started()==2)
			        	polyLineOptions.color(Color.YELLOW);
			        else if (aManager.GetUnitInfo().started()==1)   
			        	polyLineOptions.color(Color.BLUE);
			        polyLineOptions.geodesic(false);
			        route = mMap.addPolyline(polyLineOptions);
			        List<LatLng> list = new ArrayList<LatLng>();
			        list.add(last);
			        route.setPoints(list);
			        engine.GetListOfPoints().clear();
			        engine.GetListOfPoints().addFirst(last);
				}
			} else {
				// With fewer than two engine points, route is replaced by a new empty polyline on
				// each such refresh.
				PolylineOptions polyLineOptions = new PolylineOptions();
		        polyLineOptions.width(2);
		        if (aManager.GetUnitInfo().started()==0)
		        	polyLineOptions.color(Color.RED);
		        else if (aManager.GetUnitInfo().started()==2)
		        	polyLineOptions.color(Color.YELLOW);
		        else if (aManager.GetUnitInfo().started()==1)   
		        	polyLineOptions.color(Color.BLUE);
		        polyLineOptions.geodesic(false);
		        route = mMap.addPolyline(polyLineOptions);
		        List<LatLng> list = new ArrayList<LatLng>();
		        route.setPoints(list);
			}
			// A change of started state starts a new polyline in the new colour and empties the
			// engine list, so copying begins again from index 0.
			if (lastStartetValue!=aManager.GetUnitInfo().started()){
				lastStartetValue = aManager.GetUnitInfo().started();
				PolylineOptions polyLineOptions = new PolylineOptions();
		        polyLineOptions.width(2);
		        if (aManager.GetUnitInfo().started()==0)
		        	polyLineOptions.color(Color.RED);
		        else if (aManager.GetUnitInfo().started()==2)
		        	polyLineOptions.color(Color.YELLOW);
		        else if (aManager.GetUnitInfo().started()==1)   
		        	polyLineOptions.color(Color.BLUE);
		        polyLineOptions.geodesic(false);
		        route = mMap.addPolyline(polyLineOptions);
		        List<LatLng> list = new ArrayList<LatLng>();
		        route.setPoints(list);
		        engine.GetListOfPoints().clear();
			}
			// Below 2000 m the distance is shown in whole metres, from 2000 m up in kilometres
			// with one decimal: 1234.6 gives 1235 m, 2345 gives 2.3 km. Commas become dots for
			// locales that format decimals with a comma.
			float d = engine.GetTotalDistance();
			if (d<500){
				String str = (Labels.Distance + String.format("%.0f", d) + " m").replace(",", ".");
				SetTextViewValue(R.id.textViewDistance, str);
			} else {
				if (d<2000){
					String str = (Labels.Distance + String.format("%.0f", d) + " m").replace(",", ".");
					SetTextViewValue(R.id.textViewDistance, str);
				} else {
					d = d / 1000;
					String str = (Labels.Distance + String.format("%.1f", d) + " km").replace(",", ".");
					SetTextViewValue(R.id.textViewDistance, str);
				}
			}
			// Labels are recoloured on each refresh to match the map type: literki on the normal
			// map, white on hybrid.
			if (mapType==0)
				SetTextColor(R.id.textViewDistance, R.color.literki);
			else
				SetTextColor(R.id.textViewDistance, R.color.white);
			SetTextViewValue(R.id.textViewSpeed, Labels.Speed + engine.GetSpeed() + " km/h");
			if (mapType==0)
				SetTextColor(R.id.textViewSpeed, R.color.literki);
			else
				SetTextColor(R.id.textViewSpeed, R.color.white);
			aManager.AddToLog("TIME:" + (Time.GetTime()-t0));
		} catch (Exception ex){
			// Any exception, for instance from mMap or route still being null before the map is
			// ready, is logged and shown to the user instead of leaving the UI thread.
			aManager.AddToLog("Error:" + ex.getMessage());
			aManager.ShowMessage("Error:" + ex.getMessage());
		}
	}
			
	/**
	 * Does nothing until both a position and the map exist.
	 */
	private void centerOnPoint(){
		LatLng point = ((SV100AThread)engine).GetCurrentGeoPoint();
		if (point != null && mMap != null)
			mMap.moveCamera(CameraUpdateFactory.newLatLng(point));
	}
	
	/**
	 * Turns a decimal degree string into degrees, minutes and seconds followed by a hemisphere
	 * suffix: "52.5" gives "52d 30m 0.00s " plus positive. Zero or below takes negative, and for
	 * negative input Java's remainder keeps the sign, so the parts carry a minus. Single-digit
	 * degrees and minutes get a leading zero. Unparsable input returns "Error:" with the exception
	 * message.
	 */
	public String formatLocation(String l, String positive, String negative){
		String result = "";
		try {
			double d = Double.valueOf(l);
			if (d>0)
				result = positive;
			else
				result = negative;
			double r = d % 1;
			int st = (int) (d - r);
			r = r * 60;
			r = r % 60;
			int m = (int) (r - (r % 1));
			r = r % 1;
			double sek = r * 60;
			sek = sek % 60;
			String stText = String.valueOf(st);
			if (stText.length()==1)
				stText = "0" + stText;
			String mText = String.valueOf(m);
			if (mText.length()==1)
				mText = "0" + mText;
			result = (stText + "d " + mText + "m " + String.format("%2.2fs ", sek)).replace(',', '.') + result;
		} catch (Exception ex){
			result = "Error:" + ex.getMessage();
		}
		return result;
	}
}
