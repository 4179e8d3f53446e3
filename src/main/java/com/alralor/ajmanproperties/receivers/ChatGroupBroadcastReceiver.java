/*
 * On each broadcast, works out the current user's id and sends a GET request for that user's chat
 * groups. The receiver is its own Volley listener. onResponse turns each element of "data" into a
 * ChatMessage, replaces DataHolder's chat list and notifies all observers. Request errors are only
 * printed.
 */
package com.alralor.ajmanproperties.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * Receives broadcast to get new ChatGroups.
 * It is used to update Chat Groups
 */
public class ChatGroupBroadcastReceiver extends BroadcastReceiver implements Response.ErrorListener, Response.Listener<JSONObject> 
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("ChatGroupReceiver", "onReceive");
		try
		{	
			SharedPreferences prefs = context.getSharedPreferences("gabSharedData", Context.MODE_PRIVATE);
			
			// logged-in user id
			String userId = prefs.getString("guestId", "-1");
			if(DataHolder.getInstance().getCurrentAgent() != null )
				userId = DataHolder.getInstance().getCurrentAgent().getAgentId() + "" ;
			
			// service URL to get chat groups
			String url = "https://backend.example/ajman_properties/api/GetChatGroups?recipient_id=" + userId;
			
			// send request to server
			VolleyRequestManager.perfomJSONObjectRequest(Request.Method.GET, url, "", this, this);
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
			// store chat groups in Data source
			if(response.has("data"))
			{
				JSONArray Jarray = response.getJSONArray("data");
				List<ChatMessage> mChats = new ArrayList<ChatMessage>();
				// An empty array still stores an empty list and notifies observers, which clears
				// earlier groups.
				if(Jarray.length()>0)
				{
					for(int i=0; i<Jarray.length(); i++) 
					{
						// getString throws on any missing key, which drops the whole response into
						// the catch, so nothing is stored for it.
						JSONObject jsonObject=(JSONObject)Jarray.get(i);
						
						// Parse JSONObject into ChatMessage model
						ChatMessage messageTemp = new ChatMessage(); 
						messageTemp.setSenderId(jsonObject.getString("sender_id"));
						messageTemp.setRecipientId(jsonObject.getString("recipient_id"));
						messageTemp.setPropertyId(jsonObject.getString("property_id"));
						messageTemp.setMessage(jsonObject.getString("message"));
						messageTemp.setCreatedTime(jsonObject.getString("datetime_created"));
						messageTemp.setSenderName(jsonObject.getString("sender_name"));
						messageTemp.setRecipientName(jsonObject.getString("recipient_name"));
						messageTemp.setPropertyName(jsonObject.getString("property_name"));
						// The server returns a relative image path, which is prefixed with the
						// backend base URL.
						messageTemp.setUserPic("https://backend.example/ajman_properties/" + jsonObject.getString("reciver_profile_image"));
						
						// add to list
						mChats.add(messageTemp);
					}
				}
				DataHolder.getInstance().setChatList(mChats);
				DataHolder.getInstance().notifyAllObservers();
			}	
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
}
