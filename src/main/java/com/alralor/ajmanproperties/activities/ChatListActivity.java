/*
 * Loads the chat groups for the current user from the backend and lists them in a RecyclerView,
 * showing a "no chat" placeholder when there are none. The recipient id is the stored guest id
 * unless DataHolder has a current agent, in which case the agent id is used. A successful response
 * is parsed into ChatMessage objects, published to DataHolder and wrapped in a
 * ChatCustomListAdapter. Between onResume and onPause the activity is registered as a DataHolder
 * observer and a chat group sync alarm is running. onNotify re-reads the list from DataHolder on
 * the UI thread and refreshes or creates the adapter.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.adapters.ChatCustomListAdapter;
import com.alralor.ajmanproperties.models.ChatMessage;
import com.alralor.ajmanproperties.observers.Observer;
import com.alralor.ajmanproperties.receivers.ChatGroupBroadcastReceiver;
import com.alralor.ajmanproperties.utils.AlarmHandler;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.ProgressDialogue;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatListActivity extends BaseAcitivity implements
		Response.ErrorListener, Response.Listener<JSONObject>, Observer {

	private ProgressDialogue dialog;
	private RecyclerView mChatRecyclerView;
	private RecyclerView.Adapter mChatCustomListAdapter;
	private RecyclerView.LayoutManager mLayoutManager;
	/**
	 * Replaced by each non-empty response and by each notification, which reads the list held in
	 * DataHolder.
	 */
	private List<ChatMessage> mChats;
	SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.activity_chat_list, mFrameLayout);

		VolleyRequestManager.intializeManager(getApplicationContext());
		SplashScreen.initImageLoader(getApplicationContext());

		TextView title = (TextView) getSupportActionBar().getCustomView()
				.findViewById(R.id.title_text);
		title.setText("Chat");

		dialog = new ProgressDialogue(this);

		// Private preferences file from which the stored guest id is read.
		pref = getSharedPreferences("gabSharedData", MODE_PRIVATE);

		mChatRecyclerView = (RecyclerView) findViewById(R.id.chat_recycler_view);

		mChatRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		// The wrapper manager is the one actually attached, so its exception handling applies to
		// every layout pass of this list.
		mChatRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(
				this, LinearLayoutManager.VERTICAL, false));

		// Falls back to "-1" when no guest id has been saved; a current agent overrides this value
		// below.
		String recipientId = pref.getString("guestId", "-1");

		if (DataHolder.getInstance().getCurrentAgent() != null) {
			recipientId = "" + DataHolder.getInstance().getCurrentAgent().getAgentId();
		}

		String url = "https://backend.example/ajman_properties/api/GetChatGroups?recipient_id="
				+ recipientId;

		// The progress dialog is shown before the request, and each response and error path
		// dismisses it.
		showProgress();
		VolleyRequestManager.perfomJSONObjectRequest(
				com.android.volley.Request.Method.GET, url, "", this, this);
	}

	private void showProgress() {
		// The guard stops a second dialog from being stacked; the field is then replaced by the
		// instance that show returns, so stopProgress dismisses the visible one.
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
		error.printStackTrace();
		Toast.makeText(this,
				"Some unexpected error has occurred. Please try again later",
				Toast.LENGTH_SHORT).show();
		stopProgress();
	}

	@Override
	public void onResponse(JSONObject response) {
		try {
			// A response without a "data" key counts as no chats: only a toast is shown and the
			// list views are left as they were.
			if (!response.has("data")) {
				Toast.makeText(this,
						"No Chat found. Please try again later",
						Toast.LENGTH_SHORT).show();
				stopProgress();
			} else {
				JSONArray dataArray = response.getJSONArray("data");

				if (dataArray.length() > 0) {
					mChats = new ArrayList<ChatMessage>();

					for (int i = 0; i < dataArray.length(); i++) {
						// Each element must be a JSON object with every key read below; a missing
						// key throws JSONException, which abandons the whole list and falls to the
						// catch block.
						JSONObject data = (JSONObject) dataArray.get(i);
						ChatMessage message = new ChatMessage();
						message.setSenderId(data.getString("sender_id"));
						message.setRecipientId(data.getString("recipient_id"));
						message.setPropertyId(data.getString("property_id"));
						message.setMessage(data.getString("message"));
						message.setCreatedTime(data
								.getString("datetime_created"));
						message.setSenderName(data.getString("sender_name"));
						message.setRecipientName(data
								.getString("recipient_name"));
						message.setPropertyName(data
								.getString("property_name"));
						// The profile image path from the response is relative, so it is prefixed
						// with the backend base path to form a full URL.
						message.setUserPic("https://backend.example/ajman_properties/"
								+ data.getString("reciver_profile_image"));
						mChats.add(message);
					}

					if (mChats != null && mChats.size() > 0) {
						mChatRecyclerView.setVisibility(View.VISIBLE);
						findViewById(R.id.no_chat).setVisibility(View.GONE);
						
						// Publishing the list lets onNotify and other observers work from the same
						// data.
						DataHolder.getInstance().setChatList(mChats);
						
						mChatCustomListAdapter = new ChatCustomListAdapter(
								ChatListActivity.this, mChats);
						mChatRecyclerView.setAdapter(mChatCustomListAdapter);
					} else {
						findViewById(R.id.no_chat).setVisibility(View.VISIBLE);
						mChatRecyclerView.setVisibility(View.GONE);
					}
				} else {
					findViewById(R.id.no_chat).setVisibility(View.VISIBLE);
					mChatRecyclerView.setVisibility(View.GONE);

					Toast.makeText(this,
							"No Chat found. Please try again later",
							Toast.LENGTH_SHORT).show();
					stopProgress();
				}

				stopProgress();
			}

			
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(this,
					"Some unexpected error has occurred. Please try again later",
					Toast.LENGTH_SHORT).show();
			stopProgress();
		}
	}

	@Override
	public void onBackPressed() {
		// Back opens MainScreen instead of the default back behaviour.
		Intent intent = new Intent(ChatListActivity.this, MainScreen.class);
		startActivity(intent);
	}

	@Override
	public void onNotify() {
		// Posted with runOnUiThread so the view and adapter changes happen on the UI thread
		// whichever thread sends the notification.
		Runnable updater = new Runnable() {
			public void run() {
				try {
					mChats = DataHolder.getInstance().getChatList();
					if (mChats != null && mChats.size() > 0) {
						mChatRecyclerView.setVisibility(View.VISIBLE);
						findViewById(R.id.no_chat).setVisibility(View.GONE);
					} else {
						findViewById(R.id.no_chat).setVisibility(View.VISIBLE);
						mChatRecyclerView.setVisibility(View.GONE);
					}

					if (mChatRecyclerView != null)
						mChatRecyclerView.invalidateItemDecorations();
					
					// An adapter from an earlier response is given the new data; otherwise one is
					// created here.
					if(mChatCustomListAdapter != null){
						((ChatCustomListAdapter)mChatCustomListAdapter).updateDataSet(DataHolder.getInstance().getChatList());
					} else {
						// The list was empty when the screen opened
						mChatCustomListAdapter = new ChatCustomListAdapter(ChatListActivity.this, mChats);
						mChatRecyclerView.setAdapter(mChatCustomListAdapter);
					}
					
				} catch (Exception e) {
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					e.printStackTrace(pw);
				}
			}
		};

		runOnUiThread(updater);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration lasts only while the screen is resumed; onPause removes it.
		DataHolder.getInstance().addObserver(this);

		// Started on each resume and cancelled in onPause.
		AlarmHandler.startChatGroupSyncAlarm(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DataHolder.getInstance().removeObserver(this);

		Intent myIntent = new Intent(this, ChatGroupBroadcastReceiver.class);

		// The intent names ChatGroupBroadcastReceiver and is handed to AlarmHandler together with
		// this context.
		AlarmHandler.cancelChatGroupSyncIfExists(this, myIntent);
	}

	// Swallows RecyclerView's inconsistency exception when the data set changes during layout
	private class WrapContentLinearLayoutManager extends LinearLayoutManager {

		public WrapContentLinearLayoutManager(Context context,
				int orientation, boolean reverseLayout) {
			super(context, orientation, reverseLayout);
		}

		@Override
		public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
			// On an IndexOutOfBoundsException the layout pass is abandoned and logged under the
			// tag "probe" instead of crashing the activity.
			try {
				super.onLayoutChildren(recycler, state);
			} catch (IndexOutOfBoundsException e) {
				Log.e("probe", "meet a IOOBE in RecyclerView");
			}
		}
	}
}
