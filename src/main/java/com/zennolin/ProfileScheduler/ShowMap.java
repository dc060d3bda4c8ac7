/*
 * Shows a map on which the user picks a position and returns it to the caller as a "lat,long"
 * string extra. onCreate reads any incoming coordinate, or else starts a one-shot location
 * request, and then opens the search box. Searches arrive through onNewIntent, and a background
 * thread geocodes them. It reports back through the UI-thread handler, which moves the map to the
 * first result. MapOverlay draws a marker at the view's center, and the set-location button
 * returns the map center under that marker.
 */
package com.zennolin.ProfileScheduler;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;
import java.util.Locale;

public class ShowMap extends MapActivity {
	private MapView mapView;
	private MapController mapController;
    private LocationManager locationManager;
    /**
     * Written by the geocoding thread and read by updateLocation on the UI thread; it keeps the
     * last successful result, because a failed search does not clear it.
     */
    private Address address;
    /**
     * Last position in microdegrees, overwritten by the intent coordinate, a location fix, a
     * search result and the final selection.
     */
    private GeoPoint point;
    private ProgressDialog pDialog;
    private Button mSetLocationButton;
    private String mAuthority;
    
	private Intent returnIntent;

    private boolean bGpsEnabled;
    private boolean bNetworkEnabled;
    private GeoUpdateHandler geoUpdateHandler;

	/**
	 * Set from the display in onCreate and then replaced by the map view's size on the first
	 * overlay draw; the marker is drawn at their halves.
	 */
	private int width = 0;
	private int height = 0;
	/**
	 * Cleared after the first measurement, so the center pixel is read only once.
	 */
	private boolean bGetMapCenter = true;
	    

