/*
 * Shows and sends the messages of one property conversation. onCreate works out the user's own id
 * (the signed-in agent's, or else the stored guestId) and the other party's id from the intent,
 * stores the history URL in DataHolder and loads it, with this activity as the listener. A send
 * posts the message and, on success, reloads the history through that same listener. While the
 * screen is resumed it is a DataHolder observer and the sync alarm is set; onNotify redraws from
 * DataHolder's stored history, and onPause removes both.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.models.ChatMessage;
import com.alralor.ajmanproperties.observers.Observer;
import com.alralor.ajmanproperties.receivers.ChatHistoryBroadcastReceiver;
import com.alralor.ajmanproperties.utils.AlarmHandler;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.ProgressDialogue;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One conversation about a property, between the signed-in agent (or the guest) and the other of
 * the senderId and recipientId extras. The history is refreshed every 5 s through
 * ChatHistoryBroadcastReceiver and on a push message, both reading DataHolder's chat history URL.
 */
public class ChatScreen extends BaseAcitivity implements Response.ErrorListener,
        Response.Listener<JSONObject>, Observer {

    /**
     * Replaced by showProgress with the dialog ProgressDialogue.show returns; shared by the
     * initial load, the send and the reload after a send.
     */
    private ProgressDialogue dialog;
    private RecyclerView mMessagesRecyclerView;
    private ChatHistoryAdapter mChatHistoryAdapter;
    private EditText messageText;
    private Button sendBtn;
    private TextView title;
    /**
     * The user's own id: the signed-in agent's id when there is one, otherwise the guestId
     * preference, or '-1' if that was never saved.
     */
    private String userId;
    /**
     * Whichever of the two intent ids is not userId.
     */
    private String otherId;
    private String propertyId;
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_chat_screen, mFrameLayout);

        VolleyRequestManager.intializeManager(getApplicationContext());
        SplashScreen.initImageLoader(getApplicationContext());

        // A notification names the property; otherwise the history does once it is loaded
        String propertyName = getIntent().getStringExtra("propertyName");
        title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text);
        title.setText(propertyName != null && !propertyName.equals("") ? propertyName : "Chat");

        dialog = new ProgressDialogue(this);
        pref = getSharedPreferences("gabSharedData", MODE_PRIVATE);

        userId = pref.getString("guestId", "-1");
        if (DataHolder.getInstance().getCurrentAgent() != null) {
            userId = "" + DataHolder.getInstance().getCurrentAgent().getAgentId();
        }
        propertyId = getIntent().getStringExtra("propertyId");
        String senderId = getIntent().getStringExtra("senderId");
        // If the user sent the message, the other party is the recipient; otherwise it is the
        // sender. For example, userId '7' with senderId '7' and recipientId '12' gives '12', and
        // senderId '12' also gives '12'.
        otherId = userId.equals(senderId) ? getIntent().getStringExtra("recipientId") : senderId;

        mMessagesRecyclerView = (RecyclerView) findViewById(R.id.chat_history_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short history at the bottom of the list, next to the
        // input.
        layoutManager.setStackFromEnd(true);
        mMessagesRecyclerView.setLayoutManager(layoutManager);
        mChatHistoryAdapter = new ChatHistoryAdapter();
        mMessagesRecyclerView.setAdapter(mChatHistoryAdapter);

        messageText = (EditText) findViewById(R.id.chat_message_text);
        sendBtn = (Button) findViewById(R.id.chat_send_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        String url = "https://backend.example/ajman_properties/api/GetChatHistory?sender_id=" + userId
                + "&recipient_id=" + otherId + "&property_id=" + propertyId;
        // Stored so that the send callback and the periodic refresh reload this same conversation.
        DataHolder.getInstance().setChatHistoryURL(url);

        showProgress();
        // An empty string is passed as the body of the GET; the reply goes to onResponse below.
        VolleyRequestManager.perfomJSONObjectRequest(Request.Method.GET, url, "", this, this);
    }

    private void sendMessage() {
        String message = messageText.getText().toString().trim();
        // An empty or whitespace-only message is refused before any request is made.
        if (message.equals("")) {
            Toast.makeText(this, "Please type a message to send", Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject requestData = new JSONObject();
        try {
            requestData.put("sender_id", userId);
            requestData.put("recipient_id", otherId);
            requestData.put("property_id", propertyId);
            requestData.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog stays up across the send and the reload that follows it; the reload's
        // onResponse or onErrorResponse takes it down.
        showProgress();
        VolleyRequestManager.perfomJSONObjectRequest(Request.Method.POST,
                "https://backend.example/ajman_properties/api/sendMessage", requestData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("status")) {
                                // The input is cleared only once the server accepts the message,
                                // so a failed send keeps the typed text.
                                messageText.setText("");
                                // The history is reloaded, so the new message shows once in the
                                // server's order
                                VolleyRequestManager.perfomJSONObjectRequest(Request.Method.GET,
                                        DataHolder.getInstance().getChatHistoryURL(), "",
                                        ChatScreen.this, ChatScreen.this);
                            } else {
                                Toast.makeText(ChatScreen.this,
                                        "Some unexpected error has occurred. Please try again later",
                                        Toast.LENGTH_SHORT).show();
                                stopProgress();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ChatScreen.this,
                                    "Some unexpected error has occurred. Please try again later",
                                    Toast.LENGTH_SHORT).show();
                            stopProgress();
                        }
                    }
                }, this);
    }

    private void showMessages(List<ChatMessage> messages) {
        // The adapter copies the list, so later changes to the passed list do not alter the rows
        // on screen.
        mChatHistoryAdapter.updateDataSet(messages);
        // An empty history keeps the current title; otherwise the first message's property name
        // replaces it and the view jumps to the last message.
        if (messages.size() > 0) {
            title.setText(messages.get(0).getPropertyName());
            mMessagesRecyclerView.scrollToPosition(messages.size() - 1);
        }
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
            // A missing data array throws and ends in the generic toast; an empty array clears the
            // rows.
            JSONArray dataArray = response.getJSONArray("data");
            List<ChatMessage> messages = new ArrayList<ChatMessage>();
            for (int i = 0; i < dataArray.length(); i++) {
                messages.add(DataHolder.getInstance().parseMessage(dataArray.getJSONObject(i)));
            }
            // Stored in DataHolder as well, so onNotify redraws from the latest loaded history.
            DataHolder.getInstance().setChatHistory(messages);
            showMessages(messages);
            stopProgress();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Some unexpected error has occurred. Please try again later",
                    Toast.LENGTH_SHORT).show();
            stopProgress();
        }
    }

    @Override
    public void onNotify() {
        // The redraw is posted to the UI thread, since view changes must run there whichever
        // thread DataHolder notifies from.
        runOnUiThread(new Runnable() {
            public void run() {
                showMessages(DataHolder.getInstance().getChatHistory());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first, and the screen stays.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
            return;
        }
        // Opened from a notification or the splash screen, nothing lies below this screen
        if (isTaskRoot()) {
            startActivity(new Intent(ChatScreen.this, MainScreen.class));
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, matching the removal in onPause, so a paused screen is
        // not redrawn.
        DataHolder.getInstance().addObserver(this);

        // Starts the periodic history refresh; onPause cancels it, so it runs only while this
        // screen is in the foreground.
        AlarmHandler.startChatHistorySyncAlarm(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DataHolder.getInstance().removeObserver(this);

        // Names the receiver whose pending alarm is to be cancelled.
        Intent myIntent = new Intent(this, ChatHistoryBroadcastReceiver.class);

        AlarmHandler.cancelChatHistorySyncIfExists(this, myIntent);
    }

    // The other party's messages on the left, one's own on the right, as parseMessage decides
    private static class ChatHistoryAdapter extends RecyclerView.Adapter<ChatHistoryAdapter.ViewHolder> {
        /**
         * Replaced by updateDataSet, never edited in place.
         */
        private List<ChatMessage> mDataset = new ArrayList<ChatMessage>();

        public void updateDataSet(List<ChatMessage> chatMessageList) {
            mDataset = new ArrayList<ChatMessage>(chatMessageList);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 is a left-hand message and 1 a right-hand one; onCreateViewHolder picks
            // the card layout from it.
            return mDataset.get(position).isLeft() ? 0 : 1;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType == 0
                    ? R.layout.card_chat_message_left : R.layout.card_chat_message_right, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.message.setText(mDataset.get(position).getMessage());
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView message;

            ViewHolder(View view) {
                super(view);
                // Both card layouts need a view with id chat_message, since both view types are
                // bound through this holder.
                message = (TextView) view.findViewById(R.id.chat_message);
            }
        }
    }
}
