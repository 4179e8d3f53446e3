/*
 * Shows a list of properties kept in DataHolder, and loads that list with a GET request only when
 * the intent carries a url and the held list is empty. onResponse parses the "data" array into
 * PropertyModel objects, stores them in DataHolder, builds the adapter and runs its filter.
 * onResume runs that filter again whenever the adapter exists. The filter and search buttons open
 * FilterActivity and AutoCompleteActivity. The progress dialog opens before the request and closes
 * in whichever Volley callback fires.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Filter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.adapters.PropertiesCustomListAdapter;
import com.alralor.ajmanproperties.databases.PropertyDatabase;
import com.alralor.ajmanproperties.models.PropertyModel;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.ProgressDialogue;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyListScreen extends BaseAcitivity implements Response.ErrorListener, Response.Listener<JSONObject> {

    private RecyclerView mPropertiesRecyclerView;
    /**
     * setAdapter creates it over the list held in DataHolder. It stays null until then, and
     * onResume relies on that null to skip filtering.
     */
    private PropertiesCustomListAdapter mPropertiesCustomListAdapter;
    /**
     * Rebuilt from scratch on each response and then handed to DataHolder, where it becomes the
     * list the adapter reads.
     */
    private List<PropertyModel> mProperties;
    private TextView noProperty;
    /**
     * Starts as an unshown instance so that showProgress's null check passes; showProgress then
     * replaces it with the dialog it opens.
     */
    private ProgressDialogue dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates into mFrameLayout from BaseAcitivity, so the views looked up below exist only
        // after this call.
        getLayoutInflater().inflate(R.layout.activity_property_list_screen, mFrameLayout);
        VolleyRequestManager.intializeManager(getApplicationContext());
        SplashScreen.initImageLoader(getApplicationContext());
        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        title.setText("Properties");
        dialog = new ProgressDialogue(this);
        // PropertyDetailScreen's Back comes here for operation 0
        DataHolder.getInstance().setCurrentOperation(0);

        noProperty = (TextView) findViewById(R.id.no_property);
        mPropertiesRecyclerView = (RecyclerView) findViewById(R.id.properties_recycler_view);
        mPropertiesRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        findViewById(R.id.list_filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Puts a shallow copy of the selected filter in the temp slot, so adding or
                // removing keys through the temp map leaves the selected map as it was.
                DataHolder.getInstance().setTempFilter((HashMap<String, String>) DataHolder.getInstance().getSlectedFilter().clone());
                Intent intent = new Intent(PropertyListScreen.this, FilterActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.list_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PropertyListScreen.this, AutoCompleteActivity.class);
                // The caller extra is 2 for this screen.
                intent.putExtra("caller", 2);
                startActivity(intent);
            }
        });

        // A new search is loaded; otherwise (e.g. Back from the detail) the kept list is shown
        String url = getIntent().getStringExtra("url");
        if (url != null && DataHolder.getInstance().getPropertiesList().isEmpty()) {
            showProgress();
            VolleyRequestManager.perfomJSONObjectRequest(Request.Method.GET, url, "", this, this);
        } else {
            // No filtering happens here, because onResume runs right after onCreate, finds the new
            // adapter and filters it. On the request path the adapter is still null at that point,
            // so filtering waits for onResponse.
            setAdapter();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list goes through the selected filter each time it shows, e.g. back from FilterActivity
        if (mPropertiesCustomListAdapter != null)
            filterProperties();
    }

    /**
     * Each call makes a new adapter over DataHolder's current list and replaces the one on the
     * RecyclerView.
     */
    private void setAdapter() {
        mPropertiesCustomListAdapter = new PropertiesCustomListAdapter(this, DataHolder.getInstance().getPropertiesList());
        mPropertiesRecyclerView.setAdapter(mPropertiesCustomListAdapter);
    }

    private void filterProperties() {
        // The constraint is always empty, so which rows stay depends only on the adapter's own
        // Filter. The callback swaps the empty-state text and the list: a count of 0 shows
        // noProperty and hides the list, and any count above 0 does the opposite.
        mPropertiesCustomListAdapter.getFilter().filter("", new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                noProperty.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
                mPropertiesRecyclerView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void showProgress() {
        // Skips when a dialog is already showing, so a second call does not stack dialogs. The
        // field then points at the shown dialog, which lets stopProgress close it.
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
        error.printStackTrace();
        // No adapter is set on this path, so the screen stays blank and onResume keeps skipping
        // the filter.
        Toast.makeText(this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
        stopProgress();
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            mProperties = new ArrayList<>();
            // A response without "data" gives an empty list, which is still stored and filtered,
            // so noProperty shows.
            JSONArray data = response.has("data") ? response.getJSONArray("data") : new JSONArray();
            // If one item lacks any key read with getString or getInt (title, id, price, beds,
            // phone, summary and the rest), JSONException ends the loop before DataHolder is
            // updated. The whole response is then dropped and the old held list stays.
            for (int i = 0; i < data.length(); i++) {
                JSONObject currentObj = (JSONObject) data.get(i);
                PropertyModel property = new PropertyModel();
                property.setTitle(currentObj.getString("title"));
                property.setId(currentObj.getInt("id"));
                property.setAgentId(currentObj.getInt("agent_id"));
                // Optional text fields fall back to "" when the key is missing or holds JSON null.
                property.setAgencyName(currentObj.has("agency_name") && !currentObj.isNull("agency_name") ? currentObj.getString("agency_name") : "");
                property.setCreatedTime(currentObj.getString("created_date"));
                // Without property_media the images list stays null rather than empty.
                if (currentObj.has("property_media")) {
                    JSONArray images = currentObj.getJSONArray("property_media");
                    String imageurl[] = new String[images.length()];
                    for (int j = 0; j < images.length(); j++) {
                        JSONObject imageObj = (JSONObject) images.get(j);
                        // Each stored image path gets the fixed base address in front, so the
                        // model holds a full URL.
                        imageurl[j] = "https://properties-api.example/ajman_properties/" + imageObj.getString("image_url");
                    }
                    property.setImagesList(imageurl);
                }
                property.setPrice(currentObj.getString("price"));
                property.setType(currentObj.has("type") && !currentObj.isNull("type") ? currentObj.getString("type") : "");
                property.setUnitType(currentObj.has("unit_type") && !currentObj.isNull("unit_type") ? currentObj.getString("unit_type") : "");
                property.setPropertyCity(currentObj.has("proprty_city") && !currentObj.isNull("proprty_city") ? currentObj.getString("proprty_city") : "");
                property.setPropertyCountry(currentObj.has("proprty_country") && !currentObj.isNull("proprty_country") ? currentObj.getString("proprty_country") : "");
                // Set only when the key exists: a missing key leaves priceDuration null, while
                // JSON null gives "".
                if (currentObj.has("amount_duration")) {
                    property.setPriceDuration(currentObj.isNull("amount_duration") ? "" : currentObj.getString("amount_duration"));
                }
                // isNull is also true for a missing key, so an absent property_address becomes ""
                // here as well.
                property.setPopertyAddress(currentObj.isNull("property_address") ? "" : currentObj.getString("property_address"));
                property.setNoOfBeds(currentObj.getString("beds"));
                property.setNoOfWashrooms(currentObj.getString("baths"));
                property.setPropertyType(currentObj.getString("property_type"));
                // The favourite flag comes from the local database by id, not from the response.
                property.setFavourite(PropertyDatabase.getInstance(this).isFavProperty(currentObj.getInt("id")));
                if (currentObj.has("agent_name"))
                    property.setAgentName(currentObj.isNull("agent_name") ? "" : currentObj.getString("agent_name"));
                property.setAgentNumber(currentObj.getString("phone"));
                // Joins size and unit with a space, so prop_size "1200" and unit_type "sqft" give
                // "1200 sqft". Unlike the unitType read above, this read needs unit_type to exist.
                property.setPropertyArea(currentObj.getString("prop_size") + " " + currentObj.getString("unit_type"));
                property.setAvailabilityDate(currentObj.getString("available_on"));
                property.setPropertySummary(currentObj.getString("summary"));
                property.setPropertyLatitude(currentObj.getString("latitude"));
                property.setPropertyLongitude(currentObj.getString("longitude"));
                property.setAgentImg("https://properties-api.example/ajman_properties/" + currentObj.getString("profile_image"));
                property.setPropertyDuration(currentObj.getString("property_duration"));
                mProperties.add(property);
            }
            // Stored only after every item has parsed, so a partial list never reaches DataHolder.
            DataHolder.getInstance().setPropertiesList(mProperties);
            setAdapter();
            // setAdapter alone would show the list without the filter, so the filter runs right
            // away.
            filterProperties();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
        }
        // Runs after success and after a parse failure alike, so the dialog closes on both paths.
        stopProgress();
    }
}
