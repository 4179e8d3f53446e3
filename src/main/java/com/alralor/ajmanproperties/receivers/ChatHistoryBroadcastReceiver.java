/*
 * On each broadcast, fetches the latest chat messages from the URL held in DataHolder, with the
 * receiver acting as its own Volley listener. onResponse parses each element of "data" into a
 * ChatMessage and decides which side of the conversation it is drawn on. It then replaces
 * DataHolder's chat history and notifies observers. Errors are only printed.
 */
package com.alralor.ajmanproperties.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alralor.ajmanproperties.models.ChatMessage;
import com.alralor.ajmanproperties.utils.DataHolder;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives broadcast to fetch the latest chat messages.
 * It is used to update Chat History
 */
public class ChatHistoryBroadcastReceiver extends BroadcastReceiver implements Response.ErrorListener, Response.Listener<JSONObject>
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("ChatHistoryReceiver", "onReceive");
		try 
		{
			// Service to fetch latest Chats
			String urlChatHistory = DataHolder.getInstance().getChatHistoryURL();
			
			// Send Request to Server
			VolleyRequestManager.perfomJSONObjectRequest(Request.Method.GET, urlChatHistory, "", this, this);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

	}

	@Override
	public void onErrorResponse(VolleyError error) 
	{
		error.printStackTrace();
	}

	@Override
	public void onResponse(JSONObject response)
	{
		try
		{
			// store chat history in Data source
			if(response.has("data"))
			{
				List<ChatMessage> mChats = new ArrayList<ChatMessage>();
				
				if(response.has("data"))
				{
					
					JSONArray Jarray = response.getJSONArray("data");
						if(Jarray.length()>0)
						{
							for(int i=0; i<Jarray.length(); i++) 
							{
								JSONObject jsonObject=(JSONObject)Jarray.get(i);
								
								// Parse JSONObject into ChatMessage model
								ChatMessage messageTemp = new ChatMessage(); 
								// All keys except group_id are required; one missing key makes
								// getString throw and discards the whole response.
								messageTemp.setMessageId(jsonObject.getString("id"));
								// group_id is optional and becomes an empty string when absent.
								messageTemp.setMessageGroupId((jsonObject.has("group_id") ? jsonObject.getString("group_id") : ""));
								messageTemp.setSenderId(jsonObject.getString("sender_id"));
								messageTemp.setRecipientId(jsonObject.getString("recipient_id"));
								messageTemp.setPropertyId(jsonObject.getString("property_id"));
								messageTemp.setMessage(jsonObject.getString("message"));
								messageTemp.setCreatedTime(jsonObject.getString("datetime_created"));
								messageTemp.setSenderName(jsonObject.getString("sender_name"));
								messageTemp.setRecipientName(jsonObject.getString("recipient_name"));
								messageTemp.setPropertyName(jsonObject.getString("property_name"));
								
								// determine message to either left or right
								String senderName = messageTemp.getSenderName().toLowerCase();
								if(DataHolder.getInstance().getCurrentAgent() == null && senderName.contains("guest"))
								{
									messageTemp.setLeft(false);
								}
								else if(DataHolder.getInstance().getCurrentAgent() != null && messageTemp.getSenderId().equals(DataHolder.getInstance().getCurrentAgent().getAgentId() + ""))
								{
									messageTemp.setLeft(false);
								}
								else
								{
									messageTemp.setLeft(true);
								}
								
								// add to list
								mChats.add(messageTemp);
							}
						}
				}
				// Replaces the whole history instead of merging with it; an empty "data" array
				// clears the history before observers are notified.
				DataHolder.getInstance().setChatHistory(mChats);
				DataHolder.getInstance().notifyAllObservers();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
