/*
 * Robolectric tests of the signed-in agency admin's work: the property list with its availability
 * switch, adding and editing a property, inquiries, and the team of child agents. The signIn
 * helper writes agent 1 to the "agentJSON" preference before any screen is built, and dashboard
 * waits until the dashboard has refreshed and saved the agency details. The other helpers wait for
 * RecyclerView rows and the selected property, because lists and details fill in only after their
 * requests complete. Screens are followed through the Intents they start, so the next screen in
 * each test is the one the app opened.
 */
package com.alralor.ajmanproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alralor.ajmanproperties.activities.AddChildAgentScreen;
import com.alralor.ajmanproperties.activities.AddPropertyScreen;
import com.alralor.ajmanproperties.activities.AdminDashboardScreen;
import com.alralor.ajmanproperties.activities.ChildAgentListActivity;
import com.alralor.ajmanproperties.activities.EnquiryActivity;
import com.alralor.ajmanproperties.activities.InquiryListActivity;
import com.alralor.ajmanproperties.activities.MainScreen;
import com.alralor.ajmanproperties.activities.MyPropertiesListScreen;
import com.alralor.ajmanproperties.activities.PropertyDetailScreen;
import com.alralor.ajmanproperties.activities.SubFilterActivity;
import com.alralor.ajmanproperties.models.AgentDashboardModel;
import com.alralor.ajmanproperties.models.AgentModel;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

/** The agent's properties, inquiries and team as the signed-in agency admin (agent 1) runs them, against the backend stand-in. */
public class AgentPropertiesTest extends AppTestBase {

