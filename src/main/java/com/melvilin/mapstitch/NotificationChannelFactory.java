/*
 * Wraps creation of a notification channel from an id, display name and importance.
 */
package com.melvilin.mapstitch;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
  public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
    return new NotificationChannel(id, name, importance);
  }
}
