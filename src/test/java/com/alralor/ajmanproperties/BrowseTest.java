/*
 * Drives the app's browsing screens as a guest in Robolectric. Each test builds an activity,
 * clicks its views, and follows every activity the app starts through AppTestBase's nextStarted
 * and follow, then checks what DataHolder and the views hold. Answers come from the backend that
 * AppTestBase resets before each test and arrive on Volley's background threads, so waitUntil
 * polls the main looper until they reach the screens. The helpers chain: list fetches one property
 * type through SEARCH and waits for its cards, card and cardAt scroll a card into view, and detail
 * taps the first Sale card and follows into PropertyDetailScreen.
 */
package com.alralor.ajmanproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alralor.ajmanproperties.activities.AutoCompleteActivity;
import com.alralor.ajmanproperties.activities.EnquiryActivity;
import com.alralor.ajmanproperties.activities.FavouritesActivity;
import com.alralor.ajmanproperties.activities.FilterActivity;
import com.alralor.ajmanproperties.activities.FullScreenPagerActivity;
import com.alralor.ajmanproperties.activities.MainScreen;
import com.alralor.ajmanproperties.activities.MapsActivity;
import com.alralor.ajmanproperties.activities.PropertyDetailScreen;
import com.alralor.ajmanproperties.activities.PropertyListScreen;
import com.alralor.ajmanproperties.activities.SubFilterActivity;
import com.alralor.ajmanproperties.databases.PropertyDatabase;
import com.alralor.ajmanproperties.models.PropertyModel;
import com.alralor.ajmanproperties.utils.DataHolder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Browsing, searching and keeping properties as a guest does, against the backend stand-in. */
public class BrowseTest extends AppTestBase {

    /**
     * The search query with an empty keyword; list and filterNarrowsList append a property type
     * such as Sale or Rent to its trailing type parameter.
     */
    private static final String SEARCH = "https://properties-api.example/ajman_properties/api/searchProperties?keyword=&isSearch_by_city=0&type=";

    // With the device's location, near-by opens the map of the properties within 2 km
    @Test
    public void nearByOpensMapOfNearProperties() {
        // homeAt simulates a GPS fix at these coordinates before MainScreen is built, so the
        // screen already has a location when near-by is tapped.
        MainScreen main = homeAt(25.405, 55.513);
        main.findViewById(R.id.nearBy_btn).performClick();
        // The near-by fetch answers asynchronously, so the test waits until some activity has been
        // started; peek leaves that intent queued for nextStarted to read and check.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(nextStarted(MapsActivity.class).getBooleanExtra("showNearBy", false));
        // DataHolder keeps the near-by result that MapsActivity shows, in the order the backend
        // returned it for that point.
        assertEquals("[1, 3, 2, 4]", ids(DataHolder.getInstance().getNearByProperties()));
    }

