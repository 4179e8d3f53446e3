/*
 * Shows the user's own property listings as cards, each with agent details, price, bed and
 * washroom counts, a swipeable image gallery and an availability toggle. The adapter keeps its own
 * copy of the list, which only updateDataSet refills. Binding a row wires its toggle to a Volley
 * GET that reports the new availability to the server; the request's error handler flips the model
 * back and redraws every row. Taps on the card or gallery store the property in the DataHolder
 * singleton and open the detail screen, and a tap on the address stores it and opens the map
 * screen. Gallery pages come from a nested PagerAdapter that loads each image URL through
 * Universal Image Loader.
 */
package com.alralor.ajmanproperties.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.activities.MapsActivity;
import com.alralor.ajmanproperties.activities.PropertyDetailScreen;
import com.alralor.ajmanproperties.models.PropertyModel;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPropertiesCustomListAdapter extends RecyclerView.Adapter<MyPropertiesCustomListAdapter.ViewHolder> {

    /**
     * Hosting activity, used as the Context for intents, toasts and each gallery adapter.
     */
    private Activity mActivity;
    /**
     * Adapter-owned copy: the constructor and updateDataSet copy into it, so later changes to the
     * caller's list do not show until updateDataSet is called again.
     */
    private List<PropertyModel> mDataset = new ArrayList<>();
    /**
     * Shared options for every agent avatar: cached in memory and on disk, not scaled, full
     * ARGB_8888 colour, with the default agent drawable while loading and on failure.
     */
    private DisplayImageOptions mDisplayImageOptionsCircle;

    /**
     * Copies the given list rather than keeping a reference to it; a null list throws in addAll.
     */
    public MyPropertiesCustomListAdapter(final Activity activity, final List<PropertyModel> dataset) {

        mActivity = activity;
        mDataset.clear();
        mDataset.addAll(dataset);

        mDisplayImageOptionsCircle = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageOnFail(R.drawable.agent_default)
                .showImageOnLoading(R.drawable.agent_default)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // create a new view
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_my_item, parent, false);
        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Captured as final so the toggle and address listeners created below act on this row's
        // model for this binding.
        final PropertyModel property = mDataset.get(position);
        holder.agentName.setText(mDataset.get(position).getAgentName());
        holder.agencyName.setText(mDataset.get(position).getAgencyName());
        holder.createdTime.setText(" " + mDataset.get(position).getPropertyDuration());
        holder.price.setText(mDataset.get(position).getPrice());

        // A null or empty price duration leaves the suffix blank; otherwise a duration D is shown
        // as "/D" next to the price.
        if (mDataset.get(position).getPriceDuration() != null && !mDataset.get(position).getPriceDuration().equals("")) {
            holder.duration.setText("/" + mDataset.get(position).getPriceDuration());
        } else {
            holder.duration.setText("");
        }

        holder.address.setText(mDataset.get(position).getPopertyAddress());

        // The count is compared as a string: exactly "0" becomes NA, and any other text is shown
        // unchanged.
        if (mDataset.get(position).getNoOfBeds().equals("0")) {
            holder.noOfBeds.setText("NA");
        } else {
            holder.noOfBeds.setText(mDataset.get(position).getNoOfBeds());
        }

        // Same string rule as the bed count: exactly "0" becomes NA.
        if (mDataset.get(position).getNoOfWashrooms().equals("0")) {
            holder.noOfWashrooms.setText("NA");
        } else {
            holder.noOfWashrooms.setText(mDataset.get(position).getNoOfWashrooms());
        }

        holder.propertyType.setText(mDataset.get(position).getPropertyType());
        // Shows how many gallery images there are, or 0 when the array is null; appending "" turns
        // the int into text, because setText with an int would be read as a resource id.
        holder.imageCount.setText((mDataset.get(position).getImagesList() != null ? mDataset.get(position).getImagesList().length : 0) + "");

        // Detaching the recycled view's listener so restoring the state sends no request
        holder.toggleBtn.setOnCheckedChangeListener(null);
        holder.toggleBtn.setChecked(mDataset.get(position).isAvailable());
        // Each bind installs a new listener tied to this row's property, replacing the one from
        // the holder's previous binding.
        holder.toggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The model keeps the choice, so a rebound row shows it
                property.setAvailable(isChecked);
                // Sends the new state right away; on a network or HTTP error the error handler
                // reverts the model and redraws the list.
                addVolleyRequest(property, isChecked);
            }
        });

        // Populating pager adapter; a recycled row without images drops the previous ones
        if (mDataset.get(position).getImagesList() != null && mDataset.get(position).getImagesList().length > 0) {
            // A new pager adapter on every bind, built from a fixed-size list view of the image
            // array; clearing the background keeps the no_image placeholder from showing behind
            // the pages.
            holder.galleryPager.setAdapter(new ImagePagerAdapter(mActivity, Arrays.asList(mDataset.get(position).getImagesList())));
            holder.galleryPager.setBackground(null);
        } else {
            holder.galleryPager.setAdapter(null);
            // With no pages the no_image drawable is drawn as the pager's background instead.
            holder.galleryPager.setBackgroundResource(R.drawable.no_image);
        }

        // Setting click listener
        holder.address.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {

                // Sending selected property data
                DataHolder.getInstance().setSelectedProperty(property);

                // Opening map activity
                Intent intent = new Intent(mActivity, MapsActivity.class);
                // The intent carries no extras; the property reaches the map screen only through
                // DataHolder.
                mActivity.startActivity(intent);
            }
        });

        // Downloading & displaying agent image
        ImageLoader.getInstance().displayImage(mDataset.get(position).getAgentImg(), holder.agentImg, mDisplayImageOptionsCircle);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Caches the views of one card_my_item row and sets the card and gallery click listeners once
     * per holder, while the toggle and address listeners are replaced on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView agentName;
        TextView agencyName;
        TextView createdTime;
        TextView price;
        TextView duration;
        TextView address;
        TextView noOfBeds;
        TextView noOfWashrooms;
        TextView propertyType;
        TextView imageCount;
        ToggleButton toggleBtn;
        ViewPager galleryPager;
        CircleImageView agentImg;

        public ViewHolder(final View view) {
            super(view);

            // Reference to views
            agentName = (TextView) view.findViewById(R.id.agent_name);
            agencyName = (TextView) view.findViewById(R.id.agency_name);
            createdTime = (TextView) view.findViewById(R.id.created_time);
            price = (TextView) view.findViewById(R.id.price_details);
            duration = (TextView) view.findViewById(R.id.price_duration);
            address = (TextView) view.findViewById(R.id.address_details);
            noOfBeds = (TextView) view.findViewById(R.id.no_of_beds);
            noOfWashrooms = (TextView) view.findViewById(R.id.no_of_washrooms);
            propertyType = (TextView) view.findViewById(R.id.property_type);
            toggleBtn = (ToggleButton) view.findViewById(R.id.toggleButton);
            galleryPager = (ViewPager) view.findViewById(R.id.gallery_pager);
            agentImg = (CircleImageView) view.findViewById(R.id.agent_img);
            imageCount = (TextView) view.findViewById(R.id.gallery_count);

            // A tap on the card or its gallery opens the property's detail
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // getAdapterPosition is read when the click happens, so it reflects any moves
                    // since the row was bound.
                    openDetail(getAdapterPosition());
                }
            });

            galleryPager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDetail(getAdapterPosition());
                }
            });
        }
    }

    /**
     * Publishes the tapped property through the DataHolder singleton, then starts the detail
     * screen with an empty intent; position has to be a valid index into mDataset.
     */
    private void openDetail(int position) {
        DataHolder.getInstance().setSelectedProperty(mDataset.get(position));
        mActivity.startActivity(new Intent(mActivity, PropertyDetailScreen.class));
    }

    /**
     * Replaces the whole list by copying the given one, then redraws every row, because no finer
     * change notification is sent.
     */
    public void updateDataSet(final List<PropertyModel> propertiesList) {
        mDataset.clear();
        mDataset.addAll(propertiesList);
        notifyDataSetChanged();
    }

    /**
     * Reports an availability change with a GET whose query holds isAvailable as 1 or 0 and the
     * property id; for example, switching property 42 on sends isAvailable=1&property_id=42. A
     * reply is only logged, while an error shows a toast and reverts the model.
     */
    private void addVolleyRequest(final PropertyModel property, final boolean isAvailable) {

        String url = "https://api.example/ajman_properties/api/makePropertyIsAvailable?isAvailable=" + (isAvailable ? 1 : 0) + "&property_id=" + property.getId();

        // Creating request
        VolleyRequestManager.perfomJSONObjectRequest(Request.Method.GET, url, "", new Response.Listener<JSONObject>() {

            // Listening response
            @Override
            public void onResponse(JSONObject response) {
                // A body whose status is "true" is logged as success; any other status is only
                // logged, and the model keeps the new value.
                try {
                    String status = response.getString("status");
                    String message = response.getString("message");
                    if (status.equals("true")) {
                        Log.i("Messsage", message);
                    } else {
                        Log.i("Unexpected", message);
                    }
                } catch (final JSONException e) {
                    // A reply missing status or message ends here with a generic toast, and the
                    // model keeps the new value.
                    e.printStackTrace();
                    Toast.makeText(mActivity,
                            "Some unexpected error has occurred. Please try again later",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        }, new Response.ErrorListener() {

            // Listening error
            @Override
            public void onErrorResponse(VolleyError error) {

                // Parsing error
                String errorMsg = "Some unexpected error occurred";
                // networkResponse is null when no HTTP reply arrived, so the error's class picks
                // the message; otherwise the reply body is parsed.
                NetworkResponse errorResponse = error.networkResponse;

                if (errorResponse == null) {
                    // The classes are compared exactly, so subclasses of these errors keep the
                    // generic message.
                    if (error.getClass().equals(TimeoutError.class)) {
                        errorMsg = "Request timeout";
                    } else if (error.getClass().equals(NoConnectionError.class)) {
                        errorMsg = "No Internet Connection";
                    }
                } else {

                    // The body bytes are decoded with the platform's default charset.
                    String errorData = new String(errorResponse.data);

                    try {
                        // The body has to be JSON with status and message; if parsing fails, the
                        // generic message stays whatever the status code was.
                        JSONObject errorObject = new JSONObject(errorData);
                        String status = errorObject.getString("status");
                        String message = errorObject.getString("message");
                        Log.e("Error Status", status);
                        Log.e("Error Message", message);

                        // Only 404, 401, 400 and 500 change the text. For example, a 401 whose
                        // message is "Token expired." shows "Token expired. Please login again",
                        // while any other code keeps the generic message.
                        if (errorResponse.statusCode == 404) {
                            errorMsg = "Resource not found";
                        }
                        else if (errorResponse.statusCode == 401) {
                            errorMsg = message + " Please login again";
                        }
                        else if (errorResponse.statusCode == 400) {
                            errorMsg = message + " Check your inputs";
                        }
                        else if (errorResponse.statusCode == 500) {
                            errorMsg = message + " Something went wrong";
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Log.i("Error", errorMsg);
                error.printStackTrace();
                // The server kept the old availability, so the row shows it again
                Toast.makeText(mActivity, errorMsg, Toast.LENGTH_SHORT).show();
                // Sets the model back to its value before the tap; the redraw then restores the
                // toggle with its listener detached, so the revert sends no new request.
                property.setAvailable(!isAvailable);
                notifyDataSetChanged();
            }
        });
    }

    // Image pager adapter
    private static class ImagePagerAdapter extends PagerAdapter {

        private Context mContext;
        /**
         * Image URLs for the pages, kept as given; their count is the page count.
         */
        private List<String> mImagesPath;
        private DisplayImageOptions mDisplayImageOptions;
        private LayoutInflater mLayoutInflater;

        public ImagePagerAdapter(final Context context, final List<String> imagesPath) {
            mContext = context;
            mImagesPath = imagesPath;
            mLayoutInflater = LayoutInflater.from(context);

            // Gallery options: disk cache only, view cleared before each load, scaled exactly to
            // the view, RGB_565 to use half the memory per pixel of ARGB_8888, no_image on
            // failure, and a 300 ms fade-in.
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .showImageOnFail(R.drawable.no_image)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object made by instantiateItem is the page view itself, so it can be removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mImagesPath.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {

            // Inflates a page holding an image and a spinner, starts the asynchronous load, adds
            // the page to the container and returns the view as the page's key, which
            // isViewFromObject compares by equality.
            View imageLayout = mLayoutInflater.inflate(R.layout.item_pager_image, view, false);
            assert imageLayout != null;

            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

            // Downloading & displaying image
            ImageLoader.getInstance().displayImage(mImagesPath.get(position), imageView, mDisplayImageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Preventing progress bars to show
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }
            });

            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * No pager state is kept: saveState returns null and restoreState ignores what it is
         * given.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
