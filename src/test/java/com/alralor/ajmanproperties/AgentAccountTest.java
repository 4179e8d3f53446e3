/*
 * Robolectric tests that drive the agent account flows through real activities: sign-in, sign-up,
 * the navigation drawer for guests and agents, the dashboard counts, settings and the package
 * purchase. The tests share state through DataHolder's current agent and the "agentJSON" entry in
 * the "gabSharedData" preferences. signIn and newProcess put that state in place before a test
 * reads it. Results that come only after a button's request are awaited with waitUntil, while
 * local validation toasts are asserted straight away. BillingStore.paid is reset after each test
 * so a paid purchase does not carry into the next one.
 */
package com.alralor.ajmanproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alralor.ajmanproperties.activities.AddChildAgentScreen;
import com.alralor.ajmanproperties.activities.AddPropertyScreen;
import com.alralor.ajmanproperties.activities.AdminDashboardScreen;
import com.alralor.ajmanproperties.activities.ChatListActivity;
import com.alralor.ajmanproperties.activities.ChildAgentListActivity;
import com.alralor.ajmanproperties.activities.CreateAgentScreen;
import com.alralor.ajmanproperties.activities.FavouritesActivity;
import com.alralor.ajmanproperties.activities.InquiryListActivity;
import com.alralor.ajmanproperties.activities.MainScreen;
import com.alralor.ajmanproperties.activities.MyPropertiesListScreen;
import com.alralor.ajmanproperties.activities.PackagesListActivity;
import com.alralor.ajmanproperties.activities.SettingsScreen;
import com.alralor.ajmanproperties.activities.SignInActivity;
import com.alralor.ajmanproperties.databases.PropertyDatabase;
import com.alralor.ajmanproperties.models.AgentModel;
import com.alralor.ajmanproperties.models.PropertyModel;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import billingstore.BillingStore;

/** Agent sign-in and sign-up, the drawer, the dashboard, settings and the package update. */
public class AgentAccountTest extends AppTestBase {

    @After
    public void unpaid() {
        // Without this reset, a test run after the purchase test would take the paid path.
        BillingStore.paid = false;
    }

