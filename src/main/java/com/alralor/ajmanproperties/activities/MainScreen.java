/*
 * Home screen for browsing listings: it restores and switches Buy/Rent tabs, opens city search,
 * offers agent creation, and shows a server-reported listing count. The chosen tab is stored in
 * the DataHolder singleton, and a Buy or Rent click opens the property list with a search URL
 * built from that stored tab. The nearby button first needs coarse-location permission, then a
 * known location, which requestLocationAccess fills into the inherited mLastLocation. Only after
 * that does a GET run, and onResponse turns its reply into PropertyModel objects that the map
 * screen reads from DataHolder. The activity is the Volley listener for the nearby request only;
 * the count request uses its own anonymous listeners.
 */
package com.alralor.ajmanproperties.activities;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.databases.PropertyDatabase;
import com.alralor.ajmanproperties.models.PropertyModel;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.ProgressDialogue;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainScreen extends BaseAcitivity implements Response.ErrorListener, Response.Listener<JSONObject>
{
    /**
     * Request code sent with the coarse-location permission request and matched again in
     * onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_LOCATIONS = 9999;
    /**
     * Request code passed to startResolutionForResult, so the result of the system
     * location-settings dialog comes back tagged with it.
     */
    private final int REQUEST_LOCATION = 998;

    private Button buyBtn, rentBtn, nearByBtn, createAgentBtn;
    private ImageView menuBtn;
    private ProgressDialogue dialog;
    /**
     * Loaded in onCreate and read again in the nearby click handler, where the search distance
     * comes from it.
     */
    SharedPreferences pref;
    /**
     * Rebuilt as a new list on every nearby response that has at least one item, then handed to
     * DataHolder.
     */
    private List<PropertyModel> mProperties;
    private TextView propertiesCount, appVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the base activity's mFrameLayout, so it must happen before
        // any findViewById call below, or those calls would find nothing.
        getLayoutInflater().inflate(R.layout.activity_main_screen, mFrameLayout);
        // The request manager is set up before getPropertiesCount at the end of this method issues
        // its request.
        VolleyRequestManager.intializeManager(getApplicationContext());
        SplashScreen.initImageLoader(getApplicationContext());
        // The shared action bar's custom view is reused: its title is blanked and the right button
        // hidden with INVISIBLE, which keeps its space in the bar.
        TextView mTitleText = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        mTitleText.setText("");
        getSupportActionBar().getCustomView().findViewById(R.id.rightBtn).setVisibility(View.INVISIBLE);
        dialog = new ProgressDialogue(this);
        pref = getSharedPreferences("gabSharedData", MODE_PRIVATE);
        menuBtn = (ImageView) findViewById(R.id.menu_btn);
        buyBtn = (Button) findViewById(R.id.buy_btn);
        rentBtn = (Button) findViewById(R.id.rent_btn);
        nearByBtn = (Button) findViewById(R.id.nearBy_btn);
        createAgentBtn = (Button) findViewById(R.id.createAgent_btn);
        propertiesCount = (TextView) findViewById(R.id.properties_count);
        appVersion = (TextView) findViewById(R.id.appVersion);
        appVersion.setText(" 1.0.12");
        // Fires the count request asynchronously; the label is filled in later by its listeners.
        getPropertiesCount();
        // Restores the tab from the singleton so returning to this screen keeps the highlight: 1
        // selects Buy, 2 selects Rent, and any other value resets to 0 with neither highlighted.
        if (DataHolder.getInstance().getSelectedTab() == 1)
        {
            selectBuyTab();
        }
        else if (DataHolder.getInstance().getSelectedTab() == 2)
        {
            selectRentTab();
        }
        else
        {
            resetTabs();
        }

        buyBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clearing the city filter first makes searchProperties build the URL with
                // isSearch_by_city=0.
                DataHolder.getInstance().setSelectedCityCountry(null);
                DataHolder.getInstance().setIsSearchByCity(0);
                // The tab must be stored before searchProperties runs, because that method picks
                // Sale or Rent by reading the stored tab.
                selectBuyTab();
                searchProperties();
            }
        });

        rentBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DataHolder.getInstance().setSelectedCityCountry(null);
                DataHolder.getInstance().setIsSearchByCity(0);
                selectRentTab();
                searchProperties();
            }
        });

        // Shown only when DataHolder has no current agent; this is checked only when the screen is
        // created.
        if (DataHolder.getInstance().getCurrentAgent() == null)
            createAgentBtn.setVisibility(View.VISIBLE);
        else
            createAgentBtn.setVisibility(View.INVISIBLE);

        createAgentBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(MainScreen.this, CreateAgentScreen.class);
                startActivity(intent);
            }
        });

        // Declared final so the click listener below can read its current text.
        final TextView searchText = (TextView) findViewById(R.id.search_text);
        // AutoCompleteActivity's caller 1 comes back here with the picked or typed text
        if (getIntent().getStringExtra("searchText") != null)
            searchText.setText(getIntent().getStringExtra("searchText"));
        // Opens the autocomplete screen with the city-list URL, caller 1 so that screen knows
        // where to return, and whatever text is already in the field.
        searchText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(MainScreen.this, AutoCompleteActivity.class);
                intent.putExtra("caller", 1);
                intent.putExtra("url", "https://properties-api.example/ajman_properties/api/GetAllCities");
                intent.putExtra("text", searchText.getText().toString());
                startActivity(intent);
            }
        });

        nearByBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the coarse permission is checked here, although requestLocationAccess later
                // reads the location only when the fine permission is granted.
                int result = ContextCompat.checkSelfPermission(MainScreen.this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (result != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(MainScreen.this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATIONS);
                }
                else
                {
                    // mLastLocation stays null until a settings check succeeds, so the first tap
                    // only starts the lookup and the user has to tap again.
                    if (mLastLocation == null)
                    {
                        requestLocationAccess();
                        Toast.makeText(MainScreen.this, "We are getting your current location. Please try again later.", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        showProgress();
                        // The distance defaults to "2" when none is stored. For example, a
                        // location of 25.4, 55.5 gives
                        // ...GetAllNearByProperties?dist=2&lat=25.4&lon=55.5.
                        pref = getSharedPreferences("gabSharedData", MODE_PRIVATE);
                        String distance = pref.getString("nearByDistance", "2");
                        String url = "https://properties-api.example/ajman_properties/api/GetAllNearByProperties" + "?dist=" + distance + "&lat=" + mLastLocation.getLatitude() + "&lon=" + mLastLocation.getLongitude();
                        // The activity is passed as both the success and error listener, so the
                        // reply lands in onResponse or onErrorResponse below.
                        VolleyRequestManager.perfomJSONObjectRequest(Request.Method.GET, url, "", MainScreen.this, MainScreen.this);
                    }
                }
            }
        });
    }

    /**
     * Each of the three tab methods writes the tab number to DataHolder and sets both buttons'
     * styles together, so the stored value and the highlight never disagree.
     */
    private void selectBuyTab()
    {
        // Buy is tab 1: bold text on the toolbar drawable, while Rent gets normal text on a
        // transparent background.
        DataHolder.getInstance().setSelectedTab(1);
        buyBtn.setTypeface(null, Typeface.BOLD);
        buyBtn.setBackgroundResource(R.drawable.toolbar);

        rentBtn.setTypeface(null, Typeface.NORMAL);
        rentBtn.setBackgroundResource(R.color.progressTransparent);
    }

    private void selectRentTab()
    {
        // Rent is tab 2, the mirror of selectBuyTab.
        DataHolder.getInstance().setSelectedTab(2);
        buyBtn.setTypeface(null, Typeface.NORMAL);
        buyBtn.setBackgroundResource(R.color.progressTransparent);
        rentBtn.setTypeface(null, Typeface.BOLD);
        rentBtn.setBackgroundResource(R.drawable.toolbar);
    }

    private void resetTabs()
    {
        // Tab 0 means no tab is chosen, so both buttons are unhighlighted.
        DataHolder.getInstance().setSelectedTab(0);
        buyBtn.setTypeface(null, Typeface.NORMAL);
        buyBtn.setBackgroundResource(R.color.progressTransparent);
        rentBtn.setTypeface(null, Typeface.NORMAL);
        rentBtn.setBackgroundResource(R.color.progressTransparent);
    }

    /**
     * The shared list is emptied first so the list screen starts with no leftover results from an
     * earlier search.
     */
    private void searchProperties()
    {
        //pick all properties of specific type
        DataHolder.getInstance().setPropertiesList(new ArrayList<PropertyModel>());
        Intent intent = new Intent(MainScreen.this, PropertyListScreen.class);
        // A "url" extra is added only for tabs 1 and 2. Both click handlers select a tab before
        // calling here, so one of the branches always runs. With tab 2 and city search 0, the URL
        // ends in ?keyword=&type=Rent&isSearch_by_city=0.
        if (DataHolder.getInstance().getSelectedTab() == 1)
        {
            String url = "https://properties-api.example/ajman_properties/api/searchProperties" + "?keyword=&type=Sale" + "&isSearch_by_city=" + DataHolder.getInstance().getIsSearchByCity();
            intent.putExtra("url", url);
        }
        else if (DataHolder.getInstance().getSelectedTab() == 2)
        {
            String url = "https://properties-api.example/ajman_properties/api/searchProperties" + "?keyword=&type=Rent" + "&isSearch_by_city=" + DataHolder.getInstance().getIsSearchByCity();
            intent.putExtra("url", url);
        }
        intent.putExtra("caller", 1);
        startActivity(intent);
    }

    /**
     * A new dialog replaces the field only when the current one is not showing, so repeated calls
     * do not stack dialogs.
     */
    private void showProgress()
    {
        if (dialog != null && !dialog.isShowing())
            dialog = ProgressDialogue.show(MainScreen.this, null, null);
    }

    /**
     * Dismisses only a visible dialog, so the several callbacks that call this in turn do no harm.
     */
    private void stopProgress()
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    /**
     * Handles failures of the nearby request only; any failure shows a generic toast and hides the
     * progress dialog.
     */
    @Override
    public void onErrorResponse(VolleyError error)
    {
        error.printStackTrace();
        Toast.makeText(MainScreen.this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
        stopProgress();
    }

    @Override
    public void onResponse(JSONObject response)
    {
        try
        {
            // A reply without "data" and a reply with an empty "data" array both end the same way:
            // a toast, hidden progress, and no navigation.
            if (!response.has("data"))
            {
                Toast.makeText(MainScreen.this, "No Nearby Properties found. Please try again later", Toast.LENGTH_SHORT).show();
                stopProgress();
                return;
            }

            JSONArray data = response.getJSONArray("data");
            if (data.length() > 0)
            {
                mProperties = new ArrayList<>();
                for (int i = 0; i < data.length(); i++)
                {
                    // Optional text fields use has plus isNull and fall back to "". Fields read
                    // directly with getString throw JSONException when missing, which aborts the
                    // whole loop and reaches the catch below.
                    JSONObject currentObj = (JSONObject) data.get(i);
                    PropertyModel property = new PropertyModel();
                    property.setTitle(currentObj.getString("title"));
                    property.setId(currentObj.getInt("id"));
                    property.setAgentId(currentObj.getInt("agent_id"));
                    String agencyName = "";
                    if ((currentObj.has("agency_name")
                            && !currentObj.isNull("agency_name")))
                    {
                        agencyName = currentObj.getString("agency_name");
                    }
                    property.setAgencyName(agencyName);
                    property.setCreatedTime(currentObj.getString("created_date"));

                    if (currentObj.has("property_media"))
                    {
                        JSONArray images = currentObj.getJSONArray("property_media");
                        if (images != null)
                        {
                            String imageurl[] = new String[images.length()];
                            for (int j = 0; j < images.length(); j++)
                            {
                                JSONObject imageObj = (JSONObject) images.get(j);
                                imageurl[j] = "https://properties-api.example/ajman_properties/" + imageObj.getString("image_url");
                            }
                            property.setImagesList(imageurl);
                        }
                    }
                    property.setPrice(currentObj.getString("price"));
                    String propertyType = "";
                    if ((currentObj.has("type")
                            && !currentObj.isNull("type")))
                    {
                        propertyType = currentObj.getString("type");
                    }
                    property.setType(propertyType);

                    String unitType = "";
                    if ((currentObj.has("unit_type")
                            && !currentObj.isNull("unit_type")))
                    {
                        unitType = currentObj.getString("unit_type");
                    }
                    property.setUnitType(unitType);

                    String pCity = "";
                    if ((currentObj.has("proprty_city")
                            && !currentObj.isNull("proprty_city")))
                    {
                        pCity = currentObj.getString("proprty_city");
                    }
                    property.setPropertyCity(pCity);

                    String pCountry = "";
                    if ((currentObj.has("proprty_country")
                            && !currentObj.isNull("proprty_country")))
                    {
                        pCountry = currentObj.getString("proprty_country");
                    }
                    property.setPropertyCountry(pCountry);

                    // The price duration is set only when the key exists; otherwise the model
                    // keeps whatever it had by default.
                    if (currentObj.has("amount_duration"))
                    {

                        property.setPriceDuration((currentObj.isNull("amount_duration")) ? "" : currentObj.getString("amount_duration"));
                    }
                    // The isNull check also covers a missing key, because org.json's isNull
                    // returns true when there is no mapping, so an absent address becomes "".
                    property.setPopertyAddress(((currentObj.isNull("property_address")) ? "" : currentObj.getString("property_address")));
                    property.setNoOfBeds(currentObj.getString("beds"));
                    property.setNoOfWashrooms(currentObj.getString("baths"));
                    property.setPropertyType(currentObj.getString("property_type"));

                    // The favourite flag comes from the local database, looked up by the property
                    // id.
                    property.setFavourite(PropertyDatabase.getInstance(this).isFavProperty(currentObj.getInt("id"))); //check if property is a favourite
                    if (currentObj.has("agent_name"))
                        property.setAgentName((currentObj.isNull("agent_name")) ? "" : currentObj.getString("agent_name"));
                    // Size and unit are joined with a space; for example, prop_size "1200" and
                    // unit_type "sqft" give "1200 sqft".
                    property.setPropertyArea(currentObj.getString("prop_size") + " " + currentObj.getString("unit_type"));
                    property.setAvailabilityDate(currentObj.getString("available_on"));
                    property.setPropertySummary(currentObj.getString("summary"));
                    property.setPropertyLatitude(currentObj.getString("latitude"));
                    property.setPropertyLongitude(currentObj.getString("longitude"));
                    property.setAgentImg("https://properties-api.example/ajman_properties/" + currentObj.getString("profile_image"));
                    property.setPropertyDuration(currentObj.getString("property_duration"));

                    mProperties.add(property); //add property to list
                }
                // The list is stored in the singleton before the map screen starts, because the
                // map reads it from there when showNearBy is true.
                DataHolder.getInstance().setNearByProperties(mProperties);
                Intent intent = new Intent(MainScreen.this, MapsActivity.class);
                intent.putExtra("showNearBy", true);
                startActivity(intent);
            }
            else
            {
                Toast.makeText(MainScreen.this, "No Nearby Properties found. Please try again later", Toast.LENGTH_SHORT).show();
                stopProgress();
                return;
            }
            // Reached only after the map screen has been launched; every other exit hides the
            // dialog itself.
            stopProgress();
        }

        catch (JSONException e)
        {
            e.printStackTrace();
            Toast.makeText(MainScreen.this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
            stopProgress();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The permission is checked again directly rather than read from grantResults. The case
        // has no break, but it falls only into a default that just breaks.
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_LOCATIONS:
            {
                int result = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (result == PackageManager.PERMISSION_GRANTED)
                {
                    // Granting permission does not give a location at once, so this only starts
                    // the settings check and asks the user to tap again.
                    requestLocationAccess();
                    Toast.makeText(MainScreen.this, "We are getting your current location. Please try again later.", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(MainScreen.this, "Please enable the permission to get your current location from Settings of your device.", Toast.LENGTH_SHORT).show();

                }
            }
            default:
                break;
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Builds a high-accuracy request with 2-second intervals (2 * 1000 ms), used here only to
     * check the device settings. setAlwaysShow asks for the system dialog to be shown when the
     * settings need a change. The check runs through the inherited mGoogleApiClient.
     */
    public void requestLocationAccess()
    {
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2 * 1000);
        mLocationRequest.setFastestInterval(2 * 1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>()
        {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult)
            {
                final Status resultStatus = locationSettingsResult.getStatus();
                switch (resultStatus.getStatusCode())
                {
                    // On success, the last known location is read only if the fine-location
                    // permission is held; the fused API can still return null, which the nearby
                    // click treats as no location yet.
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here
                        int result = ContextCompat.checkSelfPermission(MainScreen.this, Manifest.permission.ACCESS_FINE_LOCATION);
                        if (result == PackageManager.PERMISSION_GRANTED)
                        {
                            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                            Log.d("MainScreen", "onConnected Location:" + mLastLocation);
                        }
                        break;
                    // Settings can be fixed by the user, so the system dialog is launched with
                    // REQUEST_LOCATION; any other status code is ignored.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try
                        {
                            // Show the dialog by calling startResolutionForResult().
                            resultStatus.startResolutionForResult(MainScreen.this, REQUEST_LOCATION);
                        }
                        catch (IntentSender.SendIntentException e)
                        {
                            // Ignore the error.
                        }

                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Expects {"data":[{"properties_count":...}]} and shows the first element's count; for
     * example, "37" becomes "37 Properties Listed". A reply without "data" shows 0.
     */
    private void getPropertiesCount()
    {
        String url = "https://properties-api.example/ajman_properties/api/GetPropertiesCountNew";
        VolleyRequestManager.perfomJSONObjectRequest(Request.Method.GET, url, "", new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    // Hides any progress dialog as soon as the reply arrives, even though this
                    // request never showed one.
                    stopProgress();
                    if (!response.has("data"))
                    {
                        propertiesCount.setText("0 Properties Listed");
                        return;
                    }
                    JSONArray data = response.getJSONArray("data");
                    JSONObject currentObj = (JSONObject) data.get(0);
                    String count = currentObj.getString("properties_count");
                    propertiesCount.setText(count + " Properties Listed");

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Toast.makeText(MainScreen.this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
                    stopProgress();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // The label falls back to 0. The message built below is only logged, never shown
                // to the user.
                propertiesCount.setText("0 Properties Listed");
                NetworkResponse networkResponse = error.networkResponse;
                String errorMessage = "Some unexpected error occurred";
                if (networkResponse == null)
                {
                    // Without a network response, the error type is matched by exact class, so
                    // subclasses of these errors keep the generic message.
                    if (error.getClass().equals(TimeoutError.class))
                    {
                        errorMessage = "Request timeout";
                    }
                    else if (error.getClass().equals(NoConnectionError.class))
                    {
                        errorMessage = "No Internet Connection";
                    }
                }
                else
                {
                    // The body is decoded with the platform default charset and parsed as JSON
                    // with "status" and "message". If parsing fails, the generic message is kept.
                    String result = new String(networkResponse.data);
                    try
                    {
                        JSONObject response = new JSONObject(result);
                        String status = response.getString("status");
                        String message = response.getString("message");


                        Log.e("Error Status", status);
                        Log.e("Error Message", message);

                        // The status code picks a suffix; for example, a 401 with message "Token
                        // expired." gives "Token expired. Please login again".
                        if (networkResponse.statusCode == 404)
                        {
                            errorMessage = "Resource not found";
                        }
                        else if (networkResponse.statusCode == 401)
                        {
                            errorMessage = message + " Please login again";
                        }
                        else if (networkResponse.statusCode == 400)
                        {
                            errorMessage = message + " Check your inputs";
                        }
                        else if (networkResponse.statusCode == 500)
                        {
                            errorMessage = message + " Something went wrong";
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                Log.i("Error", errorMessage);
                error.printStackTrace();

            }
        });
    }
}
