/*
 * Collects a new agent's name, email, phone and password, checks them on the device, and posts
 * them to the add-agent endpoint with the signed-in agent's id as agent_id. The click handler
 * builds the request and raises the progress dialog. This activity is both Volley listeners, so
 * either onResponse or onErrorResponse takes the dialog down afterwards. On a true status it opens
 * ChildAgentListActivity and finishes itself.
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
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.ProgressDialogue;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds an agent to the signed-in admin's agency, then shows the team.
 */
public class AddChildAgentScreen extends BaseAcitivity implements Response.ErrorListener, Response.Listener<JSONObject> {
    private EditText name;
    private EditText email;
    private EditText phone;
    private EditText password;
    private Button addBtn;
    /**
     * Created in onCreate so the show and stop helpers never meet null; showProgress later
     * replaces it with the dialog that ProgressDialogue.show returns.
     */
    private ProgressDialogue dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_add_child_agent_screen, mFrameLayout);
        // Sets up the shared request manager before the click handler queues any request through
        // it.
        VolleyRequestManager.intializeManager(getApplicationContext());
        SplashScreen.initImageLoader(getApplicationContext());
        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        title.setText("Add Agent");
        dialog = new ProgressDialogue(this);

        name = (EditText) findViewById(R.id.child_agent_name_input);
        email = (EditText) findViewById(R.id.child_agent_email_input);
        phone = (EditText) findViewById(R.id.child_agent_phone_input);
        password = (EditText) findViewById(R.id.child_agent_password_input);
        addBtn = (Button) findViewById(R.id.add_child_agent_btn);

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nameStr = name.getText().toString().trim();
                String emailStr = email.getText().toString().trim();
                String phoneStr = phone.getText().toString().trim();
                // The password is not trimmed, so spaces typed at its ends are sent as part of it,
                // and a password of only spaces passes the empty check below.
                String passwordStr = password.getText().toString();
                // Any blank field stops here before the email check; the other three inputs are
                // trimmed first, so a value of only spaces counts as blank.
                if (nameStr.equals("") || emailStr.equals("") || phoneStr.equals("") || passwordStr.equals("")) {
                    Toast.makeText(AddChildAgentScreen.this, "Please fill out all information to proceed", Toast.LENGTH_SHORT).show();
                    return;
                } else if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
                    Toast.makeText(AddChildAgentScreen.this, "Please enter a valid email address", Toast.LENGTH_SHORT).show();
                    return;
                }
                JSONObject requestData = new JSONObject();
                try {
                    // agent_id carries the signed-in agent's id, not an id for the new agent, so
                    // this line needs a current agent in DataHolder.
                    requestData.put("agent_id", DataHolder.getInstance().getCurrentAgent().getAgentId());
                    requestData.put("agent_name", nameStr);
                    requestData.put("email", emailStr);
                    requestData.put("phone", phoneStr);
                    requestData.put("password", passwordStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Shown before the request is queued; the matching onResponse or onErrorResponse
                // below dismisses it.
                showProgress();
                VolleyRequestManager.perfomJSONObjectRequest(Request.Method.POST, "https://backend.example/realestate/api/addChildAgent", requestData, AddChildAgentScreen.this, AddChildAgentScreen.this);
            }
        });
    }

    private void showProgress() {
        // Only a dialog that is not already showing is replaced, so repeated calls leave a single
        // dialog on screen.
        if (dialog != null && !dialog.isShowing()) {
            dialog = ProgressDialogue.show(this, null, null);
        }
    }

    private void stopProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The message from VolleyRequestManager is logged and toasted, and the dialog is
        // dismissed; the form keeps its input, so the user can send again.
        String errorMessage = VolleyRequestManager.getErrorMessage(error);
        Log.i("Error", errorMessage);
        error.printStackTrace();
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        stopProgress();
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // Dismissed first, so both the success path and the failure path below leave no dialog
            // up.
            stopProgress();
            // getBoolean throws when status is missing or not readable as a boolean, which lands
            // in the catch with the generic toast.
            if (response.getBoolean("status")) {
                Toast.makeText(this, "Agent added successfully.", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(this, ChildAgentListActivity.class);
                intent.putExtra("caller", 3);
                startActivity(intent);
                // Finishing takes the form off the back stack, so going back from the list does
                // not reopen it.
                finish();
            } else {
                Toast.makeText(this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
        }
    }
}
