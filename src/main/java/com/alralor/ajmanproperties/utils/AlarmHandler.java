/*
 * Schedules and cancels two repeating wake-up alarms that start immediately and broadcast to the
 * chat group receiver and the chat history receiver every 5 seconds. Each start/cancel pair shares
 * a request code: 12345 for groups and 123456 for history. A cancel finds the alarm only when the
 * caller passes an intent for the same receiver, because PendingIntent matching uses the intent's
 * component and the request code, not its extras.
 */
package com.alralor.ajmanproperties.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alralor.ajmanproperties.receivers.ChatGroupBroadcastReceiver;
import com.alralor.ajmanproperties.receivers.ChatHistoryBroadcastReceiver;

public class AlarmHandler {
    public static void startChatGroupSyncAlarm(Context context) {
        Intent intent = new Intent(context, ChatGroupBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 12345, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 5 * 1000 gives a 5000 ms interval. Starting again with the same PendingIntent replaces
        // the existing alarm rather than adding a second one.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5 * 1000, pendingIntent);
    }

    public static void cancelChatGroupSyncIfExists(Context mContext, Intent intent) {
        try {
            // Here the caller's context is used, not the application context. That makes no
            // difference to matching, so new Intent(ctx, ChatGroupBroadcastReceiver.class) is
            // enough.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 12345, intent, 0);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
        } catch (Exception e) {
            // Failures are printed and swallowed, so the caller never learns whether an alarm was
            // cancelled.
            e.printStackTrace();
        }
    }

    public static void startChatHistorySyncAlarm(Context context) {
        Intent intent = new Intent(context, ChatHistoryBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 123456, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 5 * 1000, pendingIntent);
    }

    public static void cancelChatHistorySyncIfExists(Context mContext, Intent intent) {
        try {
            // 123456 must match startChatHistorySyncAlarm. With 12345, the group alarm would be
            // cancelled instead.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 123456, intent, 0);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
