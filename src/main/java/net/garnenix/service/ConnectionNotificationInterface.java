/*
 * Callbacks ConnectionManager uses to report a device connecting or disconnecting.
 */
package net.garnenix.service;

public interface ConnectionNotificationInterface {
    void Disconnected(String deviceAddress, ConnectionManager.DISCONNECT_REASONS reason);

    void Connected(String deviceAddress, String serverURL, int lifetime);
}
