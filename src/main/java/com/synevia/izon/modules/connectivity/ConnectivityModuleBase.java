/*
 * Abstract base for connectivity modules: it holds the credentials and connection status that
 * subclasses fill in, exposes the URL and reachability, and declares the connection lifecycle each
 * subclass implements, from initializing through starting, stopping and deinitializing connections
 * and registering or removing devices.
 */
package com.synevia.izon.modules.connectivity;

import com.synevia.izon.modules.GenericCompletionBlockHandler;

public abstract class ConnectivityModuleBase {

    // Data
    protected String mUsername;
    protected String mPassword;

    // Status attributes
    protected boolean mConnecting;
    /**
     * Starts true, so a module reports reachable before any connection attempt.
     */
    protected boolean mReachable = true;
    protected String mURL;

    // Getters
    public String getURL () {
        // Null until a subclass sets it.
        return mURL;
    }
    public boolean isReachable() {
        return mReachable;
    }

    // Methods
    public abstract void initializeConnection(String username, String password, GenericCompletionBlockHandler completion);
    public abstract boolean isInitialized();
    public abstract void startConnection(String username, String password, String deviceAddress, GenericCompletionBlockHandler completion);
    public abstract void registerDevice(String username, String password, String macAddress, GenericCompletionBlockHandler completion);
    public abstract void removeDevice(String username, String password, String macAddress, GenericCompletionBlockHandler completion);
    public abstract void stopConnection();
    public abstract void reconnect();
    public abstract void deinitializeConnection();
}
