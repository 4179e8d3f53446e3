/*
 * Shows the details of one property and the actions around it. On each resume it either requests
 * the property from the backend by the "propertyId" intent extra, or takes the property already
 * selected in DataHolder. A successful reply is turned into a PropertyModel, stored in DataHolder
 * and currentProperty, and then passed to setData, which fills the views and wires the buttons. An
 * empty or failed reply shows a toast and leaves through onBackPressed, which clears the selection
 * and starts a list or map screen chosen by the "caller" extra. Views are bound in onCreate, which
 * must run before onResume reaches setData.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.databases.PropertyDatabase;
import com.alralor.ajmanproperties.models.PropertyModel;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.ProgressDialogue;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Volley success and error listener, so onResume passes this for both
 * callbacks and every reply lands in onResponse or onErrorResponse below.
 */
public class PropertyDetailScreen extends BaseAcitivity implements Response.ErrorListener, Response.Listener<JSONObject> {

    /**
     * Assigned in onResume or onResponse before setData runs; setData and the click listeners read
     * it without a null check, and the listeners read it at click time.
     */
    private PropertyModel currentProperty;
    private ViewPager galleryPager;
    /**
     * Options for the agent photo only: memory and disk caching, EXIF orientation and a circular
     * crop. The gallery adapter builds its own separate options.
     */
    private DisplayImageOptions mDisplayImageOptions;
    private TextView propertyTitle;
    private TextView createAgent;
    private TextView agencyName;
    private TextView createdTime;
    private TextView price;
    private TextView duration;
    private TextView address;
    private TextView noOfBedds;
    private TextView noOfWashrooms;
    private TextView propertyType;
    private TextView propertyArea;
    private TextView availableDate;
    private TextView propertySummary;
    private TextView agentNameDesignation;
    private TextView agentAddress;
    /**
     * Used only as a click target that opens MapsActivity.
     */
    private LinearLayout map;
    private TextView imageCount;
    private ImageView agentdp;
    private ImageView shareBtn;
    private ImageView emailBtn;
    private RelativeLayout callBtn;
    private RelativeLayout smsBtn;
    private RelativeLayout chatBtn;
    /**
     * Created in onCreate so the null guard in showProgress passes; showProgress then replaces it
     * with the instance returned by ProgressDialogue.show.
     */
    private ProgressDialogue dialog;
    /**
     * Read from the intent only in onBackPressed, with 1 as the default when the extra is absent.
     */
    private int caller;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into mFrameLayout from the base activity, so this screen's
        // content sits inside the base layout rather than replacing it through setContentView.
        getLayoutInflater().inflate(R.layout.activity_property_detail_screen, mFrameLayout);
        // Both singletons are set up here because onResume sends a request and the image loader is
        // used for the agent photo and the gallery.
        VolleyRequestManager.intializeManager(getApplicationContext());
        SplashScreen.initImageLoader(getApplicationContext());
        dialog = new ProgressDialogue(PropertyDetailScreen.this);
        // No scale type or bitmap config is set here, unlike the gallery options, so only the
        // defaults apply to the agent photo.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new CircleBitmapDisplayer())
                .build();
        // The action bar's rightBtn and title_text are not bound here; they are looked up on the
        // custom view each time they are used.
        propertyTitle = (TextView)findViewById(R.id.detail_title);
        createAgent = (TextView)findViewById(R.id.detail_create_agent);
        agencyName = (TextView)findViewById(R.id.detail_agency_name);
        createdTime = (TextView)findViewById(R.id.detail_created_time);
        price = (TextView)findViewById(R.id.deatil_price_details);
        duration = (TextView)findViewById(R.id.deatil_price_duration);
        address = (TextView)findViewById(R.id.detail_property_address);
        noOfBedds = (TextView)findViewById(R.id.detail_no_of_beds);
        noOfWashrooms = (TextView)findViewById(R.id.detail_no_of_washrooms);
        propertyType = (TextView)findViewById(R.id.detail_property_type);
        propertyArea = (TextView)findViewById(R.id.deatil_property_area);
        availableDate = (TextView)findViewById(R.id.detail_uploaded_date);
        propertySummary = (TextView)findViewById(R.id.deatil_property_summary);
        agentNameDesignation = (TextView)findViewById(R.id.detail_agent_name_designation);
        agentAddress = (TextView)findViewById(R.id.detail_agent_address);
        map = (LinearLayout)findViewById(R.id.detail_map);
        imageCount = (TextView)findViewById(R.id.gallery_count);
        agentdp = (ImageView)findViewById(R.id.detail_agent_dp);
        shareBtn = (ImageView)findViewById(R.id.detail_share_btn);
        emailBtn = (ImageView)findViewById(R.id.detail_email_btn);
        callBtn = (RelativeLayout)findViewById(R.id.detail_call_btn);
        smsBtn = (RelativeLayout)findViewById(R.id.detail_sms_btn);
        chatBtn = (RelativeLayout)findViewById(R.id.detail_chat_btn);
    }

    @Override
    public void onBackPressed() {
        // The selected property is cleared first. super.onBackPressed is never called: leaving
        // this screen starts another activity and finishes this one, which can't show without it.
        DataHolder.getInstance().setSelectedProperty(null);
        // A caller value of 4 returns to the map; any other value, including the default 1, goes
        // to a list screen.
        caller = getIntent().getIntExtra("caller", 1);
        if (caller == 4) {
            Intent i = new Intent(PropertyDetailScreen.this, MapsActivity.class);
            // CLEAR_TOP reuses a MapsActivity already in the task and closes the activities above
            // it, and "showNearBy" is handed back so the map keeps that mode.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("showNearBy", getIntent().getBooleanExtra("showNearBy", false));
            startActivity(i);
        }
        else {
            Intent i = new Intent(PropertyDetailScreen.this, PropertyListScreen.class);
            // An operation value of 1 picks the user's own property list; any other value keeps
            // the general list.
            if (DataHolder.getInstance().getCurrentOperation() == 1) {
                i = new Intent(PropertyDetailScreen.this, MyPropertiesListScreen.class);
            }
            startActivity(i);
        }
        finish();
    }

    /**
     * Called after every load, so each resume replaces the pager adapter and re-attaches every
     * listener on the current property.
     */
    private void setData(){
        galleryPager = (ViewPager)findViewById(R.id.detail_gallery_pager);
        // The pager gets an adapter only when there is at least one image; with none it keeps its
        // layout background, and the count text is left as it is. With three image URLs the count
        // reads "3".
        if(currentProperty.getImagesList() != null && currentProperty.getImagesList().length > 0) {
            imageCount.setText("" + currentProperty.getImagesList().length);
            // Arrays.asList gives a fixed-size list backed by the model's array, which the adapter
            // reads by position.
            galleryPager.setAdapter(new ImagePagerAdapter(PropertyDetailScreen.this, Arrays.asList(currentProperty.getImagesList())));
            galleryPager.setBackground(null);
            // No extras go with this intent, and image taps inside the pager open the same screen
            // through the adapter's own listener.
            galleryPager.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(PropertyDetailScreen.this, FullScreenPagerActivity.class);
                    startActivity(i);
                }
            });
        }
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PropertyDetailScreen.this , MapsActivity.class);
                startActivity(i);
            }
        });
        createAgent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PropertyDetailScreen.this , CreateAgentScreen.class);
                startActivity(i);
            }
        });
        propertyTitle.setText(currentProperty.getTitle());
        agencyName.setText(currentProperty.getAgencyName());
        createdTime.setText(currentProperty.getPropertyDuration());
        price.setText(currentProperty.getPrice());
        // A duration such as "month" is shown as "/month" after the price; null or empty clears
        // the field, so no bare slash is shown.
        if(currentProperty.getPriceDuration() != null && !currentProperty.getPriceDuration().equals("")) {
            duration.setText("/" + currentProperty.getPriceDuration());
        }
        else{
            duration.setText("");
        }
        address.setText(currentProperty.getPopertyAddress());
        // Concatenating with "" hands setText a String whatever the getter returns; an int passed
        // directly would be taken as a string resource id.
        noOfBedds.setText(""+currentProperty.getNoOfBeds());
        noOfWashrooms.setText(""+currentProperty.getNoOfWashrooms());
        propertyType.setText(currentProperty.getPropertyType());
        propertyArea.setText(currentProperty.getPropertyArea());
        availableDate.setText(currentProperty.getAvailabilityDate());
        propertySummary.setText(currentProperty.getPropertySummary());
        agentNameDesignation.setText(currentProperty.getAgentName());
        agentAddress.setText(currentProperty.getAgencyName());
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text has five labelled lines and goes through a chooser, so the user
                // picks the receiving app.
                String dataToShare = "Property Name: "+currentProperty.getTitle()+"\n"+
                        "Property Price: "+currentProperty.getPrice()+"\n"+
                        "Location: "+currentProperty.getPopertyAddress()+"\n"+
                        "Agent Name: "+currentProperty.getAgentName()+"\n"+
                        "Agent Number: "+currentProperty.getAgentNumber();
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, dataToShare);
                startActivity(Intent.createChooser(share, "Share Property Details:"));
            }
        });
        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected inquiry is cleared first, so EnquiryActivity finds none in
                // DataHolder.
                DataHolder.getInstance().setSelectedInquiry(null);
                Intent i = new Intent(PropertyDetailScreen.this,EnquiryActivity.class);
                startActivity(i);
            }
        });
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is shown in a confirmation dialog before anything is dialled; Cancel
                // has no listener and just closes the dialog.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PropertyDetailScreen.this);
                alertDialogBuilder
                        .setMessage("Are you sure you want to call this number: "+currentProperty.getAgentNumber()+" ?")
                        .setPositiveButton("Call",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // ACTION_DIAL opens the dialer with the number filled in and
                                // leaves placing the call to the user, so no call permission is
                                // needed.
                                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + currentProperty.getAgentNumber()));
                                startActivity(callIntent);
                            }
                        })
                        .setNegativeButton("Cancel",null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
        smsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The agent number is passed in the "address" extra so the messaging app opens
                // with that recipient.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setType("vnd.android-dir/mms-sms");
                smsIntent.putExtra("address",currentProperty.getAgentNumber());
                startActivity(smsIntent);
            }
        });
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An agent who owns the property gets a toast instead of a chat; guests and other
                // agents go on to the chat screen.
                if(DataHolder.getInstance().getCurrentAgent() != null && DataHolder.getInstance().getCurrentAgent().getAgentId() == currentProperty.getAgentId()){
                    Toast.makeText(PropertyDetailScreen.this,"You can't chat on your own property.",Toast.LENGTH_SHORT).show();
                }
                else {
                    SharedPreferences pref = getSharedPreferences("gabSharedData", MODE_PRIVATE);

                    Intent chatScreen = new Intent(PropertyDetailScreen.this, ChatScreen.class);
                    chatScreen.putExtra("caller", 5);
                    chatScreen.putExtra("recipientId", "" + currentProperty.getAgentId());
                    // A guest sends the id stored in preferences, or "-1" if none was saved; a
                    // logged-in agent's own id overrides it. All ids are sent as strings.
                    String senderId= pref.getString("guestId","-1");
                    if (DataHolder.getInstance().getCurrentAgent() != null)
                        senderId = "" + DataHolder.getInstance().getCurrentAgent().getAgentId();
                    chatScreen.putExtra("senderId", senderId);
                    chatScreen.putExtra("propertyId", ""+currentProperty.getId());
                    startActivity(chatScreen);
                }
            }
        });
        // The edit button in the action bar is shown and wired only for the agent who owns the
        // property; for anyone else it is left untouched.
        if(DataHolder.getInstance().getCurrentAgent() != null && DataHolder.getInstance().getCurrentAgent().getAgentId() == currentProperty.getAgentId()){
            getSupportActionBar().getCustomView().findViewById(R.id.rightBtn).setVisibility(View.VISIBLE);
            ((ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.rightBtn)).setImageResource(R.drawable.edit_icon);
            getSupportActionBar().getCustomView().findViewById(R.id.rightBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // HashMap.clone makes a shallow copy, so adding or removing entries in the
                    // temporary filter does not change the selected filter.
                    DataHolder.getInstance().setTempFilter((HashMap<String, String>) DataHolder.getInstance().getSlectedFilter().clone());
                    Intent intent = new Intent(PropertyDetailScreen.this, AddPropertyScreen.class);
                    intent.putExtra("caller", 5);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * The adapter is a static nested class, so it keeps no hidden reference to the activity.
     * Clicks go through the context it is given, this screen.
     */
    private static class ImagePagerAdapter extends PagerAdapter {

        /**
         * Image URLs in pager order; getCount and instantiateItem index into this list.
         */
        private List<String> mImagesPath;
        private LayoutInflater mLayoutInflater;
        private Context mContext;
        private DisplayImageOptions mDisplayImageOptions;

        public ImagePagerAdapter(Context context, List<String> imagesPath) {
            mContext = context;
            mImagesPath = imagesPath;
            mLayoutInflater = LayoutInflater.from(context);
            // Images are cached on disk but not in memory, scaled exactly to the view and decoded
            // as RGB_565, which uses 2 bytes per pixel instead of 4, then faded in over 300 ms.
            mDisplayImageOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .build();
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added and returned as the page key.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mImagesPath.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // The layout is inflated without attaching, then added to the pager once at the end of
            // this method; attaching here as well would add it twice.
            View imageLayout = mLayoutInflater.inflate(R.layout.item_pager_image, view, false);
            assert imageLayout != null;
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
            // Each image opens the full-screen pager, started through the context passed to the
            // constructor.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mContext,FullScreenPagerActivity.class);
                    mContext.startActivity(i);
                }
            });
            // The spinner is shown when loading starts and hidden on both failure and success, so
            // a failed image leaves no spinner running.
            ImageLoader.getInstance().displayImage(mImagesPath.get(position), imageView, mDisplayImageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }

            });

            // The page view itself is returned as the key, which is why isViewFromObject can
            // compare them directly.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * No pager state is kept; saveState returns null and restoreState ignores what it is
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
    /**
     * Skips showing when a dialog is already up, so repeated resumes do not stack progress
     * dialogs.
     */
    private void showProgress() {
        if (dialog != null && !dialog.isShowing()) {
            dialog = ProgressDialogue.show(PropertyDetailScreen.this, null, null);
        }
    }

    /**
     * Dismisses only a showing dialog, so extra calls after dismissal do nothing.
     */
    private void stopProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The default message stays when nothing more specific matches; the screen is not left on
     * error, only the toast is shown and progress stopped.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        String errorMessage = "Some unexpected error occurred";
        if (networkResponse == null) {
            // The class checks match exactly, so subclasses of these errors fall through to the
            // default message.
            if (error.getClass().equals(TimeoutError.class)) {
                errorMessage = "Request timeout";
            } else if (error.getClass().equals(NoConnectionError.class)) {
                errorMessage = "No Internet Connection";
            }
        } else {
            // The body is decoded with the platform default charset and must be a JSON object with
            // "status" and "message"; otherwise JSONException is caught and the default message is
            // kept.
            String result = new String(networkResponse.data);
            try {
                JSONObject response = new JSONObject(result);
                String status = response.getString("status");
                String message = response.getString("message");

                Log.e("Error Status", status);
                Log.e("Error Message", message);
                // Only 404, 401, 400 and 500 change the message. For 401 with a server message
                // "Session expired." the toast reads "Session expired. Please login again"; a 404
                // ignores the server message.
                if (networkResponse.statusCode == 404) {
                    errorMessage = "Resource not found";
                } else if (networkResponse.statusCode == 401) {
                    errorMessage = message + " Please login again";
                } else if (networkResponse.statusCode == 400) {
                    errorMessage = message + " Check your inputs";
                } else if (networkResponse.statusCode == 500) {
                    errorMessage = message + " Something went wrong";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.i("Error",errorMessage);
        error.printStackTrace();
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        stopProgress();
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // getBoolean throws when "status" is missing or not a boolean, which ends in the catch
            // block below: a toast and onBackPressed.
            if(response.has("data") && response.getBoolean("status")){
                JSONArray data = response.getJSONArray("data");
                if(data.length() > 0 ){
                    // Only the first element of "data" is used; any further entries are ignored.
                    JSONObject currentObj = (JSONObject) data.get(0);
                    PropertyModel property = new PropertyModel();
                    // Fields read with plain getInt or getString are required, and a missing one
                    // throws into the catch block; fields checked with has and isNull fall back to
                    // "".
                    property.setId(currentObj.getInt("id"));
                    property.setAgentId(currentObj.getInt("agent_id"));
                    property.setTitle(currentObj.getString("title"));
                    property.setAgencyName(currentObj.has("agency_name") && !currentObj.isNull("agency_name") ? currentObj.getString("agency_name") : "");
                    property.setType(currentObj.has("type") && !currentObj.isNull("type") ? currentObj.getString("type") :"");
                    property.setUnitType(currentObj.has("unit_type") && !currentObj.isNull("unit_type") ? currentObj.getString("unit_type") : "");
                    property.setPropertyCity(currentObj.has("proprty_city") && !currentObj.isNull("proprty_city") ? currentObj.getString("proprty_city") : "");
                    property.setPropertyCountry(currentObj.has("proprty_country") && !currentObj.isNull("proprty_country") ? currentObj.getString("proprty_country") : "");
                    property.setCreatedTime(currentObj.getString("created_date"));
                    // Without "property_media" the images list is not set, and setData then shows
                    // no gallery adapter.
                    if (currentObj.has("property_media")) {
                        JSONArray images = currentObj.getJSONArray("property_media");
                        if (images != null) {
                            String[] imageurl = new String[images.length()];
                            JSONObject imageObj;
                            for (int j = 0; j < images.length(); j++) {
                                imageObj = (JSONObject) images.get(j);
                                // Each media entry's "image_url" is appended to a fixed base path
                                // to form the full image URL.
                                imageurl[j] = "https://backend.example/properties/" + imageObj.getString("image_url");
                            }
                            property.setImagesList(imageurl);
                        }
                    }
                    property.setPrice(currentObj.getString("price"));
                    // When "amount_duration" is absent the price duration is left unset; when it
                    // is present but null it becomes "".
                    if(currentObj.has("amount_duration")){
                        property.setPriceDuration(currentObj.isNull("amount_duration") ? "": currentObj.getString("amount_duration"));
                    }
                    property.setPopertyAddress(currentObj.isNull("property_address") ? "" : currentObj.getString("property_address"));
                    property.setNoOfBeds(currentObj.getString("beds"));
                    property.setNoOfWashrooms(currentObj.getString("baths"));
                    property.setPropertyType(currentObj.getString("property_type"));
                    // The favourite flag comes from the local database by property id, not from
                    // the server reply.
                    property.setFavourite(PropertyDatabase.getInstance(this).isFavProperty(currentObj.getInt("id")));
                    property.setAgentName(currentObj.getString("agent_name"));
                    property.setAgentNumber(currentObj.getString("phone"));
                    // Size and unit are joined with a space, so "1200" and "sqft" give "1200
                    // sqft".
                    property.setPropertyArea(currentObj.getString("prop_size") + " "+currentObj.getString("unit_type"));
                    property.setAvailabilityDate(currentObj.getString("available_on"));
                    property.setPropertySummary(currentObj.getString("summary"));
                    property.setPropertyLatitude(currentObj.getString("latitude"));
                    property.setPropertyLongitude(currentObj.getString("longitude"));
                    property.setAgentImg("https://backend.example/properties/" + currentObj.getString("profile_image"));
                    property.setPropertyDuration(currentObj.getString("property_duration"));
                    // The property is stored in DataHolder as the selection, which onBackPressed
                    // clears again.
                    DataHolder.getInstance().setSelectedProperty(property);
                    currentProperty = property;
                    // The agent photo is loaded with the circular options built in onCreate,
                    // before setData fills the text fields.
                    ImageLoader.getInstance().displayImage(currentProperty.getAgentImg(),agentdp,mDisplayImageOptions);
                    ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.title_text)).setText(currentObj.getString("title"));
                    setData();
                }
                else{
                    Toast.makeText(this,"No Property found. Please try again later",Toast.LENGTH_SHORT).show();
                    // onBackPressed starts another activity and finishes this one. The
                    // stopProgress calls are guarded, so calling one twice is harmless.
                    onBackPressed();
                    stopProgress();
                }
                // Also ends the progress dialog after a successful load.
                stopProgress();
            } else{
                Toast.makeText(this,"No Property found. Please try again later",Toast.LENGTH_SHORT).show();
                stopProgress();
                onBackPressed();
            }
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(this,"Some unexpected error has occurred. Please try again later",Toast.LENGTH_SHORT).show();
            onBackPressed();
            stopProgress();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A "propertyId" extra causes a fresh request on every resume, including a return from
        // another screen; without it the property already selected in DataHolder is shown.
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("propertyId") != null) {
            showProgress();
            // The id is URL-encoded before being added to the query string; the request body is an
            // empty string.
            String url = "https://backend.example/properties/api/GetPropertyDetail?id=" + Uri.encode(getIntent().getExtras().getString("propertyId"));
            VolleyRequestManager.perfomJSONObjectRequest(Request.Method.GET, url, "", this, this);
        }
        else {
            // This branch relies on a property having been selected in DataHolder before this
            // screen was opened; a null value would fail on the next line.
            currentProperty = DataHolder.getInstance().getSelectedProperty();
            ImageLoader.getInstance().displayImage(currentProperty.getAgentImg(),agentdp,mDisplayImageOptions);
            setData();
        }
    }
}