    // Before the device knows its location, near-by asks to try again later
    @Test
    public void nearByWithoutLocationYetAsksToWait() {
        // Null coordinates skip the simulated fix, so the app has no location yet when the button
        // is tapped.
        MainScreen main = homeAt(null, null);
        main.findViewById(R.id.nearBy_btn).performClick();
        assertEquals("We are getting your current location. Please try again later.", ShadowToast.getTextOfLatestToast());
        // No activity was started, so the toast alone answers the tap.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // A card's tap selects its property and opens its detail; call confirms, then dials the agent
    @Test
    public void cardOpensDetailAndCallsAgent() {
        // list returns only once the Sale cards show, so DataHolder already holds the fetched list
        // whose ids and order are checked next.
        PropertyListScreen list = list("Sale");
        assertEquals("[1, 4, 8, 5]", ids(DataHolder.getInstance().getPropertiesList()));
        // The tap both stores the card's property in DataHolder as the selected one and starts the
        // detail; nextStarted only checks the intent, and no detail activity is built.
        card(list, 0).performClick();
        nextStarted(PropertyDetailScreen.class);
        assertEquals(1, DataHolder.getInstance().getSelectedProperty().getId());
        assertEquals("Apartment", ((TextView) card(list, 0).findViewById(R.id.property_type)).getText().toString());

        // The call button of the second card, property 4, shows a confirming dialog first; only
        // its positive button leads to the dial intent.
        card(list, 1).findViewById(R.id.call).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the started intent is there to be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is the agent phone of property 4, the second card, not of the first card
        // selected above.
        assertEquals("tel:+971502345678", dial.getData().toString());
    }

    // A type picked in the filter screens narrows the list when it shows again, keeping a
    // Sale property that has no payment duration
    @Test
    public void filterNarrowsList() {
        // The controller is kept so this same list screen can later be paused and resumed, which
        // is when it shows again with the filter applied.
        ActivityController<PropertyListScreen> controller = Robolectric.buildActivity(PropertyListScreen.class,
                new Intent(app, PropertyListScreen.class).putExtra("url", SEARCH + "Sale")).setup();
        PropertyListScreen list = controller.get();
        // All four Sale properties show before any filter is chosen.
        waitUntil(() -> shown(list) == 4);
        list.findViewById(R.id.list_filter_btn).performClick();
        FilterActivity filter = follow(FilterActivity.class);
        filter.findViewById(R.id.selection_type).performClick();
        SubFilterActivity types = follow(SubFilterActivity.class);
        ListView choices = (ListView) types.findViewById(R.id.subfilter_list);
        // Choosing an entry finishes SubFilterActivity at once, as the next assertion checks.
        choices.performItemClick(null, 0, 0); // Apartment
        assertTrue(types.isFinishing());
        // Done stores the chosen type in DataHolder's filter map under key_type, the map the list
        // screen is checked against afterwards.
        filter.findViewById(R.id.filter_done).performClick();
        assertEquals("Apartment", DataHolder.getInstance().getSlectedFilter().get("key_type"));

        // Pause then resume makes the list show again, as on returning from the filter; one of the
        // four Sale properties is left, and the empty-list message stays hidden.
        controller.pause().resume();
        waitUntil(() -> shown(list) == 1);
        assertEquals(View.GONE, list.findViewById(R.id.no_property).getVisibility());
    }

    // The home's search field picks a city from the server's list; from a list, a
    // same-country city lists its properties
    @Test
    public void searchPicksCityThenListsItsProperties() {
        // Built without an intent, as the launcher would open it.
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        main.findViewById(R.id.search_text).performClick();
        Intent cities = nextStarted(AutoCompleteActivity.class);
        // Caller 1 marks a search started from the home screen; the list screen's search sends
        // caller 2, checked further on.
        assertEquals(1, cities.getIntExtra("caller", 0));
        AutoCompleteActivity search = Robolectric.buildActivity(AutoCompleteActivity.class, cities).setup().get();
        ListView found = (ListView) search.findViewById(R.id.cities_list);
        // The city list loads from the server with four entries; typing narrows it to the single
        // city matching the typed text.
        waitUntil(() -> found.getAdapter().getCount() == 4);
        ((TextView) search.findViewById(R.id.autocomplete_place)).setText("mus");
        waitUntil(() -> found.getAdapter().getCount() == 1);
        // Picking the city starts MainScreen again, which shows the chosen city in its search
        // field.
        found.performItemClick(null, 0, 0);
        main = follow(MainScreen.class);
        assertEquals("Muscat, Oman", ((TextView) main.findViewById(R.id.search_text)).getText().toString());

        main.findViewById(R.id.buy_btn).performClick();
        PropertyListScreen list = follow(PropertyListScreen.class);
        waitUntil(() -> shown(list) > 0);
        list.findViewById(R.id.list_search_btn).performClick();
        Intent sameCountry = nextStarted(AutoCompleteActivity.class);
        // Caller 2 marks a search started from a list; its city list holds only the same-country
        // city, one entry for Muscat.
        assertEquals(2, sameCountry.getIntExtra("caller", 0));
        search = Robolectric.buildActivity(AutoCompleteActivity.class, sameCountry).setup().get();
        ListView oman = (ListView) search.findViewById(R.id.cities_list);
        // A second search screen built from the home's intent loads all four cities after the Oman
        // screen exists, so the count check below shows the two screens don't share one city list.
        ListView all = (ListView) Robolectric.buildActivity(AutoCompleteActivity.class, cities).setup().get().findViewById(R.id.cities_list);
        waitUntil(() -> all.getAdapter().getCount() == 4);
        assertEquals(1, oman.getAdapter().getCount()); // a later search screen keeps its own cities
        // Picking the city from the list's search opens a new list whose only property is id 8.
        oman.performItemClick(null, 0, 0);
        PropertyListScreen muscat = follow(PropertyListScreen.class);
        waitUntil(() -> shown(muscat) == 1);
        assertEquals("[8]", ids(DataHolder.getInstance().getPropertiesList()));
    }

    // The detail of a listed property shares its text with the agent's number and maps it
    @Test
    public void detailSharesAndMapsProperty() {
        // detail opens the first Sale card, property 1.
        PropertyDetailScreen detail = detail();
        assertEquals("Sea View Apartment on Ajman Corniche", text(detail, R.id.detail_title));
        detail.findViewById(R.id.detail_share_btn).performClick();
        // The share click starts a chooser whose wrapped intent, under EXTRA_INTENT, carries the
        // shared text ending with the agent's number.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("Agent Number: +971501234567"));

        detail.findViewById(R.id.detail_map).performClick();
        MapsActivity map = follow(MapsActivity.class);
        // A single property's map has one marker row, its title and address on two lines, read
        // through markers from the map fragment's view.
        assertEquals("[Sea View Apartment on Ajman Corniche\nCorniche Street, Al Nakheel]", markers(map).toString());

        // Back leaves the detail, which can't show again without its selected property
        detail.onBackPressed();
        // Back finishes the detail and starts PropertyListScreen as a new activity, which
        // nextStarted checks.
        assertTrue(detail.isFinishing());
        nextStarted(PropertyListScreen.class);
    }

    // A detail whose fetch fails says why
    @Test
    public void detailFetchFailureIsShown() {
        // With the backend stopped, requests meet a closed port; the detail is opened by id alone,
        // so it must fetch the property and that fetch fails.
        backendDown();
        Robolectric.buildActivity(PropertyDetailScreen.class, new Intent(app, PropertyDetailScreen.class).putExtra("propertyId", "1")).setup();
        // The toast appears only after Volley's error comes back from a background thread, hence
        // the polling.
        waitUntil(() -> "No Internet Connection".equals(ShadowToast.getTextOfLatestToast()));
    }

    // The enquiry refuses a bad email, sends a good one to the agent, and its close leaves
    @Test
    public void enquiryRefusesBadEmailThenSends() {
        // The enquiry is reached from the detail of the first Sale property.
        detail().findViewById(R.id.detail_email_btn).performClick();
        EnquiryActivity enquiry = follow(EnquiryActivity.class);
        ((TextView) enquiry.findViewById(R.id.enquiry_name)).setText("Sara Ahmed");
        ((TextView) enquiry.findViewById(R.id.enquiry_email)).setText("sara@");
        ((TextView) enquiry.findViewById(R.id.enquiry_phone)).setText("+971509998877");
        ((TextView) enquiry.findViewById(R.id.enquiry_body)).setText("Is it still available?");
        enquiry.findViewById(R.id.enquiry_btn).performClick();
        // The address with nothing after the at sign is refused with a toast before the other
        // fields matter.
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());

        ((TextView) enquiry.findViewById(R.id.enquiry_email)).setText("sara@mail.example");
        enquiry.findViewById(R.id.enquiry_btn).performClick();
        // The sent enquiry is checked by reading agent 1's inquiries straight from the backend
        // through get, polling until the sender's name appears in that answer.
        waitUntil(() -> get("https://backend.example/ajman_properties/api/GetAllInquiriesByAgentId?agent_id=1").contains("Sara Ahmed"));
        enquiry.findViewById(R.id.enquiry_close_btn).performClick();
        assertTrue(enquiry.isFinishing());
    }

