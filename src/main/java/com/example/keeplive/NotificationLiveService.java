/*
 * Listens for posted and removed status-bar notifications through the platform listener service,
 * acting on neither callback.
 */
package com.example.keeplive;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class NotificationLiveService extends NotificationListenerService {
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
