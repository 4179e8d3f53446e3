/*
 * Lets the user choose a city or type a keyword, then opens the matching search. The "caller"
 * intent extra picks one of two modes. In mode 1 it fetches the city list from the "url" extra,
 * stores it in the DataHolder singleton and sends the chosen text back to MainScreen. In mode 2 it
 * lists the cities that DataHolder holds for the selected country and opens PropertyListScreen
 * with a searchProperties URL. Typing clears the city selection in DataHolder, and tapping a row
 * sets it again.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.adapters.PlacesCustomListAdapter;
import com.alralor.ajmanproperties.models.PropertyCityDetail;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.ProgressDialogue;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Volley success and error listener, so the city-list fetch in onCreate
 * reports back to onResponse or onErrorResponse.
 */
public class AutoCompleteActivity extends AppCompatActivity implements Response.ErrorListener, Response.Listener<JSONObject> {

    private ImageView backBtn;
    private TextView done;
    private AutoCompleteTextView editText;
    private ListView citiesList;
    private ProgressDialogue dialog;
    /**
     * onResponse replaces this field, and the text watcher reads it on each keystroke, so
     * filtering always uses the adapter currently on screen.
     */
    private PlacesCustomListAdapter adapter;
    /**
     * Mode read from the "caller" extra, with 1 when the extra is absent; only the values 1 and 2
     * have branches below.
     */
    private int caller;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_autocomplete);

        // Initialised before the request at the mode 1 branch is sent.
        VolleyRequestManager.intializeManager(getApplicationContext());
        SplashScreen.initImageLoader(getApplicationContext());

        dialog = new ProgressDialogue(this);
        backBtn = (ImageView) findViewById(R.id.back_btn);
        done = (TextView) findViewById(R.id.autocomplete_done);
        editText = (AutoCompleteTextView) findViewById(R.id.autocomplete_place);
        citiesList = (ListView) findViewById(R.id.cities_list);

        caller = getIntent().getIntExtra("caller", 1);
        if (caller == 1) {
            // The dialog stays up until onResponse or onErrorResponse calls stopProgress.
            showProgress();
            String url = getIntent().getStringExtra("url");
            // The empty third argument is the request body, as this is a GET.
            VolleyRequestManager.perfomJSONObjectRequest(Request.Method.GET, url,"",AutoCompleteActivity.this,
                    AutoCompleteActivity.this);
            // Starts with an empty placeholder list; onResponse swaps in an adapter over the
            // fetched cities.
            adapter = new PlacesCustomListAdapter(this, R.layout.place_autocomplete_item, new ArrayList<PropertyCityDetail>());
            citiesList.setAdapter(adapter);

            String text = getIntent().getStringExtra("text");
            // This runs before the TextWatcher is attached at the end of onCreate, so the prefill
            // neither clears the city selection nor runs a filter.
            editText.setText("" + text);
        } else if (caller == 2) {
            // Reuses the same-country list that a row tap built earlier.
            adapter = new PlacesCustomListAdapter(this, R.layout.place_autocomplete_item, DataHolder.getInstance().getSameCountryCitiesList());
            citiesList.setAdapter(adapter);
        }

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (caller == 1) {

                    Intent newIntent = new Intent(AutoCompleteActivity.this, MainScreen.class);
                    newIntent.putExtra("searchText", editText.getText().toString());
                    startActivity(newIntent);
                    finish();
                } else if (caller == 2) {
                    // Empties the shared properties list before the new search screen opens.
                    DataHolder.getInstance().setPropertiesList(new ArrayList<>());
                    Intent newIntent = new Intent(AutoCompleteActivity.this, PropertyListScreen.class);
                    String text = editText.getText().toString();
                    if (DataHolder.getInstance().getIsSearchByCity() == 1) {
                        // A selected city shows as "City, Country", and only the part before the
                        // first comma is sent. For example, "Ajman, UAE" becomes "Ajman", while
                        // free text with no comma passes through whole.
                        text = editText.getText().toString().split(",")[0];
                    }

                    // The Rent tab (2) searches "Rent"; any other tab searches "Sale". Uri.encode
                    // escapes the keyword for the query string.
                    if (DataHolder.getInstance().getSelectedTab() != 2) {
                        // Example: keyword "Al Jurf", tab 0 and flag 1 give
                        // "...keyword=Al%20Jurf&type=Sale&isSearch_by_city=1".
                        newIntent.putExtra("url", "https://properties.example/ajman_properties/api/searchProperties?keyword=" + Uri.encode(text) +
                                "&type=" + "Sale" + "&isSearch_by_city=" + DataHolder.getInstance().getIsSearchByCity());
                    } else {
                        newIntent.putExtra("url", "https://properties.example/ajman_properties/api/searchProperties?keyword=" + Uri.encode(text) +
                                "&type=" + "Rent" + "&isSearch_by_city=" + DataHolder.getInstance().getIsSearchByCity());
                    }
                    // Unlike mode 1, this does not call finish, so this screen stays on the back
                    // stack.
                    startActivity(newIntent);
                }
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        citiesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                PropertyCityDetail param = (PropertyCityDetail) adapterView.getItemAtPosition(position);
                // This "City, Country" form is the label that the Done handler and the code below
                // split on the comma.
                String text = param.getCityName() + ", " + param.getCountryName();
                editText.setText(text);
                DataHolder.getInstance().setIsSearchByCity(1);
                DataHolder.getInstance().setSelectedCityCountry(param);
                // Rebuilds the same-country list from scratch by scanning the full city list for
                // entries whose country name equals the tapped row's country.
                int citiesCount = DataHolder.getInstance().getCitiesList().size();
                DataHolder.getInstance().setSameCountryCitiesList(new ArrayList<PropertyCityDetail>());
                for (int j = 0; j < citiesCount; j++) {
                    if (DataHolder.getInstance().getCitiesList().get(j).getCountryName().equals(param.getCountryName())) {
                        DataHolder.getInstance().getSameCountryCitiesList().add(DataHolder.getInstance().getCitiesList().get(j));
                    }
                }

                // Routes the same way as the Done button.
                if (caller == 1) {

                    Intent newIntent = new Intent(AutoCompleteActivity.this, MainScreen.class);
                    newIntent.putExtra("searchText", editText.getText().toString());
                    startActivity(newIntent);
                    finish();
                } else if (caller == 2) {
                    DataHolder.getInstance().setPropertiesList(new ArrayList<>());
                    Intent newIntent = new Intent(AutoCompleteActivity.this, PropertyListScreen.class);
                    String text1 = editText.getText().toString();
                    if (DataHolder.getInstance().getIsSearchByCity() == 1) {
                        // The flag was just set to 1 above, so in this handler the keyword is
                        // always the city part.
                        text1 = editText.getText().toString().split(",")[0];
                    }

                    if (DataHolder.getInstance().getSelectedTab() != 2) {
                        newIntent.putExtra("url", "https://properties.example/ajman_properties/api/searchProperties?keyword=" + Uri.encode(text1) +
                                "&type=" + "Sale" + "&isSearch_by_city=" + DataHolder.getInstance().getIsSearchByCity());
                    } else {
                        newIntent.putExtra("url", "https://properties.example/ajman_properties/api/searchProperties?keyword=" + Uri.encode(text1) +
                                "&type=" + "Rent" + "&isSearch_by_city=" + DataHolder.getInstance().getIsSearchByCity());
                    }
                    startActivity(newIntent);
                }
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any edit, whether typed or from setText, turns the search into a plain keyword
                // search with flag 0 until a row is tapped again.
                DataHolder.getInstance().setIsSearchByCity(0);
                DataHolder.getInstance().setSelectedCityCountry(null);
                // The query is lowercased before filtering; which rows match depends on the
                // adapter's filter.
                adapter.getFilter().filter(editText.getText().
                                toString().toLowerCase(),
                        new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int resultCount) {
                                Log.d("log", "result count:" + resultCount);
                            }
                        });
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this screen. MainScreen is then started explicitly,
        // so back always lands there in both modes.
        super.onBackPressed();
        Intent newIntent = new Intent(AutoCompleteActivity.this, MainScreen.class);
        startActivity(newIntent);
        finish();
    }

    private void showProgress() {
        // show returns a new dialog that replaces the field, so stopProgress dismisses the one
        // that is actually on screen.
        if (dialog != null && !dialog.isShowing())
            dialog = ProgressDialogue.show(this, null, null);
    }

    private void stopProgress() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        String message;

        // A null networkResponse means no HTTP reply arrived, so the message depends only on the
        // error type.
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            // This compares exact classes, so a subclass of these errors gets the generic message.
            if (error.getClass().equals(TimeoutError.class)) {
                message = "Request timeout";
            } else if (error.getClass().equals(NoConnectionError.class)) {
                message = "No Internet Connection";
            } else {
                message = "Some unexpected error occurred";
            }
        } else {

            // The body is decoded with the platform default charset.
            String result = new String(response.data);

            try {
                // The body must be JSON with "status" and "message" keys. Otherwise the
                // JSONException path gives the generic message, even for a 404.
                JSONObject jsonObject = new JSONObject(result);

                String status = jsonObject.getString("status");
                String msg = jsonObject.getString("message");
                Log.e("Error Status", status);
                Log.e("Error Message", msg);

                // Example: a 400 whose JSON message is "Invalid city" shows "Invalid city Check
                // your inputs"; status codes not listed fall to the generic message.
                if (response.statusCode == 404) {
                    message = "Resource not found";
                } else if (response.statusCode == 401) {
                    message = msg;
                } else if (response.statusCode == 400) {
                    message = msg + " Check your inputs";
                } else if (response.statusCode == 500) {
                    message = msg + " Please try again later";
                } else {
                    message = "Some unexpected error occurred";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                message = "Some unexpected error occurred";
            }

        }
        Log.i("Error", message);
        error.printStackTrace();
        Toast.makeText(AutoCompleteActivity.this, message, Toast.LENGTH_SHORT).show();
        // The dialog is closed on every error path, after the toast is shown.
        stopProgress();

    }

    @Override
    public void onResponse(JSONObject response) {

        try {
            // The status is compared as the text "true"; any other value skips parsing but still
            // rebuilds the adapter below.
            String success = response.getString("status");
            String message = response.getString("message");

            Log.i("Result: ", message);
            if (success.equals("true")) {
                // Each successful response replaces the shared city list rather than adding to it.
                DataHolder.getInstance().setCitiesList(new ArrayList<PropertyCityDetail>());
                JSONArray data = response.getJSONArray("data");
                int dataLength = data.length();
                int citiesLength;

                // Each "data" entry is a country holding a "cities" array, flattened to one entry
                // per city that also carries the country name. For example,
                // {proprty_country:"UAE", cities:[{proprty_city:"Ajman", properties_count:5}]}
                // yields one entry: Ajman, UAE, 5.
                for (int i = 0; i < dataLength; i++) {
                    JSONObject obj = (JSONObject) data.get(i);
                    JSONArray citiesArr = obj.getJSONArray("cities");
                    citiesLength = citiesArr.length();
                    for (int j = 0; j < citiesLength; j++) {
                        PropertyCityDetail param = new PropertyCityDetail();
                        param.setCountryName(obj.getString("proprty_country"));
                        JSONObject params = (JSONObject) citiesArr.get(j);
                        param.setCount(params.getInt("properties_count"));
                        param.setCityName(params.getString("proprty_city"));
                        DataHolder.getInstance().getCitiesList().add(param);
                    }
                }
            }
            // This runs whether or not the status was "true". If it was not, it shows whatever
            // list DataHolder already held.
            adapter = new PlacesCustomListAdapter(this, R.layout.place_autocomplete_item, DataHolder.getInstance().getCitiesList());
            citiesList.setAdapter(adapter);

        } catch (JSONException e) {
            // Cities added before the failing key stay in DataHolder, but the adapter is not
            // rebuilt, so the screen keeps its previous list.
            e.printStackTrace();
            Toast.makeText(AutoCompleteActivity.this,
                    "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
        }

        // Reached after both a parsed response and a parse failure, so the dialog opened in
        // onCreate is closed either way.
        stopProgress();
    }

}