    // A near-by marker opens that property's fetched detail, whose Back returns to the map
    @Test
    public void nearByMarkerOpensDetailAndBack() {
        // The same location as the first test gives the same four near-by properties, one marker
        // row each.
        homeAt(25.405, 55.513).findViewById(R.id.nearBy_btn).performClick();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        MapsActivity map = follow(MapsActivity.class);
        assertEquals(4, markers(map).size());
        // Row index 1 opens PropertyDetailScreen with caller 4, which marks a start from the
        // near-by map.
        markerRow(map, 1).performClick();
        Intent opened = nextStarted(PropertyDetailScreen.class);
        assertEquals(4, opened.getIntExtra("caller", 0));
        PropertyDetailScreen detail = Robolectric.buildActivity(PropertyDetailScreen.class, opened).setup().get();
        String title = DataHolder.getInstance().getNearByProperties().get(1).getTitle();
        // The detail fetches the property by id, so the wait ends when its title matches the
        // second near-by property.
        waitUntil(() -> text(detail, R.id.detail_title).equals(title));

        // With caller 4, Back starts MapsActivity again with showNearBy set rather than the list
        // screen.
        detail.onBackPressed();
        assertTrue(nextStarted(MapsActivity.class).getBooleanExtra("showNearBy", false));
    }

