/*
 * Places markers on a Google map, tagging each one with its PropertyModel. onCreate only reads the
 * flag and asks the fragment for the map. onMapReady does the work once the map exists and centres
 * the camera on the last marker placed. In near-by mode the info-window click reads the property
 * back from the marker's tag.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.models.PropertyModel;
import com.alralor.ajmanproperties.utils.DataHolder;

/**
 * Shows DataHolder's selected property on the map or, with the "showNearBy" extra, every near-by
 * property; a near-by marker's info window opens that property's detail.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Read once in onCreate and used later in onMapReady, which runs asynchronously.
     */
    private boolean showNearBy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        showNearBy = getIntent().getBooleanExtra("showNearBy", false);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stays null only when the near-by list is empty; the camera is then left where it is.
        LatLng position = null;
        if (showNearBy) {
            setTitle("Properties Near By");
            for (PropertyModel property : DataHolder.getInstance().getNearByProperties()) {
                // Each call overwrites position, so the camera ends on the last property in the
                // list.
                position = addMarker(googleMap, property);
            }
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // The detail is fetched by id, and its Back returns to this map
                    Intent intent = new Intent(MapsActivity.this, PropertyDetailScreen.class);
                    // The id becomes a String through concatenation, e.g. 42 is sent as "42".
                    intent.putExtra("propertyId", "" + ((PropertyModel) marker.getTag()).getId());
                    intent.putExtra("caller", 4);
                    intent.putExtra("showNearBy", true);
                    startActivity(intent);
                }
            });
        } else {
            PropertyModel property = DataHolder.getInstance().getSelectedProperty();
            setTitle(property.getTitle());
            position = addMarker(googleMap, property);
        }
        // Moves straight to zoom level 14 around the chosen point, without animation.
        if (position != null)
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14));
    }

    private LatLng addMarker(GoogleMap googleMap, PropertyModel property) {
        // Latitude and longitude arrive as strings; one that is not a number makes parseDouble
        // throw NumberFormatException.
        LatLng position = new LatLng(Double.parseDouble(property.getPropertyLatitude()), Double.parseDouble(property.getPropertyLongitude()));
        Marker marker = googleMap.addMarker(new MarkerOptions().position(position).title(property.getTitle()).snippet(property.getPopertyAddress()));
        // The tag carries the model, so the info-window listener can cast it back without another
        // lookup.
        marker.setTag(property);
        return position;
    }
}
