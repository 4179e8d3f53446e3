/*
 * Collects a new agent's details, checks them on the device and posts them to the registerAgent
 * endpoint, then signs the agent in from the reply. The button's click handler builds one JSON
 * object from the seven fields. It stops with a toast at the first empty value or at an email that
 * fails the platform pattern. Only then does it show the progress dialog and send the request,
 * with this activity as both listeners. Both onResponse and onErrorResponse close the dialog; a
 * successful reply hands its "data" object to SignInActivity.saveAgent and moves on to the admin
 * dashboard.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.utils.ProgressDialogue;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Volley listener, so the reply to the register request arrives in onResponse or
 * onErrorResponse below.
 */
public class CreateAgentScreen extends BaseAcitivity implements Response.ErrorListener, Response.Listener<JSONObject> {

    private EditText name;
    private EditText email;
    private EditText phone;
    private EditText password;
    private EditText agency;
    private EditText country;
    private EditText city;
    /**
     * Starts as a plain instance and is replaced by the one ProgressDialogue.show returns, so
     * stopProgress dismisses the dialog that is actually on screen.
     */
    private ProgressDialogue dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_create_agent, mFrameLayout);
        // The request manager is initialised here so the button's POST has a manager to go
        // through.
        VolleyRequestManager.intializeManager(getApplicationContext());
        SplashScreen.initImageLoader(getApplicationContext());
        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        title.setText("Create Agent Account");

        dialog = new ProgressDialogue(this);
        name = (EditText) findViewById(R.id.create_agent_name);
        email = (EditText) findViewById(R.id.create_agent_email);
        phone = (EditText) findViewById(R.id.create_agent_phone);
        password = (EditText) findViewById(R.id.create_agent_password);
        agency = (EditText) findViewById(R.id.create_agent_agency);
        country = (EditText) findViewById(R.id.create_agent_country);
        city = (EditText) findViewById(R.id.create_agent_city);
        Button createBtn = (Button) findViewById(R.id.create_agent_btn);

        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject requestData = new JSONObject();
                try {
                    // Every field but the password is trimmed, so a value of only spaces counts as
                    // empty in the check below; the password is sent exactly as typed.
                    requestData.put("agent_name", name.getText().toString().trim());
                    requestData.put("email", email.getText().toString().trim());
                    requestData.put("phone", phone.getText().toString().trim());
                    requestData.put("password", password.getText().toString());
                    requestData.put("agency_name", agency.getText().toString().trim());
                    requestData.put("country", country.getText().toString().trim());
                    requestData.put("city", city.getText().toString().trim());
                    // Checks in form order and returns at the first blank, so with both name and
                    // city empty the toast appears once and nothing is sent.
                    for (String field : new String[]{"agent_name", "email", "phone", "password", "agency_name", "country", "city"}) {
                        if (requestData.getString(field).equals("")) {
                            Toast.makeText(CreateAgentScreen.this, "Please fill out all information to proceed", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Matched against the same trimmed text that was put into the request, so what
                // passes here is exactly what the server receives.
                if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString().trim()).matches()) {
                    Toast.makeText(CreateAgentScreen.this, "Please enter a valid email address", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog goes up only after validation passes, so a rejected form never leaves
                // a spinner behind.
                showProgress();
                VolleyRequestManager.perfomJSONObjectRequest(Request.Method.POST, "https://backend.example/realestate/api/registerAgent", requestData, CreateAgentScreen.this, CreateAgentScreen.this);
            }
        });
    }

    private void showProgress() {
        // The guard keeps a second tap during a pending request from opening another dialog on top
        // of the first.
        if (dialog != null && !dialog.isShowing()) {
            dialog = ProgressDialogue.show(CreateAgentScreen.this, null, null);
        }
    }

    private void stopProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The manager turns the Volley error into a readable message, which is logged and toasted
        // before the dialog closes so the form stays usable.
        String errorMessage = VolleyRequestManager.getErrorMessage(error);
        Log.i("Error", errorMessage);
        error.printStackTrace();
        Toast.makeText(CreateAgentScreen.this, errorMessage, Toast.LENGTH_SHORT).show();
        stopProgress();
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // The new agent is signed in as by SignInActivity
            SignInActivity.saveAgent(this, response.getJSONObject("data"));
            // The dialog is closed before the dashboard starts, and finish() removes this form so
            // Back does not return to it.
            stopProgress();
            Intent intent = new Intent(CreateAgentScreen.this, AdminDashboardScreen.class);
            startActivity(intent);
            finish();
        } catch (JSONException e) {
            // A reply without a "data" object lands here: no agent is saved and the form stays
            // open for another try.
            e.printStackTrace();
            Toast.makeText(CreateAgentScreen.this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
            stopProgress();
        }
    }
}