    /**
     * Created on the UI thread, so updateLocation() runs there. The search thread sends a message
     * when it finishes; what is 0 only when geocoding found an address.
     */
    private Handler handler  = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages can arrive after onDestroy has nulled these fields; this return keeps them
			// from being used.
			if (pDialog == null || mapController == null) return;
			if (msg.what == 0) updateLocation();
			pDialog.dismiss();
		}
    };

    /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("orientationPref", false))
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.map_layout);
        
        // SearchRecentSuggestions
        mAuthority = "com.zennolin.ProfileScheduler.SearchSuggestionsProvider";
    	if (ProfileValues.mProVersion) {
    	    mAuthority = "com.zennolin.ProfileSchedulerPlus.SearchSuggestionsProvider";
    	} else if (ProfileValues.mNDoo) {
    	    mAuthority = "com.zennolin.ProfileSchedulerNDoo.SearchSuggestionsProvider";
    	}
        
        returnIntent = new Intent();
        // Expected as "lat,long", for example "51.5,-0.12".
        String locationCoordinate = getIntent().getStringExtra("location_coordinate");

        // default map position
        double init_lat = 51.48;
        double init_long = 0.0;
        boolean bLocationFound = false;
        
        try {
        	// When the extra is absent the string is null and equals throws; the catch below then
        	// leaves the defaults in place.
        	if (!locationCoordinate.equals("")) {
	            int index = locationCoordinate.indexOf(",");
	            // A missing comma (-1) or a leading comma (0) keeps the defaults; "51.5,-0.12" has
	            // index 4, giving lat 51.5 and long -0.12.
	            if (index > 0) {
	                init_lat = Double.parseDouble(locationCoordinate.substring(0,index));
	                init_long = Double.parseDouble(locationCoordinate.substring(index+1,locationCoordinate.length()));
	                bLocationFound = true;
	            }
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.e("ERROR", "Error occured getting coordinate from intent");
        }

        mapView = (MapView)findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);

        mSetLocationButton = (Button)findViewById(R.id.setLocationButton);

        mapController = mapView.getController();
        mapController.setZoom(14);
        
        // go to my current location if location not selected
        if (!bLocationFound) gotoMyLocation();
          
        // GeoPoint takes microdegrees, so 51.48 becomes 51480000.
        point = new GeoPoint((int)(init_lat*1000000),(int)(init_long*1000000));
    	mapController.animateTo(point);
          
    	MapOverlay mapOverlay = new MapOverlay();
        List<Overlay> listOfOverlays = mapView.getOverlays();
        // Clearing leaves the marker as the only overlay.
        listOfOverlays.clear();
        listOfOverlays.add(mapOverlay);
        mapView.invalidate();
          
        // Opens the search box at once; the query returns through onNewIntent.
        onSearchRequested();

        mSetLocationButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            setLocationResult();
          }
        });

        Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();    
    }
    
    @Override
	protected boolean isRouteDisplayed() {
        return false;
    }
    
	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls see the search intent rather than the launching
		// one.
		setIntent(intent); 
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {    
	    if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
	        String query = intent.getStringExtra(SearchManager.QUERY);
	        
	        // Mode 3 combines DATABASE_MODE_QUERIES and DATABASE_MODE_2LINES, which must match the
	        // provider's configured mode.
	        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, mAuthority, 3);
	        suggestions.saveRecentQuery(query, null);
	        
	    	searchLocation(query);
	    }
	}

	private void searchLocation(final String query) {
        // Indeterminate and not cancelable; only the handler dismisses it.
        pDialog = ProgressDialog.show(this, "", getString(R.string.searching_msg), true, false);

        // Geocoder can block on network I/O, so it runs off the UI thread and reports only a
        // success flag to the handler.
        Thread thread = new Thread() {
		      @Override
		      public void run() {
			      boolean result = getGeoLocation(query);
			      if (result) {
			    	  handler.sendEmptyMessage(0);
			      }
			      else {
			    	  handler.sendEmptyMessage(1);
			      }
		      }
        };
        thread.start();
	}

	private boolean getGeoLocation(String query) {
		boolean found = false;
      	try{
      		Geocoder geoCoder = new Geocoder(getApplicationContext(), Locale.getDefault());
      		
      		// Up to five matches are requested, but only the first is kept.
      		List<Address> results = geoCoder.getFromLocationName(query, 5);
      		int entrySize = results.size();
      		if(entrySize == 0){
		        Log.d("DEBUG", "no location found");
		        found = false;		        
		    }
		    else{
		    	address = (Address) results.get(0);
		        found = true;
		    }
      	}
		catch (Exception e) {
		}
		
		return found;
	}

	private void setLocationResult() {
		GeoPoint centerGp = mapView.getMapCenter();
		Point screenPts = new Point();
		// Converting the center to pixels and back yields the point under the center pixel, where
		// the marker sits.
		mapView.getProjection().toPixels(centerGp, screenPts);
		point = mapView.getProjection().fromPixels(screenPts.x, screenPts.y);
		 
        returnIntent.putExtra(
				"location_coordinate", (point.getLatitudeE6()/1E6) + "," + (point.getLongitudeE6()/1E6));

		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private class MapOverlay extends com.google.android.maps.Overlay
	  {
	      @Override
	      public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when)
	      {
	          super.draw(canvas, mapView, shadow);
	         
	          if (bGetMapCenter) { 
		          GeoPoint centerGp = mapView.getMapCenter();		    		
		    	  Point screenPts = new Point();
	
		    	  mapView.getProjection().toPixels(centerGp, screenPts);
	
		    	  if ((width != 0) && (height != 0)) {
		    		  // The center pixel doubled gives the view size; for example, center
		    		  // (240,300) gives 480 by 600.
		    		  width = screenPts.x * 2;
		    		  height = screenPts.y * 2;
		    		  bGetMapCenter = false;
		    	  }
	          }

		      // draw resource on screen
	          Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.list_places);
  	          // The offsets of 21 and 42 shift the bitmap left of and above the center point.
  	          canvas.drawBitmap(bmp, (width/2)-21, (height/2)-42, null);
              
	          // Returning true from this draw asks the map to redraw right away.
	          return true;
	      }
	  }

	
	private void updateLocation() {
		// address is null until a search has succeeded.
		if (address != null) {
			point = new GeoPoint((int)(address.getLatitude()*1000000), (int)(address.getLongitude()*1000000));
    		mapController.animateTo(point);
    		mapView.invalidate();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
 		inflater.inflate(R.menu.search_menu, menu);
 		return true;
 	}
    
    private boolean gotoMyLocation() {
    	SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
	 	// "2" excludes GPS, "1" excludes the network provider, and the default "0" allows both.
	 	String locationProviderPref = SP.getString("locationProviderPref", String.valueOf(0));
    	
    	if (locationManager == null) {
    		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    	}
		try {
    		// If the check throws, the flag keeps its earlier value, which is false the first
    		// time.
    		bGpsEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )
    			&& !locationProviderPref.equals(String.valueOf(2));
		} catch (Exception ex) {}
    	try {
    		bNetworkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )
    			&& !locationProviderPref.equals(String.valueOf(1));
    	} catch (Exception ex) {}
    		
    	if ( bGpsEnabled || bNetworkEnabled) {
    		if (geoUpdateHandler == null) geoUpdateHandler = new GeoUpdateHandler();
    		else locationManager.removeUpdates(geoUpdateHandler);
    		// GPS is preferred when allowed; requests use a 60000 ms minimum interval and a 0 m
    		// minimum distance.
    		if ( bGpsEnabled )
    			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, geoUpdateHandler);
    		else
    			locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 60000, 0, geoUpdateHandler);

    		return true;
    	} else {
    		return false;
    	}
    }

	/**
	 * Used as a one-shot listener: the first fix moves the map and then unregisters it.
	 */
	public class GeoUpdateHandler implements LocationListener {
		public void onLocationChanged( Location location ) {
			try {
				int lat = (int) ( location.getLatitude() * 1E6 );
				int lng = (int) ( location.getLongitude() * 1E6 );
	
				point = new GeoPoint(lat, lng);
				mapController.animateTo(point);
				
				// Unregistering stops later fixes from pulling the map away from where the user
				// has panned.
				if (locationManager!=null)locationManager.removeUpdates( this );
			}
			catch (Exception e) {
			}
		}
	 
		public void onProviderDisabled( String provider ){
		}
	 	 
		public void onProviderEnabled( String provider ){
		}
	 	 
		public void onStatusChanged( String provider, int status, Bundle extras ){
		}
	}
	
    private void clearSuggestion() {
    	SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, mAuthority, 3);
    	suggestions.clearHistory();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
 		switch (item.getItemId()) {
	 		case R.id.search_menu:
	 			onSearchRequested();
	 			return true;
	 		case R.id.mylocation_menu:
	 			gotoMyLocation();
	 			return true;
	 		case R.id.clear_menu:
	 			clearSuggestion();
	 			return true;
	 		default:
	 			return super.onOptionsItemSelected(item);            	        	
 		}
    }

    @Override
	protected void onPause() {		
		super.onPause();
	}
		
    @Override
	protected void onDestroy() {
    	// Unregisters the listener so no fix arrives after teardown; the handler's null checks
    	// cover search messages that are still in flight.
    	if (locationManager != null && geoUpdateHandler != null) locationManager.removeUpdates(geoUpdateHandler);
    	mapController = null;
    	mapView = null;
    	locationManager = null;
    	pDialog = null;
    	address = null;
    	point = null;

    	mSetLocationButton = null;
    	
		super.onDestroy();
	}
}
