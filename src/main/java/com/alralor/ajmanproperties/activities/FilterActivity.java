/*
 * Lets the user edit property search filters as string entries in a shared temporary map held by
 * DataHolder, then commit or discard them. Tapping one of eight rows opens SubFilterActivity with
 * an extra naming a filter key, and on return onResume redraws every row label from the temporary
 * map. Done copies the temporary map into the selected filter, then leaves through onBackPressed,
 * which empties the temporary map on every exit. Clear empties both maps and redraws the labels in
 * place without closing the screen.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.utils.DataHolder;

import java.util.HashMap;

/**
 * Acting as its own View.OnClickListener lets a single onClick switch, keyed on view id, handle
 * all eight rows and the three buttons.
 */
public class FilterActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView backBtn, done;
    private Button clearBtn;
    /**
     * Each row contains a child TextView, looked up by id inside that row, which shows the row's
     * current value followed by "  >".
     */
    private RelativeLayout selectionType, selectionAreaRange, selectionMinBeds, selectionMaxBeds, selectionMinBaths, selectionMaxBaths, selectionPayment, selectionPriceRange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_property_screen);

        backBtn = (TextView) findViewById(R.id.filter_back);
        done = (TextView) findViewById(R.id.filter_done);
        clearBtn = (Button) findViewById(R.id.clear_btn);

        selectionType = (RelativeLayout) findViewById(R.id.selection_type);
        selectionAreaRange = (RelativeLayout) findViewById(R.id.selection_arearange);
        selectionMinBeds = (RelativeLayout) findViewById(R.id.selection_minbeds);
        selectionMaxBeds = (RelativeLayout) findViewById(R.id.selection_maxbeds);
        selectionMinBaths = (RelativeLayout) findViewById(R.id.selection_minbaths);
        selectionMaxBaths = (RelativeLayout) findViewById(R.id.selection_maxbaths);
        selectionPayment = (RelativeLayout) findViewById(R.id.selection_payment);
        selectionPriceRange = (RelativeLayout) findViewById(R.id.selection_pricerange);

        // A row or button left out of this registration would never reach onClick.
        selectionType.setOnClickListener(this);
        selectionAreaRange.setOnClickListener(this);
        selectionMinBeds.setOnClickListener(this);
        selectionMaxBeds.setOnClickListener(this);
        selectionMinBaths.setOnClickListener(this);
        selectionMaxBaths.setOnClickListener(this);
        selectionPayment.setOnClickListener(this);
        selectionPriceRange.setOnClickListener(this);

        backBtn.setOnClickListener(this);
        done.setOnClickListener(this);
        clearBtn.setOnClickListener(this);

    }

    @Override
    public void onBackPressed() {
        // Replacing the temporary map with a new empty one throws away edits that were not
        // committed, so reopening this screen starts from default labels. Done also comes through
        // here, but only after it has copied the map.
        DataHolder.getInstance().setTempFilter(new HashMap<String, String>());
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // One Intent is built per click, but only the eight row cases start it. Each puts a "key"
        // extra that tells SubFilterActivity which filter entry to edit, and that value is the
        // same map key onResume reads back for the row's label.
        Intent intent = new Intent(FilterActivity.this, SubFilterActivity.class);
        switch (v.getId()) {
            case R.id.selection_type:
                intent.putExtra("key", "key_type");
                startActivity(intent);
                break;

            case R.id.selection_arearange:
                intent.putExtra("key", "key_arearange");
                startActivity(intent);
                break;

            case R.id.selection_minbeds:
                intent.putExtra("key", "key_minbeds");
                startActivity(intent);
                break;

            case R.id.selection_maxbeds:
                intent.putExtra("key", "key_maxbeds");
                startActivity(intent);
                break;

            case R.id.selection_minbaths:
                intent.putExtra("key", "key_minbaths");
                startActivity(intent);
                break;

            case R.id.selection_maxbaths:
                intent.putExtra("key", "key_maxbaths");
                startActivity(intent);
                break;

            case R.id.selection_payment:
                intent.putExtra("key", "key_payment");
                startActivity(intent);
                break;

            case R.id.selection_pricerange:
                intent.putExtra("key", "key_pricerange");
                startActivity(intent);
                break;

            case R.id.filter_done:
                // The temporary map is cloned rather than handed over so the selected filter keeps
                // its own map. The following onBackPressed then swaps in a new temporary map, and
                // edits made to that new map do not reach the committed copy.
                DataHolder.getInstance().setSlectedFilter((HashMap<String, String>) DataHolder.getInstance().getTempFilter().clone());
                onBackPressed();
                break;
            case R.id.filter_back:
                // Leaving through the back label goes through the same discard step as the system
                // back key, so nothing is committed.
                onBackPressed();
                break;

            case R.id.clear_btn:
                // Both maps are swapped for new empty ones, so a filter committed earlier by Done
                // is dropped as well, and the screen stays open.
                DataHolder.getInstance().setSlectedFilter(new HashMap<String, String>());
                // The label updates that follow read from this now empty temporary map, so every
                // row falls back to its default: "All  >" for type and payment and "None  >" for
                // the other six.
                DataHolder.getInstance().setTempFilter(new HashMap<String, String>());
                ((TextView) selectionType.findViewById(R.id.selected_type)).setText((DataHolder.getInstance().getTempFilter().get("key_type") != null && !DataHolder.getInstance().getTempFilter().get("key_type").equals("") ? DataHolder.getInstance().getTempFilter().get("key_type") : "All") + "  >");
                ((TextView) selectionAreaRange.findViewById(R.id.selected_min_area)).setText((DataHolder.getInstance().getTempFilter().get("key_arearange") != null && !DataHolder.getInstance().getTempFilter().get("key_arearange").equals("") ? DataHolder.getInstance().getTempFilter().get("key_arearange") : "None") + "  >");
                ((TextView) selectionMinBeds.findViewById(R.id.selected_min_beds)).setText((DataHolder.getInstance().getTempFilter().get("key_minbeds") != null && !DataHolder.getInstance().getTempFilter().get("key_minbeds").equals("") ? DataHolder.getInstance().getTempFilter().get("key_minbeds") : "None") + "  >");
                ((TextView) selectionMaxBeds.findViewById(R.id.selected_max_beds)).setText((DataHolder.getInstance().getTempFilter().get("key_maxbeds") != null && !DataHolder.getInstance().getTempFilter().get("key_maxbeds").equals("") ? DataHolder.getInstance().getTempFilter().get("key_maxbeds") : "None") + "  >");
                ((TextView) selectionMinBaths.findViewById(R.id.selected_min_baths)).setText((DataHolder.getInstance().getTempFilter().get("key_minbaths") != null && !DataHolder.getInstance().getTempFilter().get("key_minbaths").equals("") ? DataHolder.getInstance().getTempFilter().get("key_minbaths") : "None") + "  >");
                ((TextView) selectionMaxBaths.findViewById(R.id.selected_max_baths)).setText((DataHolder.getInstance().getTempFilter().get("key_maxbaths") != null && !DataHolder.getInstance().getTempFilter().get("key_maxbaths").equals("") ? DataHolder.getInstance().getTempFilter().get("key_maxbaths") : "None") + "  >");
                ((TextView) selectionPayment.findViewById(R.id.selected_payment)).setText((DataHolder.getInstance().getTempFilter().get("key_payment") != null && !DataHolder.getInstance().getTempFilter().get("key_payment").equals("") ? DataHolder.getInstance().getTempFilter().get("key_payment") : "All") + "  >");
                ((TextView) selectionPriceRange.findViewById(R.id.selected_min_price)).setText((DataHolder.getInstance().getTempFilter().get("key_pricerange") != null && !DataHolder.getInstance().getTempFilter().get("key_pricerange").equals("") ? DataHolder.getInstance().getTempFilter().get("key_pricerange") : "None") + "  >");


                break;
        }
    }


    @Override
    protected void onResume() {
        // onResume runs on first display and again each time SubFilterActivity closes, so the
        // labels below reflect whatever the temporary map holds at that moment. Each label uses
        // the map value when it is non-null and non-empty, and otherwise a default. For example,
        // an entry "key_minbeds" → "2" shows "2  >", while a missing or empty entry shows "None
        // >", or "All  >" for type and payment.
        super.onResume();
        ((TextView) selectionType.findViewById(R.id.selected_type)).setText((DataHolder.getInstance().getTempFilter().get("key_type") != null && !DataHolder.getInstance().getTempFilter().get("key_type").equals("") ? DataHolder.getInstance().getTempFilter().get("key_type") : "All") + "  >");
        ((TextView) selectionAreaRange.findViewById(R.id.selected_min_area)).setText((DataHolder.getInstance().getTempFilter().get("key_arearange") != null && !DataHolder.getInstance().getTempFilter().get("key_arearange").equals("") ? DataHolder.getInstance().getTempFilter().get("key_arearange") : "None") + "  >");
        ((TextView) selectionMinBeds.findViewById(R.id.selected_min_beds)).setText((DataHolder.getInstance().getTempFilter().get("key_minbeds") != null && !DataHolder.getInstance().getTempFilter().get("key_minbeds").equals("") ? DataHolder.getInstance().getTempFilter().get("key_minbeds") : "None") + "  >");
        ((TextView) selectionMaxBeds.findViewById(R.id.selected_max_beds)).setText((DataHolder.getInstance().getTempFilter().get("key_maxbeds") != null && !DataHolder.getInstance().getTempFilter().get("key_maxbeds").equals("") ? DataHolder.getInstance().getTempFilter().get("key_maxbeds") : "None") + "  >");
        ((TextView) selectionMinBaths.findViewById(R.id.selected_min_baths)).setText((DataHolder.getInstance().getTempFilter().get("key_minbaths") != null && !DataHolder.getInstance().getTempFilter().get("key_minbaths").equals("") ? DataHolder.getInstance().getTempFilter().get("key_minbaths") : "None") + "  >");
        ((TextView) selectionMaxBaths.findViewById(R.id.selected_max_baths)).setText((DataHolder.getInstance().getTempFilter().get("key_maxbaths") != null && !DataHolder.getInstance().getTempFilter().get("key_maxbaths").equals("") ? DataHolder.getInstance().getTempFilter().get("key_maxbaths") : "None") + "  >");
        ((TextView) selectionPayment.findViewById(R.id.selected_payment)).setText((DataHolder.getInstance().getTempFilter().get("key_payment") != null && !DataHolder.getInstance().getTempFilter().get("key_payment").equals("") ? DataHolder.getInstance().getTempFilter().get("key_payment") : "All") + "  >");
        ((TextView) selectionPriceRange.findViewById(R.id.selected_min_price)).setText((DataHolder.getInstance().getTempFilter().get("key_pricerange") != null && !DataHolder.getInstance().getTempFilter().get("key_pricerange").equals("") ? DataHolder.getInstance().getTempFilter().get("key_pricerange") : "None") + "  >");
    }
}
