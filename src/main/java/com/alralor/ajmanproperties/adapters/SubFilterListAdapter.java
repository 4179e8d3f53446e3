/*
 * An ArrayAdapter of plain strings that reuses a city row layout: each row shows its string in
 * city_name and hides the properties_count view, so the layout must contain both ids.
 */
package com.alralor.ajmanproperties.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alralor.ajmanproperties.R;

import java.util.List;

public class SubFilterListAdapter extends ArrayAdapter<String> {

    private Activity mActivity;
    private int mLayoutResId;

    public SubFilterListAdapter(final Activity activity, final int layoutResId, final List<String> dataset) {
        super(activity, layoutResId, dataset);

        mActivity = activity;
        mLayoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // Recycled rows are reused. Only a null view inflates the layout, and the new view is not
        // attached to the parent.
        if (view == null) {
            view = mActivity.getLayoutInflater().inflate(mLayoutResId, parent, false);
        }

        TextView value = (TextView) view.findViewById(R.id.city_name);
        value.setText(getItem(position));

        // Hidden on every call, so a recycled row that once showed a count hides it again.
        view.findViewById(R.id.properties_count).setVisibility(View.GONE);

        return view;
    }
}