    /**
     * The cast throws ClassCastException if the id belongs to a view that is not an EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AgentModel agent() {
        // This stays null until a sign-in or sign-up succeeds, so the tests use it as the signal
        // that the flow finished.
        return DataHolder.getInstance().getCurrentAgent();
    }

    private SharedPreferences pref() {
        // This is the preference file name the app writes to, so the tests read the same
        // "agentJSON" and settings values.
        return app.getSharedPreferences("gabSharedData", Context.MODE_PRIVATE);
    }

    /**
     * This only waits for the agent to appear; the dashboard start it triggers is left queued for
     * the caller to take with nextStarted.
     */
    private void signIn(String email, String password) {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.signin_email, email);
        type(signIn, R.id.signin_password, password);
        signIn.findViewById(R.id.signin_btn).performClick();
        waitUntil(() -> agent() != null);
    }

    /** The app's next start: the in-memory agent is gone, only the preferences remain. */
    private static void newProcess() throws Exception {
        // The field is looked up by name, so renaming it in DataHolder makes getDeclaredField
        // throw NoSuchFieldException.
        Field holder = DataHolder.class.getDeclaredField("holder");
        holder.setAccessible(true);
        holder.set(null, null);
    }

    private static NavigationView drawer(Activity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
        return (NavigationView) activity.findViewById(R.id.nav_view);
    }

    private static void assertVisible(NavigationView nav, boolean visible, int... ids) {
        for (int id : ids) {
            // The item title is the failure message, so a failed check names the menu entry.
            assertEquals(nav.getMenu().findItem(id).getTitle().toString(), visible, nav.getMenu().findItem(id).isVisible());
        }
    }

    private Intent tap(NavigationView nav, int id, Class<? extends Activity> expected) {
        // performIdentifierAction runs the item's selection handler as a tap would; the started
        // Intent is returned so callers can check its extras.
        nav.getMenu().performIdentifierAction(id, 0);
        return nextStarted(expected);
    }

    @Test
    public void signInRefusesMistakesThenKeepsAgentAndOpensDashboard() {
        // One screen goes through three tries in order: missing password, wrong password, then
        // correct credentials.
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        drawer(main);
        main.findViewById(R.id.menu_signin).performClick();
        SignInActivity signIn = follow(SignInActivity.class);

        type(signIn, R.id.signin_email, "admin@agency-one.example");
        signIn.findViewById(R.id.signin_btn).performClick();
        // No wait is needed here, because the empty-field toast appears in the same click with no
        // request.
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast());

        type(signIn, R.id.signin_password, "wrong");
        signIn.findViewById(R.id.signin_btn).performClick();
        // The wrong-password toast arrives only after the server answers, and the agent must still
        // be null then.
        waitUntil(() -> "Invalid email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(agent());

        type(signIn, R.id.signin_password, "secret1");
        signIn.findViewById(R.id.signin_btn).performClick();
        waitUntil(() -> agent() != null);
        assertEquals("Omar Haddad", agent().getAgentName());
        // Dashboard counts are kept as strings, so the rent count is compared with "4", not 4.
        assertEquals("4", agent().getDashboardModel().getRentProperties());
        // The signed-in agent is saved as JSON, so the name text shows up inside the stored
        // string.
        assertTrue(pref().getString("agentJSON", "").contains("Omar Haddad"));
        nextStarted(AdminDashboardScreen.class);
        // The sign-in screen finishes after it hands over to the dashboard, so Back does not
        // return to it.
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void signUpRefusesMistakesThenSignsInTheNewAgent() {
        // The checks come in a fixed order: the missing city is reported before the badly formed
        // email, which is reported before the taken email.
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        main.findViewById(R.id.createAgent_btn).performClick();
        CreateAgentScreen create = follow(CreateAgentScreen.class);

        type(create, R.id.create_agent_name, "Sara Ali");
        type(create, R.id.create_agent_email, "sara@new-homes");
        type(create, R.id.create_agent_phone, "+971509998877");
        type(create, R.id.create_agent_password, "pass1");
        type(create, R.id.create_agent_agency, "New Homes");
        type(create, R.id.create_agent_country, "United Arab Emirates");
        create.findViewById(R.id.create_agent_btn).performClick();
        // The city is the only field still empty, so this toast shows that every field is
        // required.
        assertEquals("Please fill out all information to proceed", ShadowToast.getTextOfLatestToast());

        type(create, R.id.create_agent_city, "Ajman");
        create.findViewById(R.id.create_agent_btn).performClick();
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());

        type(create, R.id.create_agent_email, "agent@agency-one.example");
        create.findViewById(R.id.create_agent_btn).performClick();
        // A well-formed but already registered address is refused only by the server's reply.
        waitUntil(() -> "Email already registered. Check your inputs".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(agent());

        type(create, R.id.create_agent_email, "sara@new-homes.example");
        create.findViewById(R.id.create_agent_btn).performClick();
        waitUntil(() -> agent() != null);
        assertEquals("Sara Ali", agent().getAgentName());
        assertEquals("New Homes", agent().getAgencyName());
        // A new agent starts on the "free" package with zero counts.
        assertEquals("free", agent().getPackageStatus());
        assertEquals("0", agent().getDashboardModel().getSaleProperties());
        assertTrue(pref().getString("agentJSON", "").contains("sara@new-homes.example"));
        nextStarted(AdminDashboardScreen.class);
    }

    @Test
    public void guestDrawerOffersGuestItems() {
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        // Back toggles the drawer of the screen it is pressed on, with a later screen open too
        Robolectric.buildActivity(FavouritesActivity.class).setup();
        AtomicBoolean moving = new AtomicBoolean();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                // Each state change overwrites the flag, so it ends up showing whether the latest
                // change was STATE_SETTLING.
                moving.set(newState == DrawerLayout.STATE_SETTLING);
            }
        });
        main.onBackPressed();
        // Back on a closed drawer starts it moving instead of leaving the screen.
        assertTrue(moving.get());
        NavigationView nav = drawer(main);
        assertEquals("Hi Guest", text(main, R.id.menu_user_name));
        assertEquals("Sign In", text(main, R.id.menu_signin));
        assertVisible(nav, true, R.id.home_menu, R.id.favourites_menu, R.id.feedback_menu);
        // A guest sees only home, favourites and feedback; all the account items are hidden.
        assertVisible(nav, false, R.id.account, R.id.properties, R.id.add_property_menu, R.id.chat, R.id.update, R.id.settings_menu);

        tap(nav, R.id.home_menu, MainScreen.class);
        tap(nav, R.id.favourites_menu, FavouritesActivity.class);

        nav.getMenu().performIdentifierAction(R.id.feedback_menu, 0);
        // Feedback starts a chooser directly, so the raw next activity is read instead of through
        // nextStarted.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The scheme-specific part of the mailto data is the bare address.
        assertEquals("support@properties.example", mail.getData().getSchemeSpecificPart());

        main.findViewById(R.id.menu_signup).performClick();
        nextStarted(CreateAgentScreen.class);
    }

    @Test
    public void signedInDrawerComesBackAtNextStartAndSignsOut() throws Exception {
        signIn("admin@agency-one.example", "secret1");
        // The dashboard started by signIn is taken first, so later nextStarted calls see only the
        // intents the drawer starts.
        nextStarted(AdminDashboardScreen.class);
        // After this, only the saved preferences can bring the agent back, which is what the next
        // assertion checks.
        newProcess();

        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        // MainScreen rebuilt the agent from the saved JSON, so id 1 is back without a new sign-in.
        assertEquals(1, agent().getAgentId());
        NavigationView nav = drawer(main);
        assertEquals("Hi Omar Haddad", text(main, R.id.menu_user_name));
        assertEquals("Sign out", text(main, R.id.menu_signin));
        // For a signed-in agent the sign-up link is GONE, not just hidden.
        assertEquals(View.GONE, main.findViewById(R.id.menu_signup).getVisibility());
        assertVisible(nav, true, R.id.home_menu, R.id.account, R.id.properties, R.id.add_property_menu,
                R.id.favourites_menu, R.id.chat, R.id.update, R.id.settings_menu, R.id.feedback_menu);

        tap(nav, R.id.account, AdminDashboardScreen.class);
        Intent mine = tap(nav, R.id.properties, MyPropertiesListScreen.class);
        // The properties list gets its URL as an extra, ending with the signed-in agent's id.
        assertTrue(mine.getStringExtra("url").endsWith("GetAllPropertiesByAgentId?agent_id=1"));
        tap(nav, R.id.add_property_menu, AddPropertyScreen.class);
        tap(nav, R.id.chat, ChatListActivity.class);
        tap(nav, R.id.settings_menu, SettingsScreen.class);
        // The update item tells the packages screen it was opened from the drawer by passing
        // caller 7.
        assertEquals(7, tap(nav, R.id.update, PackagesListActivity.class).getIntExtra("caller", 0));

        PropertyModel favourite = new PropertyModel();
        favourite.setId(1);
        favourite.setImagesList(new String[]{"https://properties-api.example/ajman_properties/uploads/prop1_1.png"});
        // The favourite is stored first so the sign-out can be shown to clear it.
        PropertyDatabase.getInstance(main).addProperty(favourite);
        assertTrue(PropertyDatabase.getInstance(main).isFavProperty(1));

        main.findViewById(R.id.menu_signin).performClick();
        nextStarted(SignInActivity.class);
        assertNull(agent());
        // A default of null tells a removed key apart from an emptied one; sign-out leaves an
        // empty string.
        assertEquals("", pref().getString("agentJSON", null));
        assertFalse(PropertyDatabase.getInstance(main).isFavProperty(1));
        assertEquals("Hi Guest", text(main, R.id.menu_user_name));
        // The drawer that is already open switches back to the guest menu without being reopened.
        assertVisible(nav, false, R.id.account, R.id.update);
    }

    @Test
    public void dashboardRefreshesAndSavesCountsAndOpensItsScreens() throws Exception {
        signIn("admin@agency-one.example", "secret1");
        // counts saved at an earlier start
        agent().getDashboardModel().setSaleProperties("0");
        agent().getDashboardModel().setRentProperties("0");
        agent().getDashboardModel().setInquiries("0");
        agent().getDashboardModel().setAgents("0");
        ActivityController<AdminDashboardScreen> controller =
                Robolectric.buildActivity(AdminDashboardScreen.class, nextStarted(AdminDashboardScreen.class)).setup();
        AdminDashboardScreen dashboard = controller.get();
        waitUntil(() -> text(dashboard, R.id.sale_property_count).equals("3"));
        assertEquals("4", text(dashboard, R.id.rent_property_count));
        assertEquals("3", text(dashboard, R.id.inquiry_count));
        assertEquals("1", text(dashboard, R.id.agent_count));
        // The saved JSON is parsed back with Jackson to prove the refreshed counts were written,
        // not just displayed.
        AgentModel saved = new ObjectMapper().readValue(pref().getString("agentJSON", ""), AgentModel.class);
        assertEquals("4", saved.getDashboardModel().getRentProperties());
        assertEquals("1", saved.getDashboardModel().getAgents());

        dashboard.findViewById(R.id.sale_property).performClick();
        // The sale and rent tiles open the same list screen and differ only in the URL's type
        // parameter.
        assertTrue(nextStarted(MyPropertiesListScreen.class).getStringExtra("url").endsWith("agent_id=1&&type=sale"));
        dashboard.findViewById(R.id.rent_property).performClick();
        assertTrue(nextStarted(MyPropertiesListScreen.class).getStringExtra("url").endsWith("agent_id=1&&type=rent"));
        dashboard.findViewById(R.id.inquiry_admin).performClick();
        nextStarted(InquiryListActivity.class);
        dashboard.findViewById(R.id.agent_admin).performClick();
        nextStarted(ChildAgentListActivity.class);
        dashboard.findViewById(R.id.add_property).performClick();
        nextStarted(AddPropertyScreen.class);
        dashboard.findViewById(R.id.add_child_agent).performClick();
        nextStarted(AddChildAgentScreen.class);
        dashboard.findViewById(R.id.settings).performClick();
        nextStarted(SettingsScreen.class);
        // A pause and resume is the return from a screen the dashboard opened, and the action bar
        // button must still be there afterwards.
        controller.pause().resume(); // back from a screen it opened
        View settingsButton = dashboard.getSupportActionBar().getCustomView().findViewById(R.id.rightBtn);
        assertEquals(View.VISIBLE, settingsButton.getVisibility());
        settingsButton.performClick();
        nextStarted(SettingsScreen.class);
    }

    @Test
    public void settingsKeepNotificationSwitchAndNearByDistance() {
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        CompoundButton notifications = (CompoundButton) settings.findViewById(R.id.settings_notification_switch);
        // With nothing saved, the switch starts on and the distance starts at 2.
        assertTrue(notifications.isChecked());
        assertEquals(R.id.settings_distance_2, ((RadioGroup) settings.findViewById(R.id.settings_distance)).getCheckedRadioButtonId());

        notifications.performClick();
        settings.findViewById(R.id.settings_distance_5).performClick();
        // Each change is saved at once, so no save button or closing of the screen is needed.
        assertFalse(pref().getBoolean("notification_switch", true));
        // The distance is stored as a string ("5"), not as an int.
        assertEquals("5", pref().getString("nearByDistance", "2"));

        // A second SettingsScreen must read the saved values back, which shows the state lives in
        // preferences.
        SettingsScreen again = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.settings_notification_switch)).isChecked());
        assertEquals(R.id.settings_distance_5, ((RadioGroup) again.findViewById(R.id.settings_distance)).getCheckedRadioButtonId());
    }

    @Test
    public void packagePurchaseUnpaidKeepsPackageAndPaidUpdatesIt() throws Exception {
        // Registered before sign-in so the packages screen finds billing available.
        BillingStore.register(app);
        signIn("admin@agency-one.example", "secret1");
        AdminDashboardScreen dashboard = follow(AdminDashboardScreen.class);
        Intent update = tap(drawer(dashboard), R.id.update, PackagesListActivity.class);
        PackagesListActivity packages = Robolectric.buildActivity(PackagesListActivity.class, update).setup().get();
        ListView list = (ListView) packages.findViewById(R.id.packages_list);
        waitUntil(() -> list.getAdapter() != null);
        // The list has two packages, and the gold one is at index 1.
        assertEquals(2, list.getAdapter().getCount());
        View gold = list.getAdapter().getView(1, null, list);
        assertEquals("Gold Package", ((TextView) gold.findViewById(R.id.package_title)).getText().toString());
        assertEquals("AED 249.00/quarter", ((TextView) gold.findViewById(R.id.package_price)).getText().toString());

        // With paid still false, the click must not start a purchase: there is no sender request,
        // a refusal toast shows, and the package stays "free".
        list.performItemClick(gold, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The chosen package is recorded in DataHolder even when the payment is not made.
        assertEquals("package_gold", DataHolder.getInstance().getSelectedPackage().productId);
        assertEquals("The payment was not completed. Your package has not been changed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(packages).getLastIntentSenderRequest());
        assertEquals("free", agent().getPackageStatus());

        BillingStore.paid = true;
        list.performItemClick(gold, 1, 1);
        // With paid set, the same click starts a purchase through an intent sender.
        assertNotNull(shadowOf(packages).getLastIntentSenderRequest());
        // These fields form the purchase record the screen reads back; purchaseState 0 and the
        // product id match the gold package.
        String purchase = new JSONObject().put("orderId", "GPA.1").put("packageName", app.getPackageName())
                .put("productId", "package_gold").put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", "token-1").put("autoRenewing", true).toString();
        shadowOf(packages).callOnActivityResult(32459, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", ""));
        // The agent's package changes only after the purchase result is handled and the server
        // update completes.
        waitUntil(() -> "package_gold".equals(agent().getPackageStatus()));
        assertTrue(packages.isFinishing());
        assertTrue(pref().getString("agentJSON", "").contains("package_gold"));
        // A fresh MainScreen hides the update item once the agent is on a paid package.
        assertVisible(drawer(Robolectric.buildActivity(MainScreen.class).setup().get()), false, R.id.update);
    }
}
