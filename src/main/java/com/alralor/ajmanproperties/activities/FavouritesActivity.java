/*
 * Lists the properties stored in the local favourites database and shows a placeholder text when
 * there are none. The adapter gets the database list once, at creation. An observer on its
 * removals re-checks the count, so the placeholder appears when the last card is taken off.
 */
package com.alralor.ajmanproperties.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.adapters.PropertiesCustomListAdapter;
import com.alralor.ajmanproperties.databases.PropertyDatabase;
import com.alralor.ajmanproperties.models.PropertyModel;

import java.util.List;

public class FavouritesActivity extends BaseAcitivity {

    private RecyclerView mFavouritesRecyclerView;
    private PropertiesCustomListAdapter mPropertiesCustomListAdapter;
    /**
     * Visible only while the adapter holds no items.
     */
    private TextView noFavourite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_favourites, mFrameLayout);
        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        title.setText("Favourite Properties");

        noFavourite = (TextView) findViewById(R.id.no_favourite);
        mFavouritesRecyclerView = (RecyclerView) findViewById(R.id.favourites_recycler_view);
        mFavouritesRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        List<PropertyModel> favourites = PropertyDatabase.getInstance(this).getAllProperties();
        mPropertiesCustomListAdapter = new PropertiesCustomListAdapter(this, favourites);
        mFavouritesRecyclerView.setAdapter(mPropertiesCustomListAdapter);
        // The adapter takes an un-hearted card off this list; the last one gone leaves it empty
        mPropertiesCustomListAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                showEmpty();
            }
        });
        // Covers an empty database, where no removal will ever fire the observer.
        showEmpty();
    }

    private void showEmpty() {
        // Reads the adapter's current count, so after the third of three removals the count is 0
        // and the text becomes visible.
        noFavourite.setVisibility(mPropertiesCustomListAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }
}
