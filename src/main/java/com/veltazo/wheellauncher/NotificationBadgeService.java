/*
 * Every connect, post or removal rebuilds the whole count from getActiveNotifications instead of
 * adjusting the old one, so one missed event is corrected by the next.
 */
package com.veltazo.wheellauncher;

import android.app.Notification;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltazo.wheellauncher.data.WheelData;

import java.util.HashMap;
import java.util.Map;

/**
 * The notification listener behind the wheel's badges: keeps each package's count of active
 * notifications in WheelData.badgeCounts and has a shown wheel draw its items again.
 */
public class NotificationBadgeService extends NotificationListenerService {

    @Override
    public void onListenerConnected() {
        count(getActiveNotifications());
    }

    @Override
    public void onListenerDisconnected() {
        // A null list leaves the map empty, so every badge is cleared while the listener is
        // disconnected.
        count(null);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        count(getActiveNotifications());
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        count(getActiveNotifications());
    }

    private void count(StatusBarNotification[] active) {
        Map<String, Integer> counts = new HashMap<>();
        // Example: two notifications from one package plus their group summary give that package a
        // count of 2, because the summary is skipped.
        for (int i = 0; active != null && i < active.length; i++) {
            // A group's summary repeats the notifications it groups.
            if ((active[i].getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0) continue;
            Integer count = counts.get(active[i].getPackageName());
            counts.put(active[i].getPackageName(), count == null ? 1 : count + 1);
        }
        // A new map replaces the old one instead of being edited in place, so code still holding
        // the old map keeps a complete count.
        WheelData.getInstance(this).badgeCounts = counts;
        // The local broadcast only announces that the counts changed; the wheel reads the new map
        // from WheelData.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action.update.appList"));
    }
}
