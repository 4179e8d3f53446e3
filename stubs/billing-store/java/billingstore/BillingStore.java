// Stand-in for the Play Store's in-app billing service, which the billing library binds to. It
// holds a small catalogue of subscription packages and answers every purchase unpaid. A test alone
// may set paid; register() makes Robolectric's bindService hand this store to the library.
package billingstore;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Answers the billing library's calls from a map of subscription details keyed by SKU, packing
 * each answer into a Bundle with a RESPONSE_CODE; the static paid flag is the only input that
 * changes a buy answer.
 */
public class BillingStore extends IInAppBillingService.Stub {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /**
     * Set by a test alone: the store then answers a buy request with RESPONSE_CODE 0 and a
     * BUY_INTENT. That intent opens nothing and the store records no purchase, so the test itself
     * hands the library the purchase result it wants to check.
     */
    public static boolean paid;

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();

    public BillingStore(Context context) {
        this.context = context;
        addSubscription("package_silver", "Silver Package", "List up to 10 properties for a month", 99000000L, "P1M");
        addSubscription("package_gold", "Gold Package", "List up to 50 properties for three months", 249000000L, "P3M");
    }

    /** Makes bindService for the Play Store's billing intent return a new store, and returns it. */
    public static BillingStore register(Context context) {
        Application application = (Application) context.getApplicationContext();
        BillingStore store = new BillingStore(application);
        Intent intent = new Intent(BIND_ACTION).setPackage(STORE_PACKAGE);
        ComponentName component = new ComponentName(STORE_PACKAGE, "com.android.vending.billing.InAppBillingService");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BIND_ACTION));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, component, store);
        return store;
    }

    private void addSubscription(String sku, String title, String description, long priceMicros, String period) {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", "subs");
            details.put("title", title);
            details.put("description", description);
            details.put("price", String.format(Locale.US, "AED %.2f", priceMicros / 1000000.0));
            details.put("price_amount_micros", priceMicros);
            details.put("price_currency_code", "AED");
            details.put("subscriptionPeriod", period);
            catalogue.put(sku, details);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean knownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && knownType(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return isBillingSupported(apiVersion, packageName, type);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null || !knownType(type)) {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject item = catalogue.get(sku);
            if (item != null && type.equals(item.optString("type"))) {
                details.add(item.toString());
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        JSONObject item = catalogue.get(sku);
        if (item == null || !item.optString("type").equals(type)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (!paid) {
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        } else {
            Intent buy = new Intent("billingstore.BUY").setPackage(context.getPackageName()).putExtra("sku", sku);
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        // The old SKUs are ignored, so nothing is replaced as the Play Store does when one
        // subscription is swapped for another.
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
    }

    /** No purchase is ever recorded, so the owned list is always empty. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return getPurchases(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // The Play Store consumes an owned purchase by its token; here every token gets
        // item-not-owned.
        return RESULT_ITEM_NOT_OWNED;
    }

    /** A placeholder of the interface that the billing library never calls. */
    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_BILLING_UNAVAILABLE;
    }
}
