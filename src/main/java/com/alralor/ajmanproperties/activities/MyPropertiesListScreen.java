/*
 * Fetches a list of properties with a GET and shows them through MyPropertiesCustomListAdapter, or
 * a placeholder text when the reply has none. onCreate picks the URL, stores it back as the last
 * URL, marks the current operation as 1 and sends the request. onResponse builds one PropertyModel
 * per element of the reply's "data" array, filling optional fields with empty strings. Only then
 * does it swap the list or the placeholder into view. Back always leads to the admin dashboard.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.adapters.MyPropertiesCustomListAdapter;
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

/**
 * The signed-in agent's properties from the "url" extra, or from the last URL when opened without
 * one (Back from the detail), each with its availability toggle.
 */
public class MyPropertiesListScreen extends BaseAcitivity implements Response.ErrorListener, Response.Listener<JSONObject> {
    private RecyclerView mPropertiesRecyclerView;
    /**
     * Created only when a reply holds at least one property; otherwise it stays null.
     */
    private RecyclerView.Adapter mPropertiesCustomListAdapter;
    /**
     * Rebuilt from scratch for each reply.
     */
    private List<PropertyModel> mProperties;
    private TextView noProperty;
    private ProgressDialogue dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_my_properties_list_screen, mFrameLayout);
        VolleyRequestManager.intializeManager(getApplicationContext());
        SplashScreen.initImageLoader(getApplicationContext());
        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        title.setText("My Properties");
        dialog = new ProgressDialogue(this);
        // PropertyDetailScreen's Back returns here on operation 1
        DataHolder.getInstance().setCurrentOperation(1);

        noProperty = (TextView) findViewById(R.id.no_property);
        mPropertiesRecyclerView = (RecyclerView) findViewById(R.id.my_properties_recycler_view);
        mPropertiesRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Falling back to DataHolder repeats the previous request when the screen is opened
        // without the extra.
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            url = DataHolder.getInstance().getLastURL();
        }
        // Written back every time so the next start without an extra requests this same URL.
        DataHolder.getInstance().setLastURL(url);

        showProgress();
        // An empty string is passed as the body of this GET; the reply reaches onResponse or
        // onErrorResponse on this activity.
        VolleyRequestManager.perfomJSONObjectRequest(Request.Method.GET, url, "", this, this);
    }

    @Override
    public void onBackPressed() {
        // Starts a new dashboard and finishes this screen, so Back lands on the dashboard
        // whichever screen opened the list.
        Intent intent = new Intent(this, AdminDashboardScreen.class);
        startActivity(intent);
        finish();
    }

    private void showProgress() {
        if (dialog != null && !dialog.isShowing()) {
            dialog = ProgressDialogue.show(this, null, null);
        }
    }

    private void stopProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        String errorMessage = VolleyRequestManager.getErrorMessage(error);
        Log.i("Error", errorMessage);
        error.printStackTrace();
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        stopProgress();
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            mProperties = new ArrayList<>();
            // A reply without "data" is treated as an empty list and shows the placeholder instead
            // of failing.
            JSONArray data = response.has("data") ? response.getJSONArray("data") : new JSONArray();
            for (int i = 0; i < data.length(); i++) {
                JSONObject currentObj = (JSONObject) data.get(i);
                PropertyModel property = new PropertyModel();
                // Keys read with getString or getInt are required: a missing one throws
                // JSONException and abandons the whole list, while keys first checked with has()
                // default to an empty string.
                property.setTitle(currentObj.getString("title"));
                property.setId(currentObj.getInt("id"));
                property.setAgentId(currentObj.getInt("agent_id"));
                property.setAgencyName(currentObj.has("agency_name") ? currentObj.getString("agency_name") : "");
                property.setCreatedTime(currentObj.getString("created_date"));
                // Starts empty so a property without "property_media" still gets a non-null,
                // zero-length array.
                String imageurl[] = new String[0];
                if (currentObj.has("property_media")) {
                    JSONArray images = currentObj.getJSONArray("property_media");
                    imageurl = new String[images.length()];
                    for (int j = 0; j < images.length(); j++) {
                        JSONObject imageObj = (JSONObject) images.get(j);
                        // Each media entry's relative image_url is prefixed with the fixed service
                        // base to form a full address.
                        imageurl[j] = "https://service.example/properties_api/" + imageObj.getString("image_url");
                    }
                }
                property.setImagesList(imageurl);
                property.setPrice(currentObj.getString("price"));
                property.setType(currentObj.has("type") ? currentObj.getString("type") : "");
                property.setUnitType(currentObj.has("unit_type") ? currentObj.getString("unit_type") : "");
                property.setPropertyCity(currentObj.has("proprty_city") ? currentObj.getString("proprty_city") : "");
                property.setPropertyCountry(currentObj.has("proprty_country") ? currentObj.getString("proprty_country") : "");
                property.setPriceDuration(currentObj.has("amount_duration") ? currentObj.getString("amount_duration") : "");
                property.setPopertyAddress(currentObj.getString("property_address"));
                property.setNoOfBeds(currentObj.getString("beds"));
                property.setNoOfWashrooms(currentObj.getString("baths"));
                property.setPropertyType(currentObj.getString("property_type"));
                // Favourite state comes from the local database, not from the reply.
                property.setFavourite(PropertyDatabase.getInstance(this).isFavProperty(currentObj.getInt("id")));
                property.setAgentName(currentObj.has("agent_name") ? currentObj.getString("agent_name") : "");
                property.setAgentNumber(currentObj.has("phone") ? currentObj.getString("phone") : "");
                // Size and unit are joined with a space, e.g. prop_size "1200" and unit_type
                // "sqft" give "1200 sqft"; unit_type is read with getString here, so for this
                // field it must be present.
                property.setPropertyArea(currentObj.getString("prop_size") + " " + currentObj.getString("unit_type"));
                property.setAvailabilityDate(currentObj.getString("available_on"));
                property.setPropertySummary(currentObj.getString("summary"));
                property.setPropertyLatitude(currentObj.getString("latitude"));
                property.setPropertyLongitude(currentObj.getString("longitude"));
                property.setAgentImg("https://service.example/properties_api/" + currentObj.getString("profile_image"));
                property.setPropertyDuration(currentObj.getString("property_duration"));
                // Only the integer 1 counts as available; 0 or any other value gives false.
                property.setAvailable(currentObj.getInt("is_available") == 1);
                mProperties.add(property);
            }
            // Shows either the list or the placeholder, never both.
            if (mProperties.size() > 0) {
                mPropertiesRecyclerView.setVisibility(View.VISIBLE);
                noProperty.setVisibility(View.GONE);
                mPropertiesCustomListAdapter = new MyPropertiesCustomListAdapter(this, mProperties);
                mPropertiesRecyclerView.setAdapter(mPropertiesCustomListAdapter);
            } else {
                mPropertiesRecyclerView.setVisibility(View.GONE);
                noProperty.setVisibility(View.VISIBLE);
            }
            // The dialog closes only after the views have been updated.
            stopProgress();
        } catch (JSONException e) {
            // Any missing required key lands here: nothing from this reply is shown and the views
            // stay as they were.
            e.printStackTrace();
            Toast.makeText(this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
            stopProgress();
        }
    }
}
