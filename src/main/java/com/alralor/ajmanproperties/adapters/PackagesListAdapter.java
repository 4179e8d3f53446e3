/*
 * Lists in-app billing products as rows showing title, description and price, reusing recycled row
 * views. Count and items come from the adapter's own copy of the list, held in static fields that
 * every instance shares, so all instances read the list and activity of the instance built most
 * recently. The first row shows the plain price and each later row appends "/quarter".
 */
package com.alralor.ajmanproperties.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.anjlab.android.iab.v3.SkuDetails;
import com.alralor.ajmanproperties.R;

import java.util.ArrayList;
import java.util.List;

public class PackagesListAdapter extends ArrayAdapter<SkuDetails> {

    private static Activity mActivity;
    private static List<SkuDetails> mDataset;

    public PackagesListAdapter(Activity activity, int layoutResId, List<SkuDetails> dataset) {
        super(activity, layoutResId, dataset);

        mActivity = activity;
        // The ArrayAdapter base is given the original list, but getCount and getItem read this
        // copy.
        mDataset = new ArrayList<SkuDetails>(dataset);
    }

    @Override
    public int getCount() {
        return mDataset.size();
    }

    @Override
    public SkuDetails getItem(int position) {
        return mDataset.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Any failure while binding, such as a missing view id, is printed, and the view is
        // returned as far as it was filled.
        try {
            if (view == null) {
                view = mActivity.getLayoutInflater().inflate(R.layout.package_item, parent, false);
            }

            TextView packageTitle = (TextView) view.findViewById(R.id.package_title);
            TextView packageDescription = (TextView) view.findViewById(R.id.package_description);
            TextView packagePrice = (TextView) view.findViewById(R.id.package_price);

            packageTitle.setText(getItem(position).title);
            packageDescription.setText(getItem(position).description);
            if (position == 0) {
                packagePrice.setText(getItem(position).priceText);
            } else {
                packagePrice.setText(getItem(position).priceText + "/quarter");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

}