    // The dashboard's sale list shows the agent's properties; switching one off takes it out
    // of the public count, and Back from a detail shows the same list again
    @Test
    public void myPropertiesToggleAvailability() {
        dashboard().findViewById(R.id.sale_property).performClick();
        MyPropertiesListScreen list = follow(MyPropertiesListScreen.class);
        RecyclerView cards = cards(list, R.id.my_properties_recycler_view, 3);
        // The sale tile sets the current operation in DataHolder to 1.
        assertEquals(1, DataHolder.getInstance().getCurrentOperation());
        View first = row(cards, 0);
        assertEquals("650,000", ((TextView) first.findViewById(R.id.price_details)).getText().toString());
        assertTrue(((CompoundButton) first.findViewById(R.id.toggleButton)).isChecked());

        AtomicBoolean done = new AtomicBoolean();
        // The listener fires when any request on the shared queue finishes; the toggle's request
        // is the only one outstanding here.
        VolleyRequestManager.queue.addRequestFinishedListener(request -> done.set(true));
        first.findViewById(R.id.toggleButton).performClick();
        waitUntil(done::get);
        cards.getAdapter().notifyItemChanged(0); // a rebound row keeps the choice
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CompoundButton) row(cards, 0).findViewById(R.id.toggleButton)).isChecked());
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        // The public home count drops to 8 once the switched-off property is left out.
        waitUntil(() -> text(main, R.id.properties_count).equals("8 Properties Listed"));

        PropertyDetailScreen detail = detail("1").get();
        detail.onBackPressed();
        // Back from the detail starts the list screen again, and it must show the switch as off.
        MyPropertiesListScreen again = follow(MyPropertiesListScreen.class);
        RecyclerView shown = cards(again, R.id.my_properties_recycler_view, 3);
        assertFalse(((CompoundButton) row(shown, 0).findViewById(R.id.toggleButton)).isChecked());

        // a recycled row bound to a property without images shows none of the previous row's
        RecyclerView.ViewHolder holder = shown.getAdapter().onCreateViewHolder(shown, 0);
        ((RecyclerView.Adapter) shown.getAdapter()).onBindViewHolder(holder, 1);
        row(shown, 0).performClick();
        // Clicking row 0 sets it as the selected property, and its image list is emptied so
        // rebinding the holder to position 0 finds no images.
        DataHolder.getInstance().getSelectedProperty().setImagesList(new String[0]);
        ((RecyclerView.Adapter) shown.getAdapter()).onBindViewHolder(holder, 0);
        // A null pager adapter means the rebind cleared the gallery left over from position 1.
        assertNull(((ViewPager) holder.itemView.findViewById(R.id.gallery_pager)).getAdapter());

        // a toggle the server never gets says so and shows the old state again
        backendDown();
        // The request fails here, so the switch goes back to its saved unchecked state after the
        // no-connection toast.
        row(shown, 0).findViewById(R.id.toggleButton).performClick();
        waitUntil(() -> "No Internet Connection".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((CompoundButton) row(shown, 0).findViewById(R.id.toggleButton)).isChecked());
    }

    // A new property refuses empty required fields and a latitude or longitude that is not a number, takes its type through the sub-filter,
    // and then shows in the dashboard's counts and rent list
    @Test
    public void addPropertyThenCountedAndListed() {
        dashboard().findViewById(R.id.add_property).performClick();
        ActivityController<AddPropertyScreen> controller = Robolectric.buildActivity(AddPropertyScreen.class, nextStarted(AddPropertyScreen.class)).setup();
        AddPropertyScreen add = controller.get();
        type(add, R.id.add_title, "Garden Villa in Al Rawda");
        add.findViewById(R.id.add_property_btn).performClick();
        assertEquals("Please fill out all information to proceed", ShadowToast.getTextOfLatestToast());

        add.findViewById(R.id.add_selection_type).performClick();
        SubFilterActivity types = follow(SubFilterActivity.class);
        ((ListView) types.findViewById(R.id.subfilter_list)).performItemClick(null, 1, 1); // Villa
        // The choice reaches the form only through a pause and resume, as happens when the
        // sub-filter closes.
        controller.pause().resume();
        assertEquals("Villa  >", text(add, R.id.add_selected_type));
        ((RadioButton) add.findViewById(R.id.add_type_rent)).setChecked(true);
        // The payment period goes straight into the temp filter, in place of going through its own
        // sub-filter.
        DataHolder.getInstance().getTempFilter().put("key_payment", "Year");
        type(add, R.id.add_price, "150,000");
        type(add, R.id.add_address, "Al Rawda 3");
        type(add, R.id.add_city, "Ajman");
        type(add, R.id.add_country, "United Arab Emirates");
        type(add, R.id.add_latitude, "25.4052");
        type(add, R.id.add_longitude, "east"); // not a number: refused, as an empty field is
        // The toast count proves that exactly one toast shows for the bad longitude, not one per
        // field.
        int toasts = ShadowToast.shownToastCount();
        add.findViewById(R.id.add_property_btn).performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Please fill out all information to proceed", ShadowToast.getTextOfLatestToast());
        type(add, R.id.add_longitude, "55.4425");
        add.findViewById(R.id.add_property_btn).performClick();
        waitUntil(add::isFinishing);
        assertEquals("Property added successfully.", ShadowToast.getTextOfLatestToast());

        AdminDashboardScreen dashboard = follow(AdminDashboardScreen.class);
        // The rent count goes from 4 to 5 once the dashboard refetches.
        waitUntil(() -> text(dashboard, R.id.rent_property_count).equals("5"));
        dashboard.findViewById(R.id.rent_property).performClick();
        MyPropertiesListScreen rent = follow(MyPropertiesListScreen.class);
        // The new property is the first of the five rent cards.
        View newest = row(cards(rent, R.id.my_properties_recycler_view, 5), 0);
        assertEquals("Villa", ((TextView) newest.findViewById(R.id.property_type)).getText().toString());
        assertEquals("/Year", ((TextView) newest.findViewById(R.id.price_duration)).getText().toString());
        // No bed count was entered, so the card shows "NA".
        assertEquals("NA", ((TextView) newest.findViewById(R.id.no_of_beds)).getText().toString());
    }

    // The owner's edit (caller 5) on a property's detail fills the form, saves it with the
    // property's id, and the detail shows the change on return
    @Test
    public void editPropertyFromDetail() {
        // The owner's edit button appears only because agent 1 is signed in before the detail
        // loads.
        signIn();
        ActivityController<PropertyDetailScreen> controller = detail("2");
        PropertyDetailScreen detail = controller.get();
        detail.getSupportActionBar().getCustomView().findViewById(R.id.rightBtn).performClick();
        Intent edit = nextStarted(AddPropertyScreen.class);
        // Caller 5 tells the form to fill itself from the selected property and save with its id.
        assertEquals(5, edit.getIntExtra("caller", 0));
        AddPropertyScreen form = Robolectric.buildActivity(AddPropertyScreen.class, edit).setup().get();
        assertEquals("Villa  >", text(form, R.id.add_selected_type));
        assertEquals("Year  >", text(form, R.id.add_selected_payment));
        assertTrue(((RadioButton) form.findViewById(R.id.add_type_rent)).isChecked());
        assertEquals("Family Villa in Al Rawda", text(form, R.id.add_title));

        // Clearing a prefilled field must be refused the same way as on a new property.
        type(form, R.id.add_price, "");
        form.findViewById(R.id.add_property_btn).performClick();
        assertEquals("Please fill out all information to proceed", ShadowToast.getTextOfLatestToast());
        type(form, R.id.add_price, "90,000");
        form.findViewById(R.id.add_property_btn).performClick();
        waitUntil(form::isFinishing);
        // Resuming the detail makes it fetch the property again, which is how the new price
        // appears.
        controller.pause().resume();
        waitUntil(() -> text(detail, R.id.deatil_price_details).equals("90,000"));
        assertEquals("Family Villa in Al Rawda", text(detail, R.id.detail_title));
    }

    // The inquiries on the agency's properties; one opens read-only and its close returns
    // to the dashboard
    @Test
    public void inquiriesShowOneReadOnly() {
        dashboard().findViewById(R.id.inquiry_admin).performClick();
        InquiryListActivity inquiries = follow(InquiryListActivity.class);
        RecyclerView cards = cards(inquiries, R.id.inquiry_recycler_view, 3);
        row(cards, 0).performClick();
        EnquiryActivity enquiry = follow(EnquiryActivity.class);
        // The name is read from the inquiry that was selected, so the check does not depend on the
        // list's order.
        String sender = DataHolder.getInstance().getSelectedInquiry().getSenderName();
        assertEquals(sender, text(enquiry, R.id.enquiry_name));
        // The body is disabled and the send button is GONE because an inquiry opened from the list
        // is read-only.
        assertFalse(enquiry.findViewById(R.id.enquiry_body).isEnabled());
        assertEquals(View.GONE, enquiry.findViewById(R.id.enquiry_btn).getVisibility());
        enquiry.findViewById(R.id.enquiry_close_btn).performClick();
        nextStarted(AdminDashboardScreen.class);

        // Back on the list finishes it and starts the dashboard as well; it does not just pop
        // back.
        inquiries.onBackPressed();
        assertTrue(inquiries.isFinishing());
        nextStarted(AdminDashboardScreen.class);
    }

    // The team lists the child agent; a confirmed long press removes it, and the empty
    // team says so
    @Test
    public void childAgentRemovedAfterConfirm() {
        dashboard().findViewById(R.id.agent_admin).performClick();
        ChildAgentListActivity team = follow(ChildAgentListActivity.class);
        RecyclerView cards = cards(team, R.id.child_agent_recycler_view, 1);
        assertEquals("Lina Farouk", ((TextView) row(cards, 0).findViewById(R.id.child_agent_name)).getText().toString());
        // The long press asks for confirmation first, and only the positive button removes the
        // agent.
        row(cards, 0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> cards.getAdapter().getItemCount() == 0);
        // The no_agent message becomes visible once the list is empty.
        assertEquals(View.VISIBLE, team.findViewById(R.id.no_agent).getVisibility());

        team.onBackPressed();
        AdminDashboardScreen dashboard = follow(AdminDashboardScreen.class);
        // The dashboard's agent count falls from 1 to 0 after its refresh.
        waitUntil(() -> text(dashboard, R.id.agent_count).equals("0"));
    }

    // A new agent refuses an empty field, a bad email and a taken email, then joins the team
    @Test
    public void addChildAgentThenListed() {
        dashboard().findViewById(R.id.add_child_agent).performClick();
        AddChildAgentScreen add = follow(AddChildAgentScreen.class);
        type(add, R.id.child_agent_name_input, "Yousef Karim");
        type(add, R.id.child_agent_email_input, "yousef@agency-one");
        type(add, R.id.child_agent_phone_input, "+971503456789");
        add.findViewById(R.id.add_child_agent_btn).performClick();
        assertEquals("Please fill out all information to proceed", ShadowToast.getTextOfLatestToast());
        type(add, R.id.child_agent_password_input, "secret4");
        add.findViewById(R.id.add_child_agent_btn).performClick();
        // The email check runs only once every field is filled, so the missing password is
        // reported first.
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        type(add, R.id.child_agent_email_input, "agent@agency-one.example");
        add.findViewById(R.id.add_child_agent_btn).performClick();
        // A taken address is refused only after the server replies, so this waits for the toast.
        waitUntil(() -> "Email already registered. Check your inputs".equals(ShadowToast.getTextOfLatestToast()));

        type(add, R.id.child_agent_email_input, "yousef@agency-one.example");
        add.findViewById(R.id.add_child_agent_btn).performClick();
        waitUntil(add::isFinishing);
        ChildAgentListActivity team = follow(ChildAgentListActivity.class);
        // Two cards show, the existing agent and the new one, in an order the test does not rely
        // on.
        RecyclerView cards = cards(team, R.id.child_agent_recycler_view, 2);
        // Both names are joined so the check passes whichever card holds the new agent, and the
        // joined text is the failure message.
        String names = ((TextView) row(cards, 0).findViewById(R.id.child_agent_name)).getText() + ","
                + ((TextView) row(cards, 1).findViewById(R.id.child_agent_name)).getText();
        assertTrue(names, names.contains("Yousef Karim"));
    }

    /** Agent 1 signed in as the app keeps it: the agent JSON that BaseAcitivity restores. */
    private void signIn() {
        // Only the fields the screens read are set: id, name, role, agency id, package and the
        // four counts.
        AgentModel agent = new AgentModel();
        agent.setAgentId(1);
        agent.setAgentName("Omar Haddad");
        agent.setRole("admin");
        agent.setAgencyId(1);
        agent.setPackageStatus("free");
        AgentDashboardModel counts = new AgentDashboardModel();
        counts.setSaleProperties("3");
        counts.setRentProperties("4");
        counts.setInquiries("3");
        counts.setAgents("1");
        agent.setDashboardModel(counts);
        try {
            // commit writes synchronously, so an activity built right after this call reads the
            // agent.
            app.getSharedPreferences("gabSharedData", Context.MODE_PRIVATE).edit().putString("agentJSON", new ObjectMapper().writeValueAsString(agent)).commit();
        } catch (Exception e) {
            // The Jackson exception is checked, so it is rethrown as an AssertionError to fail the
            // test.
            throw new AssertionError(e);
        }
    }

    /** The dashboard once it has its counts from the backend. */
    private AdminDashboardScreen dashboard() {
        signIn();
        AdminDashboardScreen dashboard = Robolectric.buildActivity(AdminDashboardScreen.class).setup().get();
        // Both conditions are needed: the shown name proves the screen bound the agent, and
        // "Agency One Realty" in the saved JSON proves the refreshed agent was written back.
        waitUntil(() -> text(dashboard, R.id.dashboard_agency_name).equals("Omar Haddad")
                && app.getSharedPreferences("gabSharedData", Context.MODE_PRIVATE).getString("agentJSON", "").contains("Agency One Realty"));
        return dashboard;
    }

    /** A property's detail as fetched by its id. */
    private ActivityController<PropertyDetailScreen> detail(String id) {
        // The id goes in as a string extra, and the screen fetches that property itself.
        ActivityController<PropertyDetailScreen> controller = Robolectric.buildActivity(PropertyDetailScreen.class,
                new Intent(app, PropertyDetailScreen.class).putExtra("propertyId", id)).setup();
        waitUntil(() -> DataHolder.getInstance().getSelectedProperty() != null);
        return controller;
    }

    private static RecyclerView cards(Activity activity, int id, int count) {
        RecyclerView cards = (RecyclerView) activity.findViewById(id);
        // This waits for the exact count, not just for any adapter, so a list that is still
        // loading is not read.
        waitUntil(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == count);
        return cards;
    }

    private static View row(RecyclerView cards, int position) {
        // A row exists only once laid out, so this waits for its holder; a position past the end
        // never appears and the wait never succeeds.
        waitUntil(() -> cards.findViewHolderForAdapterPosition(position) != null);
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