    // The gallery opens full screen with one page for each of the property's images
    @Test
    public void galleryShowsEachImage() {
        PropertyDetailScreen detail = detail();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.detail_gallery_pager);
        // Tapping the first gallery page's image opens the full-screen gallery, which gets two
        // pages for the property's two images.
        pager.getChildAt(0).findViewById(R.id.image).performClick();
        FullScreenPagerActivity gallery = follow(FullScreenPagerActivity.class);
        ViewPager pages = (ViewPager) gallery.findViewById(R.id.full_screen_pager);
        assertEquals(2, pages.getAdapter().getCount());
        // Images load asynchronously through the image loader, so the test waits until the first
        // page has a drawable.
        waitUntil(() -> ((ImageView) pages.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);
    }

    // Hearted properties are listed; un-hearting two cards in a row, both on screen, empties
    // the list, which says so
    @Test
    @Config(qualifiers = "h1500dp")
    public void favouritesListAndUnheart() {
        // The h1500dp screen keeps both favourites cards laid out at once, so both held views stay
        // bound while the first is removed.
        PropertyListScreen list = list("Rent");
        // The Rent count is kept to check at the end that un-hearting in the favourites screen
        // leaves this list's cards as they were.
        int rent = shown(list);
        // Hearting the first and third Rent cards stores those two properties in PropertyDatabase,
        // which FavouritesActivity lists.
        card(list, 0).findViewById(R.id.is_fav).performClick();
        card(list, 2).findViewById(R.id.is_fav).performClick();
        FavouritesActivity favourites = Robolectric.buildActivity(FavouritesActivity.class).setup().get();
        RecyclerView cards = (RecyclerView) favourites.findViewById(R.id.favourites_recycler_view);
        assertEquals(2, cards.getAdapter().getItemCount());

        // Both views are taken before any removal; after the first un-heart, the second view's
        // holder sits at adapter position 0.
        View first = cardAt(cards, 0);
        View second = cardAt(cards, 1);
        first.findViewById(R.id.is_fav).performClick();
        // The address tap must select the property now first in the database, so the card acts on
        // its current position rather than the one it was bound at.
        second.findViewById(R.id.address_details).performClick(); // maps its own property after the first left
        assertEquals(PropertyDatabase.getInstance(app).getAllProperties().get(0).getId(), DataHolder.getInstance().getSelectedProperty().getId());
        second.findViewById(R.id.is_fav).performClick();
        // Un-hearting both empties the adapter and the database and shows the no-favourite
        // message.
        assertEquals(0, cards.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.no_favourite).getVisibility());
        assertTrue(PropertyDatabase.getInstance(app).getAllProperties().isEmpty());
        assertEquals(rent, shown(list)); // the list behind keeps its own cards
    }

    // A recycled card bound to a property without images drops the previous card's images
    @Test
    public void recycledCardWithoutImagesShowsNone() {
        RecyclerView cards = (RecyclerView) list("Sale").findViewById(R.id.properties_recycler_view);
        // The second Sale property's images are emptied in DataHolder's list after the cards
        // showed, so the next bind of position 1 sees none.
        DataHolder.getInstance().getPropertiesList().get(1).setImagesList(new String[0]);
        RecyclerView.Adapter adapter = cards.getAdapter();
        // One holder is created and bound first to position 0, which has images, then to position
        // 1, as RecyclerView does when it recycles a card.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(cards, 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // The reused holder's pager has no adapter and its count reads 0, instead of keeping
        // position 0's images.
        assertNull(((ViewPager) holder.itemView.findViewById(R.id.gallery_pager)).getAdapter());
        assertEquals("0", ((TextView) holder.itemView.findViewById(R.id.gallery_count)).getText().toString());
    }

    @Before
    public void grantLocation() {
        // Runs before every test here, after AppTestBase's reset, so MainScreen's location checks
        // find both permissions granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Returns a freshly built home screen, with a GPS fix simulated first when coordinates are
     * given.
     */
    private MainScreen homeAt(Double latitude, Double longitude) {
        if (latitude != null) {
            LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            Location here = new Location(LocationManager.GPS_PROVIDER);
            here.setLatitude(latitude);
            here.setLongitude(longitude);
            here.setTime(System.currentTimeMillis());
            // The provider is enabled before the fix is simulated, so the fix stands as that
            // provider's last known location.
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(locationManager).simulateLocation(here);
        }
        return Robolectric.buildActivity(MainScreen.class).setup().get();
    }

    /**
     * Builds a list screen for one property type and returns only once its fetched cards show.
     */
    private PropertyListScreen list(String type) {
        PropertyListScreen list = Robolectric.buildActivity(PropertyListScreen.class,
                new Intent(app, PropertyListScreen.class).putExtra("url", SEARCH + type)).setup().get();
        waitUntil(() -> shown(list) > 0);
        return list;
    }

    /**
     * Opens the list of Sale properties, taps its first card and returns the detail screen built
     * from the started intent.
     */
    private PropertyDetailScreen detail() {
        card(list("Sale"), 0).performClick();
        return follow(PropertyDetailScreen.class);
    }

    /**
     * Gives -1 until the list has set an adapter, so a wait for any count, even zero, can't pass
     * before the fetch is shown.
     */
    private static int shown(PropertyListScreen list) {
        RecyclerView.Adapter cards = ((RecyclerView) list.findViewById(R.id.properties_recycler_view)).getAdapter();
        return cards == null ? -1 : cards.getItemCount();
    }

    private static View card(PropertyListScreen list, int position) {
        return cardAt((RecyclerView) list.findViewById(R.id.properties_recycler_view), position);
    }

    /**
     * Scrolls the position into view and waits for its holder, as RecyclerView lays out the scroll
     * on a later pass; the view returned belongs to whichever holder is bound there then.
     */
    private static View cardAt(RecyclerView cards, int position) {
        cards.scrollToPosition(position);
        waitUntil(() -> cards.findViewHolderForAdapterPosition(position) != null);
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Joins the ids in order as text, for example [1, 4, 8, 5], so a whole result and its order
     * compare in one assertion.
     */
    private static String ids(List<PropertyModel> properties) {
        List<Integer> ids = new ArrayList<>();
        for (PropertyModel property : properties) {
            ids.add(property.getId());
        }
        return ids.toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The map fragment's view is a scroll whose first child holds the marker rows, each a
     * TextView; markers and markerRow both read through it.
     */
    private static ViewGroup markerList(MapsActivity map) {
        ViewGroup scroll = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        return (ViewGroup) scroll.getChildAt(0);
    }

    private static List<String> markers(MapsActivity map) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < markerList(map).getChildCount(); i++) {
            rows.add(((TextView) markerList(map).getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private static View markerRow(MapsActivity map, int index) {
        return markerList(map).getChildAt(index);
    }

    /**
     * Reads the body of a GET as UTF-8 text; any failure becomes an AssertionError, which fails
     * the test even from inside a waitUntil condition.
     */
    private static String get(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
