/*
 * Signs an agent in. The button checks that both fields are filled, posts them as JSON to the
 * login endpoint and shows a progress dialog. On success, saveAgent turns the response's "data"
 * into an AgentModel with its dashboard counts and stores it in DataHolder and in the agentJSON
 * preference. The screen then opens AdminDashboardScreen and finishes. Network and parse failures
 * show a toast and close the dialog.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.models.AgentDashboardModel;
import com.alralor.ajmanproperties.models.AgentModel;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.ProgressDialogue;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends BaseAcitivity implements Response.ErrorListener, Response.Listener<JSONObject> {

    private EditText email;
    private EditText password;
    /**
     * Starts as an unshown instance so that showProgress's check passes; it is replaced by the
     * dialog showProgress opens.
     */
    private ProgressDialogue dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_sign_in, mFrameLayout);
        VolleyRequestManager.intializeManager(getApplicationContext());
        SplashScreen.initImageLoader(getApplicationContext());
        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        title.setText("Sign In");

        dialog = new ProgressDialogue(this);
        email = (EditText) findViewById(R.id.signin_email);
        password = (EditText) findViewById(R.id.signin_password);
        Button signInBtn = (Button) findViewById(R.id.signin_btn);

        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is trimmed; the password is sent exactly as typed, so spaces in
                // it count.
                String emailStr = email.getText().toString().trim();
                String passwordStr = password.getText().toString();
                // A blank email or password stops here with a toast, and no request is sent.
                if (emailStr.equals("") || passwordStr.equals("")) {
                    Toast.makeText(SignInActivity.this, "Please enter your email and password", Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject requestData = new JSONObject();
                try {
                    requestData.put("email", emailStr);
                    requestData.put("password", passwordStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showProgress();
                VolleyRequestManager.perfomJSONObjectRequest(Request.Method.POST, "https://backend.example/realestate/api/login", requestData, SignInActivity.this, SignInActivity.this);
            }
        });
    }

    /**
     * Keeps the agent of a login-style answer's "data" as AdminDashboardScreen does: DataHolder's
     * current agent with its dashboard model, and the agentJSON preference.
     */
    static void saveAgent(Context context, JSONObject data) throws JSONException {
        // dashboard_info is read first, so a response without it throws before any agent field is
        // built.
        JSONObject dashboardInfo = data.getJSONObject("dashboard_info");

        // Every key below is read with getString or getInt, so a single missing key throws
        // JSONException and neither DataHolder nor the preference changes.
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
        // The stored image path gets the fixed base address in front to form the picture URL.
        agent.setProfilePic("https://backend.example/realestate/" + data.getString("profile_image"));
        agent.setPackageStatus(data.getString("package_status"));

        AgentDashboardModel dashboardModel = new AgentDashboardModel();
        dashboardModel.setSaleProperties(dashboardInfo.getString("sale_properties"));
        dashboardModel.setRentProperties(dashboardInfo.getString("rent_properties"));
        dashboardModel.setInquiries(dashboardInfo.getString("inquiries"));
        dashboardModel.setAgents(dashboardInfo.getString("total_agents"));
        agent.setDashboardModel(dashboardModel);

        // The agent is placed in DataHolder before the JSON write, so it stays current even if
        // serialization fails below.
        DataHolder.getInstance().setCurrentAgent(agent);
        try {
            // Jackson serializes through AgentModel's getters, including the nested
            // dashboardModel. A JsonProcessingException is only printed, and the preference keeps
            // its previous value.
            String jsonString = new ObjectMapper().writeValueAsString(agent);
            SharedPreferences.Editor editor = context.getSharedPreferences("gabSharedData", Context.MODE_PRIVATE).edit();
            editor.putString("agentJSON", jsonString);
            // commit writes synchronously, so the preference is saved before the dashboard opens.
            editor.commit();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    private void showProgress() {
        if (dialog != null && !dialog.isShowing()) {
            // Does nothing while a dialog is showing, so repeated taps during a request do not
            // open more dialogs.
            dialog = ProgressDialogue.show(SignInActivity.this, null, null);
        }
    }

    private void stopProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // getErrorMessage turns the Volley error into text, which is both logged and shown to the
        // user.
        String errorMessage = VolleyRequestManager.getErrorMessage(error);
        Log.i("Error", errorMessage);
        error.printStackTrace();
        Toast.makeText(SignInActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
        stopProgress();
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            saveAgent(this, response.getJSONObject("data"));
            // The dialog is closed before the next screen starts, because this activity finishes
            // right after.
            stopProgress();
            Intent intent = new Intent(SignInActivity.this, AdminDashboardScreen.class);
            startActivity(intent);
            // finish removes sign-in from the back stack, so Back from the dashboard does not
            // return here.
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(SignInActivity.this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
            // On a parse failure the user stays on this screen and can try again.
            stopProgress();
        }
    }
}
