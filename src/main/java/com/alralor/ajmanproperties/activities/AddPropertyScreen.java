/*
 * Creates or edits a property listing. Text is typed into this screen, while type, payment, beds
 * and baths are picked on SubFilterActivity: each picker opens it with the name of a temp-filter
 * key, and onResume reads that DataHolder map back into the labels. onCreate seeds the map, from
 * the selected property in edit mode and empty otherwise. The save click runs isInputValid, which
 * checks the input and builds requestData, then posts it to the add or update endpoint. onResponse
 * clears the map and, in edit mode, copies the values it sent into the shared PropertyModel.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.models.PropertyModel;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.ProgressDialogue;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A new property for the signed-in agent, or with caller 5 an edit of DataHolder's selected
 * property. Type, payment, beds and baths are picked through SubFilterActivity into the temp filter.
 */
public class AddPropertyScreen extends BaseAcitivity implements Response.ErrorListener, Response.Listener<JSONObject>, View.OnClickListener {
    /**
     * Size and unit are sent separately, but the model stores them joined into one area string.
     */
    private EditText title, price, size, unit, address, city, country, latitude, longitude, availableOn, summary;
    private RadioButton sale, rent;
    private RelativeLayout selectionType, selectionPayment, selectionBeds, selectionBaths;
    private Button saveBtn;
    /**
     * Non-null only in edit mode; it selects the update URL, adds the id field to the request and
     * enables the write-back to the model in onResponse.
     */
    private PropertyModel editProperty;
    /**
     * Built by isInputValid and read again in onResponse, so the response handler copies exactly
     * what was sent.
     */
    private JSONObject requestData;
    private ProgressDialogue dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_add_property_screen, mFrameLayout);
        VolleyRequestManager.intializeManager(getApplicationContext());
        SplashScreen.initImageLoader(getApplicationContext());
        dialog = new ProgressDialogue(this);

        title = (EditText) findViewById(R.id.add_title);
        sale = (RadioButton) findViewById(R.id.add_type_sale);
        rent = (RadioButton) findViewById(R.id.add_type_rent);
        price = (EditText) findViewById(R.id.add_price);
        size = (EditText) findViewById(R.id.add_size);
        unit = (EditText) findViewById(R.id.add_unit);
        address = (EditText) findViewById(R.id.add_address);
        city = (EditText) findViewById(R.id.add_city);
        country = (EditText) findViewById(R.id.add_country);
        latitude = (EditText) findViewById(R.id.add_latitude);
        longitude = (EditText) findViewById(R.id.add_longitude);
        availableOn = (EditText) findViewById(R.id.add_available_on);
        summary = (EditText) findViewById(R.id.add_summary);
        selectionType = (RelativeLayout) findViewById(R.id.add_selection_type);
        selectionPayment = (RelativeLayout) findViewById(R.id.add_selection_payment);
        selectionBeds = (RelativeLayout) findViewById(R.id.add_selection_beds);
        selectionBaths = (RelativeLayout) findViewById(R.id.add_selection_baths);
        saveBtn = (Button) findViewById(R.id.add_property_btn);

        selectionType.setOnClickListener(this);
        selectionPayment.setOnClickListener(this);
        selectionBeds.setOnClickListener(this);
        selectionBaths.setOnClickListener(this);
        saveBtn.setOnClickListener(this);

        TextView screenTitle = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        HashMap<String, String> picks = new HashMap<>();
        // Edit mode needs both caller 5 and a selected property; caller 5 without a selected
        // property falls back to add mode with an empty pick map, and a missing caller extra
        // defaults to 1.
        if (getIntent().getIntExtra("caller", 1) == 5 && DataHolder.getInstance().getSelectedProperty() != null) {
            screenTitle.setText("Edit Property");
            editProperty = DataHolder.getInstance().getSelectedProperty();
            // The picks start from the filter PropertyDetailScreen copied, overwritten by the property's own
            picks = DataHolder.getInstance().getTempFilter();
            picks.put("key_type", editProperty.getPropertyType());
            picks.put("key_payment", editProperty.getPriceDuration());
            picks.put("key_minbeds", editProperty.getNoOfBeds());
            picks.put("key_minbaths", editProperty.getNoOfWashrooms());
            title.setText(editProperty.getTitle());
            // Both radio buttons are set from the same value; a type that is neither sale nor rent
            // leaves both unchecked, and isInputValid then refuses to save until one is chosen.
            sale.setChecked("sale".equalsIgnoreCase(editProperty.getType()));
            rent.setChecked("rent".equalsIgnoreCase(editProperty.getType()));
            price.setText(editProperty.getPrice());
            // The stored area carries its unit. For example, '1200 sqft' with unit 'sqft' ends
            // with ' sqft', so substring(0, 9 - 4 - 1 = 4) gives '1200'. An area without that
            // suffix is shown unchanged.
            String area = editProperty.getPropertyArea() == null ? "" : editProperty.getPropertyArea();
            // An empty unit is skipped; otherwise any area ending in a space would lose its last
            // character.
            if (editProperty.getUnitType() != null && !editProperty.getUnitType().equals("") && area.endsWith(" " + editProperty.getUnitType())) {
                area = area.substring(0, area.length() - editProperty.getUnitType().length() - 1);
            }
            size.setText(area.trim());
            unit.setText(editProperty.getUnitType());
            address.setText(editProperty.getPopertyAddress());
            city.setText(editProperty.getPropertyCity());
            country.setText(editProperty.getPropertyCountry());
            latitude.setText(editProperty.getPropertyLatitude());
            longitude.setText(editProperty.getPropertyLongitude());
            availableOn.setText(editProperty.getAvailabilityDate());
            summary.setText(editProperty.getPropertySummary());
        } else {
            screenTitle.setText("Add Property");
        }
        // Add mode stores a new empty map, so picks left over from an earlier screen do not carry
        // into a new property; edit mode stores the seeded map.
        DataHolder.getInstance().setTempFilter(picks);
    }

    @Override
    protected void onResume() {
        // Runs on the first start and again on each return from SubFilterActivity, so the four
        // labels show what was just picked.
        super.onResume();
        ((TextView) findViewById(R.id.add_selected_type)).setText(pick("key_type") + "  >");
        ((TextView) findViewById(R.id.add_selected_payment)).setText(pick("key_payment") + "  >");
        ((TextView) findViewById(R.id.add_selected_beds)).setText(pick("key_minbeds") + "  >");
        ((TextView) findViewById(R.id.add_selected_baths)).setText(pick("key_minbaths") + "  >");
    }

    /**
     * Label text: a missing or empty entry shows 'Choose', so key_minbeds mapped to '' reads
     * 'Choose  >'.
     */
    private String pick(String key) {
        String value = DataHolder.getInstance().getTempFilter().get(key);
        return value != null && !value.equals("") ? value : "Choose";
    }

    /**
     * Request text: a missing entry becomes '', so callers can compare with equals without
     * checking for null.
     */
    private String value(String key) {
        String value = DataHolder.getInstance().getTempFilter().get(key);
        return value == null ? "" : value;
    }

    @Override
    public void onClick(View v) {
        // One intent serves all four pickers; only the key extra differs, naming which temp-filter
        // entry is being picked.
        Intent intent = new Intent(AddPropertyScreen.this, SubFilterActivity.class);
        switch (v.getId()) {
            case R.id.add_selection_type:
                intent.putExtra("key", "key_type");
                startActivity(intent);
                break;
            case R.id.add_selection_payment:
                intent.putExtra("key", "key_payment");
                startActivity(intent);
                break;
            case R.id.add_selection_beds:
                intent.putExtra("key", "key_minbeds");
                startActivity(intent);
                break;
            case R.id.add_selection_baths:
                intent.putExtra("key", "key_minbaths");
                startActivity(intent);
                break;
            case R.id.add_property_btn:
                // isInputValid both checks the input and fills requestData, so it must run before
                // the request is queued.
                if (isInputValid()) {
                    showProgress();
                    String url = "https://backend.example/realestate/api/addProperty";
                    // The update URL is chosen only in edit mode, where requestData also carries
                    // the property id.
                    if (editProperty != null) {
                        url = "https://backend.example/realestate/api/updateProperty";
                    }
                    VolleyRequestManager.perfomJSONObjectRequest(Request.Method.POST, url, requestData, this, this);
                }
                break;
        }
    }

    private boolean isInputValid() {
        // Sale and Rent are sent capitalised; the edit prefill compares them case-insensitively,
        // so either case is read back.
        String type = sale.isChecked() ? "Sale" : rent.isChecked() ? "Rent" : "";
        // Size, unit, date, summary, payment, beds and baths may be empty. Each coordinate must be
        // an optional minus, then digits, then an optional dot with more digits: '-25.4' passes,
        // while '25.', '.5' and '1e5' fail.
        if (title.getText().toString().trim().equals("") || type.equals("") || value("key_type").equals("")
                || price.getText().toString().trim().equals("") || address.getText().toString().trim().equals("")
                || city.getText().toString().trim().equals("") || country.getText().toString().trim().equals("")
                || !latitude.getText().toString().trim().matches("-?\\d+(\\.\\d+)?")
                || !longitude.getText().toString().trim().matches("-?\\d+(\\.\\d+)?")) {
            Toast.makeText(this, "Please fill out all information to proceed", Toast.LENGTH_SHORT).show();
            return false;
        }
        // A new object on each save, so an earlier failed attempt leaves no stale keys behind.
        requestData = new JSONObject();
        try {
            if (editProperty != null) {
                // Only updates send id, which is the one field that differs between the two
                // request bodies.
                requestData.put("id", editProperty.getId());
            }
            // Needs a signed-in agent in DataHolder, as getAgentId is called on it directly.
            requestData.put("agent_id", DataHolder.getInstance().getCurrentAgent().getAgentId());
            requestData.put("title", title.getText().toString().trim());
            requestData.put("type", type);
            requestData.put("property_type", value("key_type"));
            requestData.put("price", price.getText().toString().trim());
            requestData.put("amount_duration", value("key_payment"));
            // Beds and baths not picked are sent as 0, which the lists show as NA
            requestData.put("beds", value("key_minbeds").equals("") ? "0" : value("key_minbeds"));
            requestData.put("baths", value("key_minbaths").equals("") ? "0" : value("key_minbaths"));
            requestData.put("prop_size", size.getText().toString().trim());
            requestData.put("unit_type", unit.getText().toString().trim());
            requestData.put("property_address", address.getText().toString().trim());
            // These key spellings must match the ones onResponse reads back below, or the
            // write-back throws.
            requestData.put("proprty_city", city.getText().toString().trim());
            requestData.put("proprty_country", country.getText().toString().trim());
            requestData.put("latitude", latitude.getText().toString().trim());
            requestData.put("longitude", longitude.getText().toString().trim());
            requestData.put("available_on", availableOn.getText().toString().trim());
            requestData.put("summary", summary.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void showProgress() {
        // Only a dialog that is not already showing is replaced, so a double tap on save leaves a
        // single dialog.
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
        // The inputs and the pick map are left as they are, so another save resends the same
        // values.
        String errorMessage = VolleyRequestManager.getErrorMessage(error);
        Log.i("Error", errorMessage);
        error.printStackTrace();
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        stopProgress();
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            stopProgress();
            // A false status keeps the screen and the picks in place for another try.
            if (!response.getBoolean("status")) {
                Toast.makeText(this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
                return;
            }
            // Cleared only after a confirmed save, so the next add starts with no picks.
            DataHolder.getInstance().setTempFilter(new HashMap<String, String>());
            if (editProperty != null) {
                // The detail screen shows the selected property again when this one finishes
                editProperty.setTitle(requestData.getString("title"));
                editProperty.setType(requestData.getString("type"));
                editProperty.setPropertyType(requestData.getString("property_type"));
                editProperty.setPrice(requestData.getString("price"));
                editProperty.setPriceDuration(requestData.getString("amount_duration"));
                // Unpicked beds and baths read back as '0', the value isInputValid put in their
                // place.
                editProperty.setNoOfBeds(requestData.getString("beds"));
                editProperty.setNoOfWashrooms(requestData.getString("baths"));
                editProperty.setUnitType(requestData.getString("unit_type"));
                // Rebuilds the joined area that onCreate splits apart: size '1200' with unit
                // 'sqft' gives '1200 sqft', and an empty unit gives '1200 ', which the prefill
                // trims back to '1200'.
                editProperty.setPropertyArea(requestData.getString("prop_size") + " " + requestData.getString("unit_type"));
                editProperty.setPopertyAddress(requestData.getString("property_address"));
                editProperty.setPropertyCity(requestData.getString("proprty_city"));
                editProperty.setPropertyCountry(requestData.getString("proprty_country"));
                editProperty.setPropertyLatitude(requestData.getString("latitude"));
                editProperty.setPropertyLongitude(requestData.getString("longitude"));
                editProperty.setAvailabilityDate(requestData.getString("available_on"));
                editProperty.setPropertySummary(requestData.getString("summary"));
                Toast.makeText(this, "Property updated successfully.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Property added successfully.", Toast.LENGTH_SHORT).show();
                // The dashboard fetches the counts again when it starts
                Intent intent = new Intent(this, AdminDashboardScreen.class);
                startActivity(intent);
            }
            // Both modes finish here: add mode has already started the dashboard, and edit mode
            // returns to whatever screen opened this one.
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
        }
    }
}
