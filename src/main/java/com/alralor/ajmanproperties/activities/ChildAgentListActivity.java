/*
 * Lists the agents under the signed-in agent from GetChildAgents and lets a long press remove one.
 * onCreate sets up the RecyclerView and requests the list. onResponse parses each entry into an
 * AgentModel, stores the list in DataHolder and builds the adapter from mAgents. confirmDelete
 * asks first, deleteAgent calls the delete endpoint, and its listener removes the row and reruns
 * showAgents to switch to the empty-state text when the list is empty.
 */
package com.alralor.ajmanproperties.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.adapters.ChildAgentListAdapter;
import com.alralor.ajmanproperties.models.AgentModel;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.ProgressDialogue;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The agency admin's team from GetChildAgents; a long press on an agent removes it after a confirm.
 */
public class ChildAgentListActivity extends BaseAcitivity implements Response.ErrorListener, Response.Listener<JSONObject> {
    private RecyclerView mAgentsRecyclerView;
    private ChildAgentListAdapter mChildAgentListAdapter;
    /**
     * Filled by onResponse; null until the first list arrives.
     */
    private List<AgentModel> mAgents;
    private TextView noAgent;
    private ProgressDialogue dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_child_agent_list, mFrameLayout);
        VolleyRequestManager.intializeManager(getApplicationContext());
        SplashScreen.initImageLoader(getApplicationContext());
        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        title.setText("Agents");
        dialog = new ProgressDialogue(this);

        noAgent = (TextView) findViewById(R.id.no_agent);
        mAgentsRecyclerView = (RecyclerView) findViewById(R.id.child_agent_recycler_view);
        mAgentsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter's rows have no click handling: the long press is set on each row shown
        mAgentsRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(final View view) {
                // Each attached row gets a new listener, and the position is read when the press
                // happens, so a recycled row maps to its current item.
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = mAgentsRecyclerView.getChildAdapterPosition(v);
                        // NO_POSITION comes back for a row that is being removed or not yet laid
                        // out; such presses are consumed and ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            confirmDelete(position);
                        }
                        // Returning true consumes the press even when no dialog is shown.
                        return true;
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                // A detached row drops its listener, so a recycled view carries only the one set
                // on its next attach.
                view.setOnLongClickListener(null);
            }
        });

        showProgress();
        VolleyRequestManager.perfomJSONObjectRequest(Request.Method.GET, "https://backend.example/realestate/api/GetChildAgents?agent_id=" + DataHolder.getInstance().getCurrentAgent().getAgentId(), "", this, this);
    }

    private void confirmDelete(final int position) {
        // The agent is captured now, so Remove deletes the agent that was pressed even if
        // positions shift before the button is tapped.
        final AgentModel agent = mChildAgentListAdapter.getCuurentItem(position);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChildAgentListActivity.this);
        alertDialogBuilder
                .setMessage("Are you sure you want to remove this agent: " + agent.getAgentName() + " ?")
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        deleteAgent(agent);
                    }
                })
                .setNegativeButton("Cancel", null);
        alertDialogBuilder.create().show();
    }

    private void deleteAgent(final AgentModel agent) {
        showProgress();
        // The delete is a GET with the agent id in the query; its errors go to this activity's
        // onErrorResponse.
        VolleyRequestManager.perfomJSONObjectRequest(Request.Method.GET, "https://backend.example/realestate/api/deleteAgent?agent_id=" + agent.getAgentId(), "", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    stopProgress();
                    if (response.getBoolean("status")) {
                        // The list may have changed while the request ran
                        int position = mAgents.indexOf(agent);
                        if (position >= 0) {
                            mChildAgentListAdapter.removeItem(position);
                        }
                        Toast.makeText(ChildAgentListActivity.this, "Agent removed successfully.", Toast.LENGTH_SHORT).show();
                        // Rerun after the removal so that removing the last agent shows the
                        // empty-state text.
                        showAgents();
                    } else {
                        Toast.makeText(ChildAgentListActivity.this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(ChildAgentListActivity.this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
                }
            }
        }, this);
    }

    private void showAgents() {
        // Needs mAgents to be set; it is called only after onResponse has built the list.
        if (mAgents.size() > 0) {
            mAgentsRecyclerView.setVisibility(View.VISIBLE);
            noAgent.setVisibility(View.GONE);
        } else {
            mAgentsRecyclerView.setVisibility(View.GONE);
            noAgent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens the dashboard and finishes this screen, whatever opened it.
        Intent intent = new Intent(this, AdminDashboardScreen.class);
        startActivity(intent);
        finish();
    }

    private void showProgress() {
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
        String errorMessage = VolleyRequestManager.getErrorMessage(error);
        Log.i("Error", errorMessage);
        error.printStackTrace();
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        stopProgress();
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // A new list on each load, so a reload replaces the old entries instead of adding to
            // them.
            mAgents = new ArrayList<>();
            // A response without data counts as no agents and shows the empty-state text instead
            // of an error.
            JSONArray data = response.has("data") ? response.getJSONArray("data") : new JSONArray();
            for (int i = 0; i < data.length(); i++) {
                JSONObject currentObj = (JSONObject) data.get(i);
                AgentModel agent = new AgentModel();
                // An entry missing any of these keys, or with an id or agency_id not readable as
                // an integer, throws and loses the whole list to the generic error.
                agent.setAgentId(currentObj.getInt("id"));
                agent.setAgentName(currentObj.getString("agent_name"));
                agent.setAgentEmail(currentObj.getString("email"));
                agent.setAgentNumber(currentObj.getString("phone"));
                agent.setAgencyId(currentObj.getInt("agency_id"));
                agent.setRole(currentObj.getString("role"));
                // The profile_image value is appended to the server's base path, so it must be a
                // relative path.
                agent.setProfilePic("https://backend.example/realestate/" + currentObj.getString("profile_image"));
                mAgents.add(agent);
            }
            // Stored in DataHolder as well, so other screens can read the team this screen loaded.
            DataHolder.getInstance().setChildAgentList(mAgents);
            mChildAgentListAdapter = new ChildAgentListAdapter(this, mAgents);
            mAgentsRecyclerView.setAdapter(mChildAgentListAdapter);
            showAgents();
            stopProgress();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
            stopProgress();
        }
    }
}
