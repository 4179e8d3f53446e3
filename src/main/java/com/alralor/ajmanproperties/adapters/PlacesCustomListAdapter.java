/*
 * Supplies city suggestions for an autocomplete field, each shown as "City, Country (count)", and
 * narrows them by a case-insensitive substring match. Three lists work together: mDataset_All
 * holds the full copy from the constructor, the filter's worker builds mDataset_Suggestion from
 * it, and publishResults refills mDataset, which getCount, getItem and getView read. A single
 * CustomFilter is created on first request and reused.
 */
package com.alralor.ajmanproperties.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.models.PropertyCityDetail;

import java.util.ArrayList;
import java.util.List;

public class PlacesCustomListAdapter extends ArrayAdapter<PropertyCityDetail> implements Filterable {

    private Activity mActivity;
    private List<PropertyCityDetail> mDataset;
    private List<PropertyCityDetail> mDataset_All;
    private List<PropertyCityDetail> mDataset_Suggestion;
    private Filter filter;

    public PlacesCustomListAdapter(final Activity activity, final int layoutResId, final List<PropertyCityDetail> dataset) {
        super(activity, layoutResId, dataset);

        mActivity = activity;
        mDataset = new ArrayList<>(dataset);
        mDataset_All = new ArrayList<>(dataset);
        mDataset_Suggestion = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mDataset.size();
    }

    @Override
    public PropertyCityDetail getItem(int position) {
        return mDataset.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        try {
            if (view == null) {
                view = mActivity.getLayoutInflater().inflate(R.layout.place_autocomplete_item, parent, false);
            }

            TextView place = (TextView) view.findViewById(R.id.city_name);
            // The filter matches on this same "City, Country" text, so the shown label is the text
            // that is searched.
            place.setText(getItem(position).getCityName() + ", " + getItem(position).getCountryName());

            TextView propertiesCount = (TextView) view.findViewById(R.id.properties_count);
            propertiesCount.setVisibility(View.VISIBLE);
            propertiesCount.setText("(" + getItem(position).getCount() + ")");
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return view;

    }

    @Override
    public Filter getFilter() {

        if (filter == null){
            filter = new CustomFilter();
        }

        return filter;
    }

    private class CustomFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence filter) {

            FilterResults filterResults = new FilterResults();
            // A null constraint gives empty results with a count of 0.
            if (filter != null) {
                // A new list, so the one handed to the last publish is left alone
                mDataset_Suggestion = new ArrayList<>();
                for (PropertyCityDetail city : mDataset_All) {
                    // Case-insensitive substring match on the full label; for example, typing
                    // "man" matches a city named "Ajman" and also any entry whose country contains
                    // "man".
                    if ((city.getCityName() + ", " + city.getCountryName()).toLowerCase().contains(filter.toString().toLowerCase())) {
                        mDataset_Suggestion.add(city);
                    }
                }

                filterResults.values = mDataset_Suggestion;
                filterResults.count = mDataset_Suggestion.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

            // Runs on the UI thread and rebuilds the shown list from the results; the instanceof
            // check skips any element of another type.
            mDataset.clear();
            if (filterResults != null && filterResults.count > 0){

                List<?> result = (List<?>)filterResults.values;
                for (Object object : result) {
                    if (object instanceof PropertyCityDetail){
                        mDataset.add((PropertyCityDetail)object);
                    }
                }
            }
            else if (charSequence != null && charSequence.equals("")){
                // With no matches the list stays empty unless the constraint equals the String "",
                // which restores the full list.
                mDataset.addAll(mDataset_All);
            }
            notifyDataSetChanged();
        }
    }
}
