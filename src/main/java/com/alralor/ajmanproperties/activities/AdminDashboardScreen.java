/*
 * Runs the admin dashboard: it shows the current agent's picture, name and four counts (sale,
 * rent, inquiries, agents) from the agent cached in DataHolder, then fetches fresh details from
 * the backend. onResponse rebuilds the agent, stores it in DataHolder and as JSON in shared
 * preferences, redraws the counts and replaces the dashboardModel field that the tile click
 * handlers read. Each tile opens a list or add screen, some only when their count is positive. A
 * progress dialog is shown before the request and dismissed in both Volley callbacks, and the
 * action bar's right button is shown in onResume and hidden in onPause.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.models.AgentDashboardModel;
import com.alralor.ajmanproperties.models.AgentModel;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.ProgressDialogue;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own Volley listener and error listener, so the single request in onCreate
 * passes this for both and the result arrives in onResponse or onErrorResponse.
 */
public class AdminDashboardScreen extends BaseAcitivity implements Response.ErrorListener, Response.Listener<JSONObject>{
    private LinearLayout saleProperties;
    private LinearLayout rentProperties;
    private LinearLayout childAgent;
    private LinearLayout addProperty;
    private LinearLayout inquiryAdmin;
    private ImageView settings;
    private ImageView addChildAgent;
    private TextView salePropertiesCount;
    private TextView rentPropertiesCount;
    private TextView inquiryCount;
    private TextView agentCount;

    private TextView agencyName;
    private CircleImageView agentdp;

    /**
     * Counts read by the tile click handlers, first taken from DataHolder and later replaced in
     * onResponse; if it is null, a handler's getter call throws, the catch swallows it, and the
     * tap does nothing.
     */
    private AgentDashboardModel dashboardModel;
    /**
     * Opened as "gabSharedData" in onCreate; onResponse writes the refreshed agent JSON into it
     * under "agentJSON".
     */
    SharedPreferences pref;

    private DisplayImageOptions mDisplayImageOptions;
    /**
     * Created in onCreate so that showProgress's non-null check passes; showProgress then swaps in
     * the dialog instance that is actually on screen.
     */
    private ProgressDialogue dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated into the base class frame rather than set as content view, and it
        // must come before the findViewById calls below, which would otherwise return null.
        getLayoutInflater().inflate(R.layout.activity_admin_dashboard_screen, mFrameLayout);
        // Initializing App Utilities & Constants
        VolleyRequestManager.intializeManager(getApplicationContext());
        // The image loader has to be set up before displayImage is called for the profile picture
        // further down.
        SplashScreen.initImageLoader(getApplicationContext());
        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        title.setText("Admin Dashboard");
        getSupportActionBar().getCustomView().findViewById(R.id.rightBtn).setVisibility(View.VISIBLE);

        // Without this instance showProgress would skip showing anything, because it requires a
        // non-null dialog.
        dialog = new ProgressDialogue(this);
        pref=getSharedPreferences("gabSharedData",MODE_PRIVATE);
        // Images are cached in memory and on disk, honour EXIF orientation, are not scaled down,
        // and decode at full ARGB_8888 colour depth.
        mDisplayImageOptions = new DisplayImageOptions.Builder().
                cacheInMemory(true).
                cacheOnDisk(true).
                considerExifParams(true).
                imageScaleType(ImageScaleType.NONE).
                bitmapConfig(Bitmap.Config.ARGB_8888).
                build();
        saleProperties = (LinearLayout)findViewById(R.id.sale_property);
        rentProperties = (LinearLayout)findViewById(R.id.rent_property);
        childAgent = (LinearLayout)findViewById(R.id.agent_admin);
        addProperty = (LinearLayout)findViewById(R.id.add_property);
        inquiryAdmin = (LinearLayout)findViewById(R.id.inquiry_admin);
        settings = (ImageView)findViewById(R.id.settings);
        salePropertiesCount = (TextView)findViewById(R.id.sale_property_count);
        rentPropertiesCount = (TextView)findViewById(R.id.rent_property_count);
        inquiryCount = (TextView)findViewById(R.id.inquiry_count);
        agentCount = (TextView)findViewById(R.id.agent_count);
        agencyName = (TextView)findViewById(R.id.dashboard_agency_name);
        agentdp = (CircleImageView)findViewById(R.id.dashboard_agent_dp);
        addChildAgent = (ImageView)findViewById(R.id.add_child_agent);

