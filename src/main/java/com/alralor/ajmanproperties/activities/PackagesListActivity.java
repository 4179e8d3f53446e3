/*
 * Lists the store subscriptions, runs a purchase through the in-app billing library and reports
 * the bought package to the updatePackage endpoint. onCreate clears DataHolder's selected package
 * and starts the BillingProcessor behind a progress dialog. onBillingInitialized fetches the
 * listing details, stores them in DataHolder and shows them. A tap records the chosen SkuDetails
 * and starts the subscription; onProductPurchased then posts the agent id and product id.
 * onResponse saves the returned agent and closes the screen, while onBillingError uses the
 * selected package to tell a failed purchase from a failed load.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.adapters.PackagesListAdapter;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.ProgressDialogue;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PackagesListActivity extends BaseAcitivity implements BillingProcessor.IBillingHandler,
        Response.ErrorListener, Response.Listener<JSONObject> {

    // The subscriptions offered in the store: the monthly package first, then the quarterly one
    private static final ArrayList<String> PACKAGE_IDS = new ArrayList<>(Arrays.asList("package_silver", "package_gold"));

    /**
     * Created at the end of onCreate; the click listener, onActivityResult and onDestroy all use
     * it.
     */
    private BillingProcessor bp;
    private ListView packagesList;
    private ProgressDialogue dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_packages_list, mFrameLayout);
        VolleyRequestManager.intializeManager(getApplicationContext());
        SplashScreen.initImageLoader(getApplicationContext());
        TextView title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        title.setText("Update Package");

        dialog = new ProgressDialogue(this);
        // Cleared on each start, so onBillingError can tell a load failure (still null) from a
        // failed purchase (set by a tap).
        DataHolder.getInstance().setSelectedPackage(null);
        packagesList = (ListView) findViewById(R.id.packages_list);
        packagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list given to the adapter in onBillingInitialized,
                // so row n maps to the nth SkuDetails.
                SkuDetails selected = DataHolder.getInstance().getPackageDetailList().get(position);
                DataHolder.getInstance().setSelectedPackage(selected);
                bp.subscribe(PackagesListActivity.this, selected.productId);
            }
        });

        // The dialog covers the wait until billing reports it is initialised or has failed.
        showProgress();
        // No licence key is held by the app; the store's answer decides the purchase
        bp = new BillingProcessor(this, null, this);
    }

    @Override
    public void onBillingInitialized() {
        // Both ids are queried in one call; a null or empty answer leaves the list without an
        // adapter.
        List<SkuDetails> packages = bp.getSubscriptionListingDetails(PACKAGE_IDS);
        stopProgress();
        if (packages == null || packages.isEmpty()) {
            Toast.makeText(PackagesListActivity.this, "No packages available. Please try again later", Toast.LENGTH_SHORT).show();
            return;
        }
        DataHolder.getInstance().setPackageDetailList(packages);
        packagesList.setAdapter(new PackagesListAdapter(this, R.layout.package_item, packages));
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        JSONObject requestData = new JSONObject();
        try {
            // Only the product id, not the transaction details, goes to the server; the current
            // agent must already be set in DataHolder, because getAgentId is called on it.
            requestData.put("agent_id", DataHolder.getInstance().getCurrentAgent().getAgentId());
            requestData.put("package", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showProgress();
        VolleyRequestManager.perfomJSONObjectRequest(Request.Method.POST, "https://backend.example/realestate/api/updatePackage", requestData, this, this);
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        stopProgress();
        if (DataHolder.getInstance().getSelectedPackage() != null)
            Toast.makeText(PackagesListActivity.this, "The payment was not completed. Your package has not been changed.", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(PackagesListActivity.this, "Packages could not be loaded. Please try again later", Toast.LENGTH_SHORT).show();
    }

    /**
     * Left empty: restoring past purchases sends no request from this screen.
     */
    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library takes its own purchase result; any other result goes to the base
        // class.
        if (!bp.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // bp is null only if onCreate stopped before creating it; release ends the billing
        // connection along with the activity.
        if (bp != null)
            bp.release();
        super.onDestroy();
    }

    private void showProgress() {
        if (dialog != null && !dialog.isShowing()) {
            dialog = ProgressDialogue.show(PackagesListActivity.this, null, null);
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
        Toast.makeText(PackagesListActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
        stopProgress();
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // The agent is kept again with its new package
            SignInActivity.saveAgent(this, response.getJSONObject("data"));
            stopProgress();
            Toast.makeText(PackagesListActivity.this, "Your package has been updated.", Toast.LENGTH_SHORT).show();
            // finish() returns to the screen that opened the package list.
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply without "data" leaves the saved agent unchanged, even though the store
            // purchase has already gone through.
            Toast.makeText(PackagesListActivity.this, "Some unexpected error has occurred. Please try again later", Toast.LENGTH_SHORT).show();
            stopProgress();
        }
    }
}
