/*
 * Fetches the inquiries addressed to the current agent from the backend and shows them in a
 * RecyclerView. onCreate inflates the layout into the base activity's frame and sets up the Volley
 * manager and image loader. It then shows a progress dialog and sends one GET request, with this
 * activity as both the success and the error listener. onResponse turns each element of the "data"
 * array into an InquiryModel, stores the list in DataHolder and hands it to
 * InquiriesCustomListAdapter, or shows the no-inquiry view when the array is empty. Back always
 * goes to AdminDashboardScreen.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.adapters.InquiriesCustomListAdapter;
import com.alralor.ajmanproperties.models.InquiryModel;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.ProgressDialogue;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InquiryListActivity extends BaseAcitivity implements Response.ErrorListener,
        Response.Listener<JSONObject> {
    SharedPreferences pref;
    private RecyclerView mInquiriesRecyclerView;
    private RecyclerView.Adapter mInquiriesCustomListAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private List<InquiryModel> mInquiries;
    private ProgressDialogue dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_inquiry_list, mFrameLayout);
        // The request manager is set up here, before the request at the end of onCreate goes
        // through it.
        VolleyRequestManager.intializeManager(getApplicationContext());
        SplashScreen.initImageLoader(getApplicationContext());
        // The title lives in the action bar's custom view, so a custom view must already be
        // installed when this lookup runs.
        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        title.setText("Inquiries");
        dialog = new ProgressDialogue(this);
        pref = getSharedPreferences("gabSharedData", MODE_PRIVATE);
        // use this setting to improve performance if modle changes content do not change the layout size
        mInquiriesRecyclerView = (RecyclerView) findViewById(R.id.inquiry_recycler_view);
        mInquiriesRecyclerView.setHasFixedSize(true);
        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mInquiriesRecyclerView.setLayoutManager(mLayoutManager);

        // The agent id comes from the current agent kept in DataHolder, so an agent must already
        // be stored there when this screen opens.
        String url = "https://backend.example/ajman_properties/api/GetAllInquiriesByAgentId?agent_id=" + DataHolder.getInstance().getCurrentAgent().getAgentId();

        // The dialog is shown before the request is sent. The error callback and each branch of
        // onResponse, including JSON parse failures, dismiss it again.
        showProgress();

        VolleyRequestManager.perfomJSONObjectRequest(Request.Method.GET, url, "", this, this);
    }

    private void showProgress() {
        // The field is replaced by the instance that ProgressDialogue.show returns, so
        // stopProgress later dismisses the dialog that is actually on screen.
        if (dialog != null && !dialog.isShowing()) {
            dialog = ProgressDialogue.show(this, null, null);
        }
    }

    private void stopProgress() {
        // The isShowing guard makes repeat calls harmless, which matters because the empty-array
        // branch calls this twice.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        volleyError.printStackTrace();
        Toast.makeText(this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
        stopProgress();
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        try {
            // A reply without a "data" key leaves the list views as they are and only shows a
            // toast.
            if (!jsonObject.has("data")) {
                Toast.makeText(this, "No Inquiries found. Please try again later", Toast.LENGTH_SHORT).show();
                stopProgress();

            } else {
                JSONArray dataAr = jsonObject.getJSONArray("data");
                if (dataAr.length() > 0) {
                    mInquiries = new ArrayList<>();
                    for (int i = 0; i < dataAr.length(); i++) {
                        // Every field below is read with getInt or getString, which throw
                        // JSONException when a key is missing or cannot be converted. One bad
                        // element therefore sends the whole response to the catch block before any
                        // adapter is set, and no inquiry is shown.
                        JSONObject currentObj = (JSONObject) dataAr.get(i);
                        InquiryModel inquiryModel = new InquiryModel();
                        inquiryModel.setInquiryId(currentObj.getInt("id"));
                        inquiryModel.setAgentId(currentObj.getInt("agent_id"));
                        inquiryModel.setSenderName(currentObj.getString("sender_name"));
                        inquiryModel.setSenderEmail(currentObj.getString("sender_email"));
                        inquiryModel.setSenderNumber(currentObj.getString("sender_phone"));
                        inquiryModel.setPropertyId(currentObj.getInt("property_id"));
                        inquiryModel.setMessage(currentObj.getString("message"));
                        inquiryModel.setSendingDateTime(currentObj.getString("sending_date_time"));
                        inquiryModel.setAgentName(currentObj.getString("agent_name"));
                        // Image fields hold paths relative to the server, so the server's base
                        // address is prepended. For example, a value "img/p1.jpg" becomes the base
                        // address followed by "img/p1.jpg"; the property image gets the same
                        // treatment.
                        inquiryModel.setProfilePic("https://backend.example/ajman_properties/" + currentObj.getString("profile_image"));
                        inquiryModel.setPropertyTitle(currentObj.getString("property_title"));
                        inquiryModel.setPropertyPic("https://backend.example/ajman_properties/" + currentObj.getString("property_image"));
                        mInquiries.add(inquiryModel);
                    }
                    if (mInquiries!=null && mInquiries.size()>0) {
                        mInquiriesRecyclerView.setVisibility(View.VISIBLE);
                        findViewById(R.id.no_inquiry).setVisibility(View.GONE);
                        // The same list object is stored in DataHolder, so other code that reads
                        // it from there sees these inquiries.
                        DataHolder.getInstance().setInquiriesList(mInquiries);
                        mInquiriesCustomListAdapter = new InquiriesCustomListAdapter(this, mInquiries);
                        mInquiriesRecyclerView.setAdapter(mInquiriesCustomListAdapter);
                    } else {
                        findViewById(R.id.no_inquiry).setVisibility(View.VISIBLE);
                        mInquiriesRecyclerView.setVisibility(View.GONE);
                    }

                } else {
                    // An empty array shows the no-inquiry view in place of the list.
                    findViewById(R.id.no_inquiry).setVisibility(View.VISIBLE);
                    mInquiriesRecyclerView.setVisibility(View.GONE);
                    Toast.makeText(this, "No Inquiries found. Please try again later", Toast.LENGTH_SHORT).show();
                    stopProgress();
                }
                stopProgress();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
            stopProgress();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen. It starts AdminDashboardScreen and finishes
        // this activity, which takes this activity off the back stack.
        Intent intent = new Intent(this, AdminDashboardScreen.class);
        startActivity(intent);
        finish();
    }
}
