/*
 * Exercises the chat list, a single chat and push messages as a signed-in agent or as a guest in
 * Robolectric. The other party's messages are posted straight to the backend through send, then
 * reach the screens by one of three routes: a 5 s repeating alarm that fireAlarm sends to its
 * receiver, a push handed to MyFirebaseMessagingService through push, or the screen's own fetch.
 * Who the app is comes from the gabSharedData preferences: signIn stores an agent as JSON and a
 * guest id is stored directly. Paused screens are checked to leave no alarm scheduled.
 */
package com.alralor.ajmanproperties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alralor.ajmanproperties.activities.ChatListActivity;
import com.alralor.ajmanproperties.activities.ChatScreen;
import com.alralor.ajmanproperties.activities.MainScreen;
import com.alralor.ajmanproperties.activities.PropertyDetailScreen;
import com.alralor.ajmanproperties.models.AgentModel;
import com.alralor.ajmanproperties.models.ChatMessage;
import com.alralor.ajmanproperties.receivers.ChatGroupBroadcastReceiver;
import com.alralor.ajmanproperties.receivers.ChatHistoryBroadcastReceiver;
import com.alralor.ajmanproperties.services.MyFirebaseMessagingService;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** The chat list, a chat and push messages, against the backend stand-in. */
public class ChatTest extends AppTestBase {

    /**
     * Base of the backend API; send posts to its sendMessage path, and the history URL the app
     * builds is compared against it.
     */
    private static final String API = "https://backend.example/ajman_properties/api/";

