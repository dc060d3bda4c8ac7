/*
 * Lets the user pick a map point, optionally through a place search, and returns it as a "lat,lng"
 * string. onCreate requests the map asynchronously; onMapReady places a default marker, attaches
 * camera listeners and then handles the launch intent, which is either a search query or a stored
 * coordinate. A search is saved to the recent suggestions and geocoded on a background
 * GeocodeTask, which moves the camera when it finds an address. finishWithLocation records the
 * camera target and sets resultSet; onPause then inserts or updates the locations row, but only
 * when the location extras were present.
 */
package com.zennolin.ProfileScheduler;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

public class ShowMapActivity extends android.support.v7.app.AppCompatActivity
							 implements com.google.android.gms.maps.OnMapReadyCallback {
	/**
	 * Stays null until onMapReady and is set back to null in onDestroy, so code that uses the map
	 * has to run after the callback.
	 */
	com.google.android.gms.maps.GoogleMap map;
	com.google.android.gms.maps.model.Marker marker;
	/**
	 * Written by geocodeLocation on the background thread and read by moveCameraToLocation on the
	 * UI thread.
	 */
	private Address address;
	/**
	 * Holds the current point; finishWithLocation replaces it with the camera target, and onPause
	 * formats that value for storage.
	 */
	private LatLng location;
	private Intent resultIntent;
	private String searchProvider;
	/**
	 * Only finishWithLocation sets this, so leaving by the home button or back does not write to
	 * the database in onPause.
	 */
	private boolean resultSet = false;
	/**
	 * Both come from the intent extras; an empty id together with a non-empty name means a new
	 * location.
	 */
	private String locationId;
	private String locationName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.map_layout);
		
		Button refresh = (Button)findViewById(R.id.setLocationButton);
		
		// Get a handle to the Map Fragment
	    SupportMapFragment mapFragment = (SupportMapFragment) 
	    		getSupportFragmentManager()
	        .findFragmentById(R.id.map);
	    // The map arrives later through onMapReady. The map field stays null until then, so intent
	    // handling waits for that callback.
	    mapFragment.getMapAsync((com.google.android.gms.maps.OnMapReadyCallback) this);
	     
	    String name = getIntent().getStringExtra("location_name");
	    
	    // Configure actionbar
	    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
	    if ( (name == null) || (name.equals("")) )
	    	// Set activity title to Location
	    	actionBar.setTitle(R.string.location_title);
	    else
	    	// Set activity title to the Location Name
	    	actionBar.setTitle(name);
	    
	    actionBar.setHomeButtonEnabled(true);
	    
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    
	    // The debug flag is checked first, so it wins when both flags are set; the same authority
	    // is used both to save recent queries and to clear them.
	    searchProvider = "com.zennolin.ProfileScheduler.SearchSuggestionsProvider";
	    if(FeatureFlags.isDebug)
	    	searchProvider = "com.zennolin.ProfileSchedulerPlus.SearchSuggestionsProvider";
	    else if(FeatureFlags.isPro)
	    	searchProvider = "com.zennolin.ProfileSchedulerNDoo.SearchSuggestionsProvider";

	    
	    // Created once here and filled with the coordinate in finishWithLocation.
	    resultIntent = new Intent();
	    
	    refresh.setOnClickListener(new ShowMapRefreshListener(this));
	    
	}
	
	@Override
	public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
		this.map = map;
        map.setMyLocationEnabled(true);
        
        // Default position until a coordinate or the last known location is available
        location = 
                new LatLng(51.48, 0);
        
        System.out.println("marker");
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(location));
        marker = map.addMarker(new MarkerOptions().position(location)); 
	    
		// One listener is attached for the camera going idle and another for camera movement; both
		// receive this activity.
		map.setOnCameraIdleListener(new ShowMapCameraListener(this));
        
        map.setOnCameraMoveListener(new ShowMapCameraIdleListener(this));
        
        // Intent handling happens here, not in onCreate, because it moves the map camera.
        handleIntent(getIntent());

	}
	
	@Override
	public void onNewIntent(Intent intent) {
	    // Storing the new intent means later getIntent calls return the latest search or
	    // coordinate.
	    setIntent(intent);
	    handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	    	System.out.println("searching action");
	        String query = intent.getStringExtra(SearchManager.QUERY);

			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
			            searchProvider, 1);
			suggestions.saveRecentQuery(query, null);
			
			searchLocation(query);
	        
	    } else {
	    	// These extras are read again for each non-search intent and overwrite the previous
	    	// values.
	    	locationId = intent.getStringExtra("location_id");
    		locationName = intent.getStringExtra("location_name");
    		
    		String coordinate = intent.getStringExtra("location_coordinate");
    		try {
    			if( (coordinate == null) || (coordinate.equals("")))
        			moveToLastKnownLocation();
    			else{
    				
    				// Expects "lat,lng"; for example, "51.500000,-0.120000" splits at index 9 into
    				// 51.5 and -0.12. A missing comma or a leading comma falls back to the last
    				// known location, and non-numeric parts throw into the catch below, which
    				// leaves the camera where it is.
    				int commaPosition = coordinate.indexOf(",");
    				if(commaPosition > 0){
    					double lat = Double.parseDouble(coordinate.substring(0, commaPosition));
    					double lng = Double.parseDouble(coordinate.substring(commaPosition+1, coordinate.length()));
    					
    					// Move to the coordinate
    					location = new LatLng(lat, lng);
    					map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(location, 13));
    				}
    				else{
    					moveToLastKnownLocation();
    				}
    			}

    		}
    		catch (Exception e) {
    			e.printStackTrace();
    			Log.e("ERROR", "Error occured getting coordinate from intent");
    		}
	        
	    }
	}
	
	final void finishWithLocation(){
		
		// The chosen point is the camera's center, not the marker position.
		location = map.getCameraPosition().target;
		
		// Locale.US forces a dot as the decimal separator, so the comma stays the only separator;
		// for example, 51.48, 0 becomes "51.480000,0.000000".
		resultIntent.putExtra(
				"location_coordinate", 
				String.format(Locale.US, "%.6f", location.latitude) +
				"," +
				String.format(Locale.US, "%.6f", location.longitude));
		setResult(RESULT_OK, resultIntent);
		resultSet = true;
		this.finish();
	}
	
	private void searchLocation(String location){
		Log.d("DEBUG", "searching1..."+ location);
		// Geocoding is a blocking network lookup, so it runs on the AsyncTask's background thread.
		new GeocodeTask().execute(location);
	}
	
	private boolean geocodeLocation(String name) {
		boolean addressFound = false;
		try{
			Geocoder geoCoder = new Geocoder(
		            this, Locale.getDefault());

		    // Asks for up to five matches but keeps only the first; on an exception or no match
		    // the result is false and address keeps its earlier value.
		    List<Address> addresses = geoCoder.getFromLocationName(
		            name, 5); 

		    int maxLines = addresses.size();

		    Log.d("DEBUG", "searching...");
		    if(maxLines == 0)
		    {
		    	addressFound = false;
		    }
		    else{
		    	address = addresses.get(0);
		    	addressFound = true;
		    }
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return addressFound;
	}
	
	private void moveCameraToLocation(){
		// Null until a search has succeeded.
		if(address != null){
			// Move to the new address
    		LatLng location = new LatLng(
    				address.getLatitude(), 
    				address.getLongitude());
    		map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(location, 13));
		}
	}
	
	private void moveToLastKnownLocation(){
		Criteria criteria = new Criteria();
	    LocationManager locationManager = 
	    		(LocationManager) getSystemService(
	    				Context.LOCATION_SERVICE);
	    // With enabledOnly set to false, getBestProvider may return a disabled provider; a null
	    // last fix falls back to the same default point as onMapReady.
	    Location myLocation = 
	    		locationManager.getLastKnownLocation(
	    				locationManager.getBestProvider(criteria, false));
	    if(myLocation != null){
	    	double latitude = myLocation.getLatitude();
	        double longitude = myLocation.getLongitude();
	     
	        // Move to the last known position
			location = 
	                new LatLng(latitude, longitude);
	    }
	    else{
	        location = 
	                new LatLng(51.48, 0);
	    }
	    
	    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(location, 13));
	}
	
	private void clearSearchHistory(){
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
	            searchProvider, 1);
		suggestions.clearHistory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    switch(item.getItemId()) {
	    case android.R.id.home:
	    	// app icon in action bar clicked; go home
		    finish();
		    break;
	    case R.id.action_search:
	    	// Call default onSearchRequested() to open the search dialog
	    	onSearchRequested();
	        break;
	    case R.id.action_clear:
	    	clearSearchHistory();
	        break;
        default:
            return super.onOptionsItemSelected(item);

	    }
		// Returning true marks the menu item as handled; unknown items are passed on through the
		// default branch.
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		int rowId;
		// onPause opens its own adapter and closes it at the end of the method.
		DbAdapter database = new DbAdapter(this);
		
		Log.d("DEBUG", "on pause");
		
		try{
			database.open();
		}
		catch(SQLException e) {
		}
		
		if ((locationId != null) && (locationName != null) && resultSet) {
			// A new row gets the current row count as its order, which appends it after the
			// existing rows.
			if(locationId.equals("") && !locationName.equals("")){
	    		// Add new location
	    		database.insertLocation(
	    								// Row Order
	    								database.countRows("locations"), 
	    								1000,
	    								// Location Name
	    								locationName, 
	    								// Coordinate of location 
	    								String.format(Locale.US, "%.6f", location.latitude) +
					    				"," +
					    				String.format(Locale.US, "%.6f", location.longitude));
	    		Log.d("DEBUG", "insert location");

			}
			else if (!locationId.equals("") && !locationName.equals("")) {
				// Update selected location
				rowId = Integer.parseInt(locationId);
				
				Cursor cursor = database.queryById("locations", rowId);
		        if(cursor != null){
		    		try{
		    			if(cursor.moveToFirst()){
		    				// A stored order of -1 means no order is set, so the row id is used
		    				// instead; otherwise the existing order is kept.
		    				int row_order = cursor.getInt(cursor.getColumnIndex("row_order"));
		    				if(row_order != -1)
		    					rowId = row_order;
		    			}
		    		}
		    		catch(Exception ex){
		    			ex.printStackTrace();
		    		}
		            finally {
		            	cursor.close();
		            }
		            
		    		// The original id stays the key of the update; only the order, the name and
		    		// the coordinate are rewritten.
		    		database.updateLocation(Integer.parseInt(locationId), 
		    								// Row Order
		    								rowId, 
		    								1000, 
		    								// Location Name
		    								locationName, 
		    								// Coordinate of location 
		    								String.format(Locale.US, "%.6f", location.latitude) +
						    				"," +
						    				String.format(Locale.US, "%.6f", location.longitude));
		    	}
	    		Log.d("DEBUG", "update location");
	    		
			}
		}
		database.close();
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);
        
        // Get the search menu item.
        if (Build.VERSION.SDK_INT >= 11) {
            // Verify the SDK version to use SearchManager correctly.
            SearchManager searchManager =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView =
                    (SearchView) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
            // Assumes current activity is the searchable activity.
            if (searchView != null) {
                // Connects the action-bar search field to this activity's searchable
                // configuration, so submitted queries come back through onNewIntent as
                // ACTION_SEARCH.
                searchView.setSearchableInfo(
                        searchManager.getSearchableInfo(getComponentName()));
                searchView.setIconifiedByDefault(true); // Collapse by default
            }
        }
        return true;
    }
	
	@Override
	protected void onDestroy(){
		map = null;
		
		super.onDestroy();
	}

	private class GeocodeTask extends AsyncTask<String, Integer, Boolean> {
	    protected Boolean doInBackground(String... locations) {
	        return geocodeLocation(locations[0]);
	    }

	    protected void onPostExecute(Boolean addressFound) {
	        // The map check covers a task that finishes after onDestroy has set the map to null.
	        if(addressFound && map != null){
	        	moveCameraToLocation();
	        }
	        	
	    }
	}
}
