/*
 * Handles incoming push messages. It acts only when a message has a notification payload and the
 * "notification_switch" preference is not stored as false. When the property, sender and recipient
 * ids in the data payload are all non-empty, it starts an asynchronous chat-history fetch that
 * replaces the history held in DataHolder and notifies the last-added observer. In every such case
 * it then posts a system notification: tapping it opens ChatScreen with those ids, or MainScreen
 * when any id is missing. The fetch uses whatever URL DataHolder holds when the message arrives,
 * and VolleyRequestManager's queue must already exist.
 */
package com.alralor.ajmanproperties.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.activities.ChatScreen;
import com.alralor.ajmanproperties.activities.MainScreen;
import com.alralor.ajmanproperties.models.ChatMessage;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        // A missing key reads as true, so notifications show until the switch is stored as false.
        SharedPreferences pref = getSharedPreferences("gabSharedData", MODE_PRIVATE);

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null && pref.getBoolean("notification_switch", true)) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());

            // Each value stays null when its key is absent, and both the fetch condition and
            // sendNotification treat null the same as an empty string.
            String propertyId = null;
            if (remoteMessage.getData().containsKey("property_id")) {
                propertyId = remoteMessage.getData().get("property_id");
            }
            String senderId = null;
            if (remoteMessage.getData().containsKey("sender_id")) {
                senderId = remoteMessage.getData().get("sender_id");
            }
            String recipientId = null;
            if (remoteMessage.getData().containsKey("recipient_id")) {
                recipientId = remoteMessage.getData().get("recipient_id");
            }
            String propertyName = null;
            if (remoteMessage.getData().containsKey("property_name")) {
                propertyName = remoteMessage.getData().get("property_name");
            }

            // Only a chat push, with all three ids non-empty, refreshes history; property_name is
            // not required. For example, sender_id "" means no request, and the notification opens
            // MainScreen.
            if (propertyId != null && !propertyId.equals("") && senderId != null && !senderId.equals("") && recipientId != null && !recipientId.equals("")) {
                Log.d("MyFirebaseMsgService", "Notification Alarm: :(");
                // The empty-string body picks the String overload. The request is queued and this
                // method continues at once, so the notification below is posted before any
                // response arrives.
                VolleyRequestManager.perfomJSONObjectRequest(
                        Request.Method.GET,
                        DataHolder.getInstance().getChatHistoryURL(),
                        "",
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // With no "data" key the held history is left as it was and no
                                    // observer is told. An empty array replaces the history with
                                    // an empty list.
                                    if (response.has("data")) {
                                        List<ChatMessage> mChats = new ArrayList<>();

                                        if (response.has("data")) {
                                            JSONArray dataArray = response.getJSONArray("data");
                                            if (dataArray.length() > 0) {
                                                for (int i = 0; i < dataArray.length(); i++) {
                                                    JSONObject data = (JSONObject) dataArray.get(i);

                                                    // parseMessage catches its own errors, so a
                                                    // malformed item still adds a partly filled message
                                                    // instead of aborting the loop.
                                                    mChats.add(DataHolder.getInstance().parseMessage(data));
                                                }
                                            }
                                        }
                                        DataHolder.getInstance().setChatHistory(mChats);
                                        // Only the last-added observer is called, so it is the one
                                        // screen that sees the new history.
                                        DataHolder.getInstance().notifyAllObservers();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                            }
                        }
                );
            }

            if (pref.getBoolean("notification_switch", true)) {
                sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), propertyId, senderId, recipientId, propertyName);
            }

        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */
    private void sendNotification(String title, String messageBody, String propertyId, String senderId, String recipientId, String propertyName) {
        // MainScreen is the default target; it is replaced only under the same three-id rule that
        // gates the history fetch.
        Intent intent = new Intent(this, MainScreen.class);

        if (propertyId != null && !propertyId.equals("") && senderId != null && !senderId.equals("") && recipientId != null && !recipientId.equals("")) {
            intent = new Intent(this, ChatScreen.class);
            intent.putExtra("caller", 1);
            intent.putExtra("propertyId", propertyId);
            intent.putExtra("senderId", senderId);
            intent.putExtra("recipientId", recipientId);
            intent.putExtra("propertyName", propertyName);
        }
        // If the target activity is already in the task, the activities above it are closed and
        // that instance receives the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once; FLAG_UPDATE_CURRENT gives a
        // pending one this message's ids.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // A null, empty or whitespace-only title, such as "  ", falls back to the app name.
        NotificationCompat.Builder notificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.nav_logo)
                .setContentTitle(title == null || title.trim().equals("") ? getString(R.string.app_name) : title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 is fixed, so each new message replaces the shown notification instead of stacking.
        // Request code 0 with FLAG_UPDATE_CURRENT likewise keeps one pending intent, which carries
        // the latest extras.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
