/*
 * Drives the launch path and the home screen through Robolectric. SplashScreen is set up, and the
 * main looper's clock is advanced by hand so the splash delay runs out. The next started intent
 * then shows where the app went. The home test clicks the buy and rent buttons and reads the
 * search URL that each one passes on.
 */
package com.alralor.ajmanproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alralor.ajmanproperties.activities.ChatScreen;
import com.alralor.ajmanproperties.activities.MainScreen;
import com.alralor.ajmanproperties.activities.PropertyListScreen;
import com.alralor.ajmanproperties.activities.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** The launch and the home screen. */
public class LaunchAndHomeTest extends AppTestBase {

    @Test
    public void launchWaitsOutTheSplashThenOpensHome() {
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Advancing the paused main looper by 2900 ms runs only the tasks due by then. Peeking
        // leaves the started-activity queue as it is, so null here means nothing has started yet.
        // The extra 200 ms then bounds the splash delay between 2900 and 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        nextStarted(MainScreen.class);
    }

    @Test
    public void launchFromAChatNotificationOpensTheChat() {
        // The extras use the notification's snake_case keys, while the chat intent must carry them
        // under camelCase keys. Caller is read with default 0, so a missing extra fails the check
        // against 6.
        Intent launch = new Intent(app, SplashScreen.class)
                .putExtra("property_id", "1").putExtra("sender_id", "guest-1").putExtra("recipient_id", "1");
        Robolectric.buildActivity(SplashScreen.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent chat = nextStarted(ChatScreen.class);
        assertEquals(6, chat.getIntExtra("caller", 0));
        assertEquals("1", chat.getStringExtra("propertyId"));
        assertEquals("guest-1", chat.getStringExtra("senderId"));
        assertEquals("1", chat.getStringExtra("recipientId"));
    }

    @Test
    public void homeCountsTheListedPropertiesAndBuyAndRentSearchTheirType() {
        final MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        final TextView count = (TextView) main.findViewById(R.id.properties_count);
        // The lambda reads the view afresh on each check, so the count text may be set after setup
        // returns.
        waitUntil(() -> count.getText().toString().equals("9 Properties Listed"));

        main.findViewById(R.id.buy_btn).performClick();
        String buy = nextStarted(PropertyListScreen.class).getStringExtra("url");
        // Passing the URL as the assertion message puts the actual value into a failure report.
        // The empty keyword= means a search of that type with no keyword.
        assertTrue(buy, buy.contains("/api/searchProperties?keyword=&type=Sale"));

        main.findViewById(R.id.rent_btn).performClick();
        String rent = nextStarted(PropertyListScreen.class).getStringExtra("url");
        assertTrue(rent, rent.contains("/api/searchProperties?keyword=&type=Rent"));
    }
}
