/*
 * Shows the choices for one filter field and records the one the user taps. The "key" extra picks
 * the string-array resource for the list. On a tap the chosen string is put into DataHolder's
 * temporary filter under that same key before the screen closes, so the value goes back through
 * DataHolder rather than as an activity result.
 */
package com.alralor.ajmanproperties.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.adapters.SubFilterListAdapter;
import com.alralor.ajmanproperties.utils.DataHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SubFilterActivity extends AppCompatActivity {

    private TextView backBtn;
    private ListView subfilterList;
    private SubFilterListAdapter adapter;
    /**
     * The key is kept as a field so the item-click listener writes the choice under the key this
     * screen was opened with.
     */
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_filter);

        backBtn = (TextView) findViewById(R.id.subfilter_back);
        subfilterList = (ListView) findViewById(R.id.subfilter_list);
        List<String> listValues = new ArrayList<>();

        key = getIntent().getStringExtra("key");
        // The caller must supply "key", because getStringExtra returns null when it is missing and
        // a switch on a null String throws NullPointerException. An unknown key matches no case
        // and leaves adapter null, so the list shows no rows.
        switch (key) {
            case "key_type":
                listValues = Arrays.asList(getResources().getStringArray(R.array.type_array));
                // Every case uses the same row layout, and only the string array differs.
                adapter = new SubFilterListAdapter(this, R.layout.place_autocomplete_item, listValues);
                break;
            case "key_payment":
                listValues = Arrays.asList(getResources().getStringArray(R.array.price_duration_array));
                adapter = new SubFilterListAdapter(this, R.layout.place_autocomplete_item, listValues);
                break;
            // Price range and area range share range_array, and the four bed and bath bounds below
            // share no_array, so each pair offers identical choices.
            case "key_pricerange":
                listValues = Arrays.asList(getResources().getStringArray(R.array.range_array));
                adapter = new SubFilterListAdapter(this, R.layout.place_autocomplete_item, listValues);
                break;
            case "key_arearange":
                listValues = Arrays.asList(getResources().getStringArray(R.array.range_array));
                adapter = new SubFilterListAdapter(this, R.layout.place_autocomplete_item, listValues);
                break;

            case "key_minbeds":
                listValues = Arrays.asList(getResources().getStringArray(R.array.no_array));
                adapter = new SubFilterListAdapter(this, R.layout.place_autocomplete_item, listValues);
                break;
            case "key_maxbeds":
                listValues = Arrays.asList(getResources().getStringArray(R.array.no_array));
                adapter = new SubFilterListAdapter(this, R.layout.place_autocomplete_item, listValues);
                break;
            case "key_minbaths":
                listValues = Arrays.asList(getResources().getStringArray(R.array.no_array));
                adapter = new SubFilterListAdapter(this, R.layout.place_autocomplete_item, listValues);
                break;
            case "key_maxbaths":
                listValues = Arrays.asList(getResources().getStringArray(R.array.no_array));
                adapter = new SubFilterListAdapter(this, R.layout.place_autocomplete_item, listValues);
                break;

            default:
                break;
        }

        subfilterList.setAdapter(adapter);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back label and a row tap both leave through onBackPressed, which here only
                // runs the default behavior.
                onBackPressed();
            }
        });

        subfilterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long l) {
                // The cast relies on the adapter returning the row's String. The value is stored
                // before onBackPressed, so it is in place by the time the previous screen resumes.
                DataHolder.getInstance().getTempFilter().put(key, (String) parent.getItemAtPosition(pos));
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