    // The agent's chats keep their rows when a push arrives after a chat was left; the 5 s
    // alarm refreshes them through its receiver; a tap opens the chat
    @Test
    public void chatListRefreshesOnAlarmAndOpensChat() throws Exception {
        // As agent 1 the list shows that agent's chats, two at the start.
        signIn(1);
        ActivityController<ChatListActivity> controller = Robolectric.buildActivity(ChatListActivity.class).setup();
        RecyclerView chats = (RecyclerView) controller.get().findViewById(R.id.chat_recycler_view);
        waitUntil(() -> chats.getAdapter() != null && chats.getAdapter().getItemCount() == 2);

        // The list and a chat are both paused, so the push below arrives with no chat in front;
        // the list is resumed before it.
        controller.pause();
        openChat("guest-1", "1").pause();
        controller.resume();
        send("guest-1", "1", 1, "Is the balcony sea-facing?");
        Map<String, String> data = new HashMap<>();
        data.put("property_id", "1");
        data.put("sender_id", "guest-1");
        data.put("recipient_id", "1");
        // The push makes the app fetch that chat's history into DataHolder; the wait ends when the
        // newest fetched message is the one just sent.
        push(data);
        waitUntil(() -> {
            List<ChatMessage> history = DataHolder.getInstance().getChatHistory(); // as the push fetched it
            return history != null && history.get(history.size() - 1).getMessage().equals("Is the balcony sea-facing?");
        });
        // The push leaves the list's rows as they were, still the two chats.
        assertEquals(2, chats.getAdapter().getItemCount());

        // A message from a new sender on property 3 makes a third chat, which shows only after the
        // list's alarm reaches ChatGroupBroadcastReceiver; it becomes the first row.
        send("2", "1", 3, "Could you show my studio on Friday?");
        fireAlarm(ChatGroupBroadcastReceiver.class);
        waitUntil(() -> chats.getAdapter().getItemCount() == 3);
        View newest = row(chats, 0);
        assertEquals("Could you show my studio on Friday?", ((TextView) newest.findViewById(R.id.inquiry_message)).getText().toString());

        newest.performClick();
        Intent chat = nextStarted(ChatScreen.class);
        // Caller 6 marks a chat opened from the chat list, carrying the property and sender of the
        // tapped row.
        assertEquals(6, chat.getIntExtra("caller", 0));
        assertEquals("3", chat.getStringExtra("propertyId"));
        assertEquals("2", chat.getStringExtra("senderId"));
        // Pausing the list cancels its repeating alarm, leaving none scheduled.
        controller.pause();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    // With no chat at all the list says so (it showed a view of the inquiries screen and
    // failed); a first chat arriving shows on the next refresh
    @Test
    public void emptyChatListSaysNoChatUntilOneArrives() throws Exception {
        // No agent is signed in and the backend holds no chat for this user, so the list shows its
        // empty message and hides the recycler.
        ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        waitUntil(() -> "No Chat found. Please try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_chat).getVisibility());
        RecyclerView chats = (RecyclerView) list.findViewById(R.id.chat_recycler_view);
        assertEquals(View.GONE, chats.getVisibility());

        // The message sent now is the first chat the backend returns, shown on the alarm's next
        // refresh with the empty message hidden again.
        send("1", "-1", 1, "Welcome! Ask me anything about this apartment.");
        fireAlarm(ChatGroupBroadcastReceiver.class);
        waitUntil(() -> chats.getAdapter() != null && chats.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, list.findViewById(R.id.no_chat).getVisibility());
        assertEquals("Omar Haddad", ((TextView) row(chats, 0).findViewById(R.id.sender_name)).getText().toString());
    }

    // From a property's detail the guest sees the history, own messages on the right; an empty
    // message is refused and a typed one is sent and shown
    @Test
    public void chatShowsHistoryRefusesEmptyAndSends() {
        // Stores a guest id the way the app keeps one, so the chat is between that guest and the
        // agent.
        app.getSharedPreferences("gabSharedData", Context.MODE_PRIVATE).edit().putString("guestId", "guest-1").commit();
        PropertyDetailScreen detail = Robolectric.buildActivity(PropertyDetailScreen.class,
                new Intent(app, PropertyDetailScreen.class).putExtra("propertyId", "1")).setup().get();
        // The detail fetches property 1 and stores it as selected, which the chat button needs.
        waitUntil(() -> DataHolder.getInstance().getSelectedProperty() != null);
        detail.findViewById(R.id.detail_chat_btn).performClick();
        ChatScreen chat = follow(ChatScreen.class);
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.chat_history_recycler_view);
        waitUntil(() -> messages.getAdapter().getItemCount() == 3);
        // The app builds the history URL with the guest as sender, the agent as recipient and the
        // property, and keeps it in DataHolder.
        assertEquals(API + "GetChatHistory?sender_id=guest-1&recipient_id=1&property_id=1", DataHolder.getInstance().getChatHistoryURL());
        // The guest's own messages, the first and third, sit on the right.
        assertEquals("[right, left, right]", sides(messages));
        assertEquals("Sea View Apartment on Ajman Corniche", ((TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.title_text)).getText().toString());

        TextView input = (TextView) chat.findViewById(R.id.chat_message_text);
        // Text of spaces only counts as empty, so the send is refused with a toast.
        input.setText("   ");
        chat.findViewById(R.id.chat_send_btn).performClick();
        assertEquals("Please type a message to send", ShadowToast.getTextOfLatestToast());
        input.setText("Is parking included?");
        // A successful send appends the message as the fourth row, on the right, and clears the
        // input.
        chat.findViewById(R.id.chat_send_btn).performClick();
        waitUntil(() -> messages.getAdapter().getItemCount() == 4);
        assertEquals("Is parking included?", text(row(messages, 3)));
        assertEquals("[right, left, right, right]", sides(messages));
        assertEquals("", input.getText().toString());
    }

    // The agent's open chat is refreshed by its 5 s alarm through ChatHistoryBroadcastReceiver
    // and stops refreshing when paused
    @Test
    public void chatRefreshesThroughReceiver() throws Exception {
        signIn(1);
        // As agent 1 in guest-1's chat the sides flip: the same three messages read left, right,
        // left.
        ActivityController<ChatScreen> controller = openChat("1", "guest-1");
        RecyclerView messages = (RecyclerView) controller.get().findViewById(R.id.chat_history_recycler_view);
        waitUntil(() -> messages.getAdapter().getItemCount() == 3);
        assertEquals("[left, right, left]", sides(messages));

        send("guest-1", "1", 1, "Is the price negotiable?");
        // The chat's alarm brings the guest's new message, shown on the left.
        fireAlarm(ChatHistoryBroadcastReceiver.class);
        waitUntil(() -> messages.getAdapter().getItemCount() == 4);
        assertEquals("Is the price negotiable?", text(row(messages, 3)));
        assertEquals("[left, right, left, left]", sides(messages));

        // Pausing the chat cancels its alarm as well.
        controller.pause();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    // A chat push refreshes the open chat and posts a notification that opens that chat
    @Test
    public void pushRefreshesChatAndNotificationOpensIt() throws Exception {
        signIn(1);
        // The chat stays resumed, so a push for its own chat refreshes it.
        RecyclerView messages = (RecyclerView) openChat("guest-1", "1").get().findViewById(R.id.chat_history_recycler_view);
        waitUntil(() -> messages.getAdapter().getItemCount() == 3);

        send("guest-1", "1", 1, "Can I bring my family?");
        Map<String, String> data = new HashMap<>();
        data.put("property_id", "1");
        data.put("sender_id", "guest-1");
        data.put("recipient_id", "1");
        data.put("property_name", "Sea View Apartment on Ajman Corniche");
        push(data);
        waitUntil(() -> messages.getAdapter().getItemCount() == 4);
        // another chat's message before the notification is tapped: the tap opens that chat
        data.put("sender_id", "3");
        data.put("property_id", "2");
        data.put("property_name", "Family Villa in Al Rawda");
        // A push for another chat still sets off a refresh; the listener on Volley's queue notes
        // any finished request, so the wait ends once it has run.
        AtomicBoolean refreshed = new AtomicBoolean();
        VolleyRequestManager.queue.addRequestFinishedListener(request -> refreshed.set(true));
        push(data);
        waitUntil(refreshed::get); // the open chat's refresh is done

        // notificationTarget requires exactly one posted notification, so the second push replaced
        // the first; its tap opens the chat of the latest push, sender 3 on property 2.
        notificationTarget().send();
        Intent opened = nextStarted(ChatScreen.class);
        assertEquals("3", opened.getStringExtra("senderId"));
        assertEquals("1", opened.getStringExtra("recipientId"));
        assertEquals("2", opened.getStringExtra("propertyId"));
        // The chat's title is the property_name carried by the second push.
        ChatScreen chat = Robolectric.buildActivity(ChatScreen.class, opened).setup().get();
        assertEquals("Family Villa in Al Rawda", ((TextView) chat.getSupportActionBar().getCustomView().findViewById(R.id.title_text)).getText().toString());
    }

    // A push without the chat ids opens the home screen; with notifications off nothing is posted
    @Test
    public void pushWithoutIdsOpensHomeAndSwitchOffPostsNothing() throws Exception {
        // Without property, sender and recipient ids the notification's intent opens MainScreen
        // instead of a chat.
        push(new HashMap<String, String>());
        notificationTarget().send();
        nextStarted(MainScreen.class);

        // The first notification is cleared so the check below sees only what the second push
        // posts; with notification_switch off, it posts nothing.
        notifications().cancelAll();
        app.getSharedPreferences("gabSharedData", Context.MODE_PRIVATE).edit().putBoolean("notification_switch", false).commit();
        push(new HashMap<String, String>());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    /** The agent as the app keeps it after signing in. */
    private void signIn(int agentId) throws Exception {
        // Only the agent id is set; the JSON is stored under agentJSON, where the app reads the
        // signed-in agent.
        AgentModel agent = new AgentModel();
        agent.setAgentId(agentId);
        app.getSharedPreferences("gabSharedData", Context.MODE_PRIVATE).edit().putString("agentJSON", new ObjectMapper().writeValueAsString(agent)).commit();
    }

    /**
     * Opens a chat as if from the chat list, caller 6, on property 1 between the two ids.
     */
    private ActivityController<ChatScreen> openChat(String senderId, String recipientId) {
        return Robolectric.buildActivity(ChatScreen.class, new Intent(app, ChatScreen.class).putExtra("caller", 6)
                .putExtra("propertyId", "1").putExtra("senderId", senderId).putExtra("recipientId", recipientId)).setup();
    }

    /** The other party writes, through the backend as its own app would. */
    private static void send(String from, String to, int property, String message) throws Exception {
        // The JSON body is built with String.format and the text isn't escaped, so a message must
        // contain no quote or backslash.
        HttpURLConnection post = (HttpURLConnection) new URL(API + "sendMessage").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(String.format("{\"sender_id\":\"%s\",\"recipient_id\":\"%s\",\"property_id\":%d,\"message\":\"%s\"}",
                    from, to, property, message).getBytes(StandardCharsets.UTF_8));
        }
        // A 200 answer means the backend stored the message before the app is made to refresh.
        assertEquals(200, post.getResponseCode());
    }

    private void push(Map<String, String> data) {
        // A new service instance is set up for each push and handed a message on the chat topic
        // with the data map, a title and a body.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("/topics/chat", data, "New message", "You have a new message"));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private PendingIntent notificationTarget() {
        // Fails unless exactly one notification is posted, then returns the PendingIntent its tap
        // would send.
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0).contentIntent;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the one scheduled alarm, which must repeat every 5 s and target the given receiver. */
    private void fireAlarm(Class<?> receiver) throws Exception {
        // peek leaves the alarm scheduled, so it keeps repeating; the saved intent's component
        // names the receiver it targets.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(5000, alarm.getIntervalMs());
        assertEquals(receiver.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarm.operation.send();
    }

    private static View row(RecyclerView list, int position) {
        // Unlike cardAt in the browse tests this doesn't scroll, so the position must already be
        // laid out on screen.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.chat_message)).getText().toString();
    }

    /** Where each message sits: the other party's on the left, one's own on the right. */
    private static String sides(RecyclerView messages) {
        StringBuilder sides = new StringBuilder();
        for (int i = 0; i < messages.getAdapter().getItemCount(); i++) {
            // View type 0 reads as left, any other as right; the first entry opens the bracket, so
            // types 1, 0, 1 give [right, left, right].
            sides.append(i == 0 ? "[" : ", ").append(messages.getAdapter().getItemViewType(i) == 0 ? "left" : "right");
        }
        return sides.append("]").toString();
    }
}
