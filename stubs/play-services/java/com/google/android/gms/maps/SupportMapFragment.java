// Stand-in for Google Maps' SupportMapFragment: a plain renderer that lists each marker as a
// tappable "title / snippet" row; a tap goes to the map's marker listeners.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap(this);
    private LinearLayout markerList;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    /**
     * Calls back at once, before returning, where the real fragment delivers the map later on the
     * main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        markerList = new LinearLayout(inflater.getContext());
        markerList.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(markerList);
        render();
        return scrollView;
    }

    @Override
    public void onDestroyView() {
        markerList = null;
        super.onDestroyView();
    }

    void render() {
        if (markerList == null) {
            return;
        }
        markerList.removeAllViews();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (final Marker marker : map.markers) {
            TextView row = new TextView(markerList.getContext());
            row.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            row.setTextSize(16);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.onMarkerTapped(marker);
                }
            });
            markerList.addView(row);
        }
    }
}
