/*
 * Callback interface through which the unread notification count is delivered to listeners.
 */
package com.synevia.izon.modules.pushnotifications;

public interface PushNotificationCallback {
    public abstract void notificationReceived(int numUnread);
}
