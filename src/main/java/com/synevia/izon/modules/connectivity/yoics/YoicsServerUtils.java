/*
 * Turns a device MAC address into the 23-character, eight-group form that the proxy requests send.
 */
package com.synevia.izon.modules.connectivity.yoics;

public class YoicsServerUtils {
    public static String longMACAddressFromMACAddress(String MACAddress) {
        String longMACAddress = null;

        if (MACAddress == null) {
            return longMACAddress;
        }
        if (MACAddress.length() == 23) {
            longMACAddress = MACAddress;
        } else if (MACAddress.length() == 12) {
            // A 12-character address gets a 00:00: prefix and a colon every two characters, so
            // A1B2C3D4E5F6 becomes 00:00:A1:B2:C3:D4:E5:F6; any length other than 12 or 23 returns
            // null.
            longMACAddress = "00:00:" + MACAddress.substring(0,2) + ":" + MACAddress.substring(2,4) + ":"
                + MACAddress.substring(4,6) + ":" + MACAddress.substring(6,8) + ":" + MACAddress.substring(8,10)
                + ":" + MACAddress.substring(10);
        }

        return longMACAddress;
    }
}