        ImageLoader.getInstance().displayImage(DataHolder.getInstance().getCurrentAgent().getProfilePic(),
                agentdp,
                mDisplayImageOptions);
        agencyName.setText(DataHolder.getInstance().getCurrentAgent().getAgentName());
        // Counts first come from the cached agent so the screen shows something before the network
        // reply; onResponse repeats the same steps with fresh values.
        dashboardModel = DataHolder.getInstance().getCurrentAgent().getDashboardModel();
        if(dashboardModel!=null){
            // Each count falls back to 0 when its string can't be parsed: "12" shows 12, while
            // null, "" or "abc" shows 0.
            int saleCount = 0;
            try {
                saleCount = Integer.parseInt(dashboardModel.getSaleProperties());
            }catch (Exception e){
                e.printStackTrace();
            }
            salePropertiesCount.setText(""+saleCount);
            int rentCount = 0;
            try {
                rentCount = Integer.parseInt(dashboardModel.getRentProperties());
            }catch (Exception e){
                e.printStackTrace();
            }
            rentPropertiesCount.setText(""+rentCount);
            int inquiryCountNum = 0;
            try {
                inquiryCountNum = Integer.parseInt(dashboardModel.getInquiries());
            }catch (Exception e){
                e.printStackTrace();
            }
            inquiryCount.setText(""+inquiryCountNum);
            int agentCountNum = 0;
            try {
                agentCountNum = Integer.parseInt(dashboardModel.getAgents());
            }catch (Exception e){
                e.printStackTrace();
            }
            agentCount.setText(""+agentCountNum);
        }

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdminDashboardScreen.this,
                        SettingsScreen.class);
                startActivity(intent);
            }
        });

        addChildAgent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdminDashboardScreen.this,
                        AddChildAgentScreen.class);
                startActivity(intent);
            }
        });

        addProperty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdminDashboardScreen.this,
                        AddPropertyScreen.class);
                startActivity(intent);
            }
        });

        saleProperties.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The stored string is parsed again on each tap: a count above zero opens the
                    // list with a sale-type URL for this agent and caller 3, zero shows a toast,
                    // and a null model or non-numeric value ends in the catch with no feedback.
                    if( Integer.parseInt(dashboardModel.getSaleProperties())>0){
                        Intent intent = new Intent(AdminDashboardScreen.this,
                                MyPropertiesListScreen.class);
                        intent.putExtra("url", "https://backend.example/realestate/api/GetAllPropertiesByType?agent_id="+DataHolder.getInstance().getCurrentAgent().getAgentId()+"&&type=sale");
                        intent.putExtra("caller",3);
                        startActivity(intent);
                    }
                    else{
                        Toast.makeText(AdminDashboardScreen.this, "No Sale Properties.",Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        rentProperties.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Same gating as the sale tile, but the URL asks for type=rent.
                    if( Integer.parseInt(dashboardModel.getRentProperties())>0){
                        Intent intent = new Intent(AdminDashboardScreen.this,
                                MyPropertiesListScreen.class);
                        intent.putExtra("url", "https://backend.example/realestate/api/GetAllPropertiesByType?agent_id="+DataHolder.getInstance().getCurrentAgent().getAgentId()+"&&type=rent");
                        intent.putExtra("caller",3);
                        startActivity(intent);
                    }
                    else{
                        Toast.makeText(AdminDashboardScreen.this, "No Rent Properties.",Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        inquiryAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Inquiries open the inquiry list only when the count is positive, and no
                    // extras are passed.
                    if( Integer.parseInt(dashboardModel.getInquiries())>0){
                        Intent intent = new Intent(AdminDashboardScreen.this,
                                InquiryListActivity.class);
                        startActivity(intent);
                    }
                    else{
                        Toast.makeText(AdminDashboardScreen.this, "No Inquiries yet.",Toast.LENGTH_SHORT).show();
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        childAgent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both branches start the agent list with caller 3, so the list opens for any
                    // parsable count, zero included; only a null model or a non-numeric count
                    // stops navigation.
                    if( Integer.parseInt(dashboardModel.getAgents())>0){
                        Intent intent = new Intent(AdminDashboardScreen.this,
                                ChildAgentListActivity.class);
                        intent.putExtra("caller",3);
                        startActivity(intent);
                    }
                    else{
                        Intent intent = new Intent(AdminDashboardScreen.this,
                                ChildAgentListActivity.class);
                        intent.putExtra("caller",3);
                        startActivity(intent);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // The dialog stays up until stopProgress runs in onResponse or onErrorResponse.
        showProgress();
        // GET with an empty body for the current agent's id; the reply replaces the cached agent
        // and the counts.
        VolleyRequestManager.perfomJSONObjectRequest(Request.Method.GET, "https://backend.example/realestate/api//getDetailByAgentId?agent_id="+DataHolder.getInstance().getCurrentAgent().getAgentId(),"", this, this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The image and click listener are set again on each resume because the button view
        // belongs to the shared custom action bar.
        ImageButton settingButton = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.rightBtn);
        settingButton.setImageResource(R.drawable.setting);
        // onPause hides it
        settingButton.setVisibility(View.VISIBLE);
        // The listener opens the same settings screen as the settings image in the layout.
        getSupportActionBar().getCustomView().findViewById(R.id.rightBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AdminDashboardScreen.this,
                        SettingsScreen.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Only shows when nothing is showing, so a second call while the dialog is up does nothing,
     * and the field then points at the visible dialog for stopProgress.
     */
    private void showProgress(){
        if (dialog != null && !dialog.isShowing()) {
            dialog = ProgressDialogue.show(AdminDashboardScreen.this, null, null);
        }
    }

    /**
     * Dismisses only a showing dialog, so a call from either callback after it is already gone has
     * no effect.
     */
    private void stopProgress(){
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Without a response body, the message depends on the error type; with one, the body is
        // parsed as JSON and the status code picks the message.
        NetworkResponse networkResponse = error.networkResponse;
        String errorMessage = "Some unexpected error occurred";
        if (networkResponse == null) {
            // Matching uses exact class equality, so subclasses of these errors keep the default
            // message.
            if (error.getClass().equals(TimeoutError.class)) {
                errorMessage = "Request timeout";
            } else if (error.getClass().equals(NoConnectionError.class)) {
                errorMessage = "No Internet Connection";
            }
        }
        else {
            // The body bytes are decoded with the platform default charset.
            String result = new String(networkResponse.data);
            try {
                JSONObject response= new JSONObject(result);
                // A body that isn't JSON, or that lacks "status" or "message", throws here; the
                // catch leaves the default message in place.
                String status = response.getString("status");
                String message = response.getString("message");

                Log.e("Error Status", status);
                Log.e("Error Message", message);

                // For example, a 400 with message "Invalid id" becomes "Invalid id Check your
                // inputs"; codes not listed here, such as 403, keep the default text.
                if (networkResponse.statusCode == 404) {
                    errorMessage = "Resource not found";
                } else if (networkResponse.statusCode == 401) {
                    errorMessage = message;
                } else if (networkResponse.statusCode == 400) {
                    errorMessage = message+" Check your inputs";
                } else if (networkResponse.statusCode == 500) {
                    errorMessage = message+" Please try again later";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Logging, the toast and the dismissal run for every error path, including a failed JSON
        // parse.
        Log.i("Error", errorMessage);
        error.printStackTrace();
        Toast.makeText(AdminDashboardScreen.this,errorMessage, Toast.LENGTH_SHORT).show();
        stopProgress();
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // Get the data main Object
            JSONObject data = response.getJSONObject("data");

            // The counts sit in a nested object, so a reply without "dashboard_info" fails before
            // any agent field is read.
            JSONObject dashboardInfo = data.getJSONObject("dashboard_info");

            // Any missing key or wrong type below throws JSONException before DataHolder is
            // touched, so the cached agent stays as it was and only the error toast appears.
            AgentModel agent = new AgentModel();
            agent.setAgentId(data.getInt("id"));
            agent.setAgentName(data.getString("agent_name"));
            agent.setAgentEmail(data.getString("email"));
            agent.setAgentNumber(data.getString("phone"));
            agent.setAgentCountry(data.getString("country"));
            agent.setAgentCity(data.getString("city"));
            agent.setAgencyId(data.getInt("agency_id"));
            agent.setRole(data.getString("role"));
            agent.setAgencyName(data.getString("agency_name"));
            // The server returns a relative image path, and it is joined to the backend base to
            // form the URL the image loader uses.
            agent.setProfilePic("https://backend.example/realestate/" + data.getString("profile_image"));
            agent.setPackageStatus(data.getString("package_status"));

            // This local variable shadows the field of the same name; the field is updated
            // separately just below.
            AgentDashboardModel dashboardModel = new AgentDashboardModel();
            dashboardModel.setSaleProperties(dashboardInfo.getString("sale_properties"));
            dashboardModel.setRentProperties(dashboardInfo.getString("rent_properties"));
            dashboardModel.setInquiries(dashboardInfo.getString("inquiries"));
            dashboardModel.setAgents(dashboardInfo.getString("total_agents"));

            agent.setDashboardModel(dashboardModel);
            // Keep the click handlers in step with the counts shown
            this.dashboardModel = dashboardModel;

            // The new agent replaces the cached one and is then serialised with Jackson; commit
            // writes synchronously on the UI thread.
            DataHolder.getInstance().setCurrentAgent(agent);
            ObjectMapper mapper=new ObjectMapper();
            String jsonString;
            try {
                jsonString = mapper.writeValueAsString(DataHolder.getInstance().getCurrentAgent());
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("agentJSON",jsonString);
                editor.commit();

            } catch (JsonProcessingException e) {
                // A serialisation failure only skips saving to preferences; the counts below are
                // still refreshed.
                e.printStackTrace();
            }
            // The local model was created a few lines above, so this check always passes; the
            // parsing mirrors onCreate, with 0 for unparseable values.
            if(dashboardModel!=null){
                int saleCount = 0;
                try {
                    saleCount = Integer.parseInt(dashboardModel.getSaleProperties());
                }catch (Exception e){
                    e.printStackTrace();
                }
                salePropertiesCount.setText(""+saleCount);
                int rentCount = 0;
                try {
                    rentCount = Integer.parseInt(dashboardModel.getRentProperties());
                }catch (Exception e){
                    e.printStackTrace();
                }
                rentPropertiesCount.setText(""+rentCount);
                int inquiryCountNum = 0;
                try {
                    inquiryCountNum = Integer.parseInt(dashboardModel.getInquiries());
                }catch (Exception e){
                    e.printStackTrace();
                }
                inquiryCount.setText(""+inquiryCountNum);
                int agentCountNum = 0;
                try {
                    agentCountNum = Integer.parseInt(dashboardModel.getAgents());
                }catch (Exception e){
                    e.printStackTrace();
                }
                agentCount.setText(""+agentCountNum);
            }
            // Dismissed on success and also in the JSONException path, so the dialog never stays
            // up after a reply.
            stopProgress();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(AdminDashboardScreen.this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
            stopProgress();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hidden when the screen pauses; onResume makes it visible again and reattaches this
        // screen's listener.
        View rightButton = getSupportActionBar().getCustomView().findViewById(R.id.rightBtn);
        rightButton.setVisibility(View.INVISIBLE);
    }
}
