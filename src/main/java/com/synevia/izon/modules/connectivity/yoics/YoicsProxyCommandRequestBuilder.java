package com.synevia.izon.modules.connectivity.yoics;

public class YoicsProxyCommandRequestBuilder {

    /**
     * Return the log in query
     */
    public String logIn(String username, String password) {
        // Arguments are inserted as given, so callers must pass values that are already
        // URL-encoded.
        return "key=YOUR_APP_KEY&usr=" + username + "&pwd=" + password + "&type=xml";
    }

    /**
     * Return the connect query
     */
    public String connect(String token, String deviceAddress) {
        // type=xml asks for an XML reply, which is the format YoicsProxyCommandResponseParser
        // reads.
        return "token=" + token + "&deviceaddress=" + deviceAddress + "&priority=true&action=connect&type=xml";
    }

    /**
     * Return the register device query
     *
     * @param token The session token
     * @param deviceAddress The address of the device to register
     * @param macAddress The MAC address used as the device alias
     * @return The register device query
     */
    public String registerDevice(String token, String deviceAddress, String macAddress) {
        return "token=" + token + "&deviceaddress=" + deviceAddress + "&alias=" + macAddress + "&action=register";
    }

    /**
     * Return the remove device query
     *
     * @param token The session token
     * @param deviceAddress The address of the device to remove
     * @param macAddress Not used
     * @return The remove device query
     */
    public String removeDevice(String token, String deviceAddress, String macAddress) {
        // The macAddress parameter does not appear in this query.
        return "token=" + token + "&deviceaddress=" + deviceAddress + "&&action=delete";
    }
}
