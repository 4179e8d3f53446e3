/*
 * Checks the property list's filter against six fixed properties. Each case writes the chosen keys
 * into the DataHolder singleton's selected filter, runs the adapter's filter with an empty
 * constraint, waits for its callback and reads back the ids of the rows left. One case goes
 * through FilterActivity's clear button and then filters with no new keys, so the result shows
 * what clear left in the selected filter.
 */
package com.alralor.ajmanproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alralor.ajmanproperties.activities.FilterActivity;
import com.alralor.ajmanproperties.adapters.PropertiesCustomListAdapter;
import com.alralor.ajmanproperties.models.PropertyModel;
import com.alralor.ajmanproperties.utils.DataHolder;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The rules of the property list's filter: which properties each selected key keeps. */
public class ListFilterTest extends AppTestBase {

    /**
     * Six properties with ids 1 to 6; every expected id list below follows this order. Properties
     * 3 and 6 are sales with an empty payment duration, and prices keep their comma grouping, as
     * in 2,750,000.
     */
    private static final List<PropertyModel> PROPERTIES = Arrays.asList(
            property(1, "Rent", "Month", "Apartment", "1", "1", "450", "3,500"),
            property(2, "Rent", "Year", "Villa", "4", "5", "3500", "85,000"),
            property(3, "Sale", "", "Apartment", "2", "2", "1200", "650,000"),
            property(4, "Rent", "Year", "Office", "1", "1", "900", "48,000"),
            property(5, "Sale", "Year", "Villa", "5", "5", "5000", "2,750,000"),
            property(6, "Sale", "", "Penthouse", "6", "7", "8000", "9,000,000"));

    @Test
    public void typeAndPaymentKeepTheChosenWord() {
        assertEquals("[2, 5]", kept("key_type", "Villa"));
        assertEquals("[2, 4, 5]", kept("key_payment", "Year"));
        assertEquals("[1]", kept("key_type", "Apartment", "key_payment", "Month"));
    }

    @Test
    public void bedsAndBathsKeepTheChosenBounds() {
        // Beds 2 to 4 keeps 2 (4 beds) and 3 (2 beds), so both ends count. 5+ reads as a lower
        // bound of 5 and keeps 5 and 6.
        assertEquals("[2, 3]", kept("key_minbeds", "2", "key_maxbeds", "4"));
        assertEquals("[2, 5, 6]", kept("key_minbaths", "5"));
        assertEquals("[5, 6]", kept("key_minbeds", "5+"));
        assertEquals("[5]", kept("key_minbeds", "5", "key_maxbeds", "5"));
        assertEquals("[1, 4]", kept("key_maxbaths", "1"));
        assertEquals("[2]", kept("key_minbeds", "4", "key_maxbeds", "2"));
    }

    @Test
    public void areaAndPriceRangesIncludeTheirEnds() {
        // 0-1000 keeps 1 (450 sqft) and 4 (900 sqft) but not 3 (1200). 900-900 matches 4 exactly.
        // Paired with price 0-50000 it drops 1, whose 3,500 price fits but whose area does not.
        assertEquals("[1, 4]", kept("key_arearange", "0-1000"));
        assertEquals("[2]", kept("key_pricerange", "50000-100000"));
        assertEquals("[4]", kept("key_pricerange", "0-50000", "key_arearange", "900-900"));
    }

    @Test
    public void salePropertyWithoutPaymentDurationPassesTypeAndBedsFilters() {
        // Property 3 has no payment duration yet still passes filters that do not name one.
        // Apartment keeps 1 and 3, and two beds or more keeps 2, 3, 5 and 6.
        assertEquals("[1, 3]", kept("key_type", "Apartment"));
        assertEquals("[2, 3, 5, 6]", kept("key_minbeds", "2"));
    }

    @Test
    public void clearEmptiesBothFiltersAndShowsAll() {
        HashMap<String, String> villas = new HashMap<>();
        villas.put("key_type", "Villa");
        DataHolder.getInstance().setSlectedFilter(villas);
        // Both filters hold Villa in two separate maps, so the emptied temp filter and the later
        // all-six result check each map on its own.
        DataHolder.getInstance().setTempFilter(new HashMap<>(villas));
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class).setup().get();
        // The label carries two spaces before the arrow, exactly as the screen sets it.
        assertEquals("Villa  >", ((TextView) filter.findViewById(R.id.selected_type)).getText().toString());

        filter.findViewById(R.id.clear_btn).performClick();
        assertEquals("All  >", ((TextView) filter.findViewById(R.id.selected_type)).getText().toString());
        assertTrue(DataHolder.getInstance().getTempFilter().isEmpty());
        // kept() with no keys leaves the selected filter as clear left it, so all six passing
        // means clear emptied that filter too.
        assertEquals("[1, 2, 3, 4, 5, 6]", kept());
    }

    @Test
    public void filterStartsFromTheUpdatedList() {
        PropertiesCustomListAdapter adapter = new PropertiesCustomListAdapter(null, PROPERTIES);
        // subList(0, 2) leaves ids 1 and 2. Villa then keeps only 2, not 5 from the constructor's
        // list, so filtering starts from the data set passed last.
        adapter.updateDataSet(PROPERTIES.subList(0, 2));
        assertEquals("[2]", kept(adapter, "key_type", "Villa"));
    }

    /** Sets the given keys as the selected filter (none: keeps the current one) and lists the ids that pass it. */
    private static String kept(String... keysAndValues) {
        return kept(new PropertiesCustomListAdapter(null, PROPERTIES), keysAndValues);
    }

    /**
     * Keys and values alternate, so an odd count throws at keysAndValues[i + 1]. The given pairs
     * replace the whole selected filter rather than adding to it.
     */
    private static String kept(PropertiesCustomListAdapter adapter, String... keysAndValues) {
        if (keysAndValues.length > 0) {
            HashMap<String, String> selected = new HashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                selected.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            DataHolder.getInstance().setSlectedFilter(selected);
        }
        AtomicBoolean done = new AtomicBoolean();
        // Filter.filter returns before the filtering is done, with results published later. The
        // listener sets the flag at that point, and waitUntil holds the reading of rows until
        // then.
        adapter.getFilter().filter("", count -> done.set(true));
        waitUntil(done::get);
        List<Integer> ids = new ArrayList<>();
        // Draining with deleteItem(0) empties the adapter, so each adapter serves one kept() call.
        while (adapter.getItemCount() > 0) {
            ids.add(adapter.deleteItem(0).getId()); // takes the shown rows off in order
        }
        return ids.toString();
    }

    private static PropertyModel property(int id, String type, String payment, String kind, String beds, String baths,
                                          String area, String price) {
        PropertyModel property = new PropertyModel();
        property.setId(id);
        property.setType(type);
        property.setPriceDuration(payment);
        property.setPropertyType(kind);
        property.setNoOfBeds(beds);
        property.setNoOfWashrooms(baths);
        // The area gets " sqft" appended, so the range filter sees text like "450 sqft" rather
        // than a bare number.
        property.setPropertyArea(area + " sqft");
        property.setPrice(price);
        return property;
    }
}
