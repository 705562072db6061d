package com.synevia.izon.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.synevia.izon.common.IzonApplication;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class SystemInfo {
	/**
	 * Keys are zone IDs with spaces where the tz ID has underscores, e.g. "America/New York".
	 * getSystemTimeZone only checks whether a key is present. Values are POSIX TZ strings. For
	 * example, "EST5EDT,M3.2.0,M11.1.0" means 5 hours behind UTC, with DST from the second Sunday
	 * of March to the first Sunday of November.
	 */
	public static final Map<String, String> sTimeZoneSubstitutionMap = new TreeMap<String, String>();
	/**
	 * Keys are raw UTC offsets in seconds, e.g. -18000 is -5 h. Values are keys of
	 * sTimeZoneSubstitutionMap, still with spaces. This table is searched first for zones that do
	 * not use daylight time.
	 */
	public static final Map<Integer, String> sTimeZoneIZONLookupMap;
	/**
	 * Same key and value form as sTimeZoneIZONLookupMap, for zones that observe DST. It is
	 * searched first when the device zone uses daylight time.
	 */
	public static final Map<Integer, String> sTimeZoneIZONLookupMapDST;
	
	static {
		sTimeZoneSubstitutionMap.put("Etc/GMT-12", "GMT-12");
		sTimeZoneSubstitutionMap.put("Pacific/Apia", "WST11");
		sTimeZoneSubstitutionMap.put("Pacific/Honolulu", "HST10");
		
		// DST version of US time zones
		sTimeZoneSubstitutionMap.put("America/Anchorage", "AKST9AKDT,M3.2.0,M11.1.0");
		sTimeZoneSubstitutionMap.put("America/Los Angeles", "PST8PDT,M3.2.0,M11.1.0");
		
		sTimeZoneSubstitutionMap.put("America/Phoenix", "MST7");
		
		// DST version of US time zones
		sTimeZoneSubstitutionMap.put("America/Denver", "MST7MDT,M3.2.0,M11.1.0");
		
		sTimeZoneSubstitutionMap.put("America/Tegucigalpa", "CST6");
		
		// DST version of North American time zones
		sTimeZoneSubstitutionMap.put("America/Winnipeg", "CST6CDT,M3.2.0,M11.1.0");
		sTimeZoneSubstitutionMap.put("America/Chicago", "CST6CDT,M3.2.0,M11.1.0");
		
		sTimeZoneSubstitutionMap.put("America/Mexico City", "CST6CDT,M4.1.0,M10.5.0");
		sTimeZoneSubstitutionMap.put("America/Costa Rica", "CST6");
		
		// DST version of US time zones
		sTimeZoneSubstitutionMap.put("America/New York", "EST5EDT,M3.2.0,M11.1.0");
		sTimeZoneSubstitutionMap.put("America/Indianapolis", "EST5EDT,M3.2.0,M11.1.0");
		
		sTimeZoneSubstitutionMap.put("America/Bogota", "COT5");
		sTimeZoneSubstitutionMap.put("America/Caracas", "VET4:30");
		
		// DST version of North American time zones
		sTimeZoneSubstitutionMap.put("America/Montreal", "EST5EDT,M3.2.0,M11.1.0");
		
		sTimeZoneSubstitutionMap.put("America/St Johns", "NST3:30NDT,M3.2.0/0:01,M11.1.0/0:01");
		
		// DST version of North American time zones
		sTimeZoneSubstitutionMap.put("America/Thule", "AST4ADT,M3.2.0,M11.1.0");
		
		sTimeZoneSubstitutionMap.put("America/Buenos Aires", "ART3ARST,M10.1.0/0,M3.3.0/0");
		sTimeZoneSubstitutionMap.put("America/Sao Paulo", "BRT3BRST,M10.3.0/0,M2.3.0/0");
		
		sTimeZoneSubstitutionMap.put("Atlantic/South Georgia", "GST2");
		sTimeZoneSubstitutionMap.put("Atlantic/Cape Verde", "CVT1");
		sTimeZoneSubstitutionMap.put("Atlantic/Azores", "AZOT1AZOST,M3.5.0/0,M10.5.0/1");
		sTimeZoneSubstitutionMap.put("Europe/Dublin", "GMT0IST,M3.5.0/1,M10.5.0");
		sTimeZoneSubstitutionMap.put("Africa/Casablanca", "WET0");
		sTimeZoneSubstitutionMap.put("Europe/Amsterdam", "CET-1CEST,M3.5.0,M10.5.0/3");
		sTimeZoneSubstitutionMap.put("Europe/Belgrade", "CET-1CEST,M3.5.0,M10.5.0/3");
		sTimeZoneSubstitutionMap.put("Europe/Brussels", "CET-1CEST,M3.5.0,M10.5.0/3");
		sTimeZoneSubstitutionMap.put("Europe/Warsaw", "CET-1CEST,M3.5.0,M10.5.0/3");
		sTimeZoneSubstitutionMap.put("Africa/Lagos", "WAT-1");
		sTimeZoneSubstitutionMap.put("Europe/Athens", "EET-2EEST,M3.5.0/3,M10.5.0/4");
		sTimeZoneSubstitutionMap.put("Europe/Bucharest", "EET-2EEST,M3.5.0/3,M10.5.0/4");
		sTimeZoneSubstitutionMap.put("Africa/Cairo", "CAT-2");
		sTimeZoneSubstitutionMap.put("Africa/Harare", "CAT-2");
		sTimeZoneSubstitutionMap.put("Europe/Helsinki", "EET-2EEST,M3.5.0/3,M10.5.0/4");
		sTimeZoneSubstitutionMap.put("Asia/Jerusalem", "IDT-2");
		sTimeZoneSubstitutionMap.put("Asia/Baghdad", "AST-3");
		sTimeZoneSubstitutionMap.put("Asia/Kuwait", "AST-3");
		sTimeZoneSubstitutionMap.put("Europe/Moscow", "MSK-3MSD,M3.5.0,M10.5.0/3");
		sTimeZoneSubstitutionMap.put("Africa/Nairobi", "EAT-3");
		sTimeZoneSubstitutionMap.put("Asia/Tehran", "IRST-3:30IRDT");
		sTimeZoneSubstitutionMap.put("Asia/Dubai", "GST-4");
		sTimeZoneSubstitutionMap.put("Asia/Baku", "AZT-4AZST,M3.5.0/4,M10.5.0/5");
		sTimeZoneSubstitutionMap.put("Asia/Kabul", "AFT-4:30");
		sTimeZoneSubstitutionMap.put("Asia/Yekaterinburg", "YEKT-5YEKST,M3.5.0,M10.5.0/3");
		sTimeZoneSubstitutionMap.put("Asia/Karachi", "PKT-5");
		sTimeZoneSubstitutionMap.put("Asia/Calcutta", "IST-5:30");
		sTimeZoneSubstitutionMap.put("Asia/Katmandu", "NPT-5:45");
		sTimeZoneSubstitutionMap.put("Asia/Almaty", "ALMT-6");
		sTimeZoneSubstitutionMap.put("Asia/Dhaka", "BDT-6");
		sTimeZoneSubstitutionMap.put("Asia/Colombo", "IST-5:30");
		sTimeZoneSubstitutionMap.put("Asia/Rangoon", "MMT-6:30");
		sTimeZoneSubstitutionMap.put("Asia/Bangkok", "ICT-7");
		sTimeZoneSubstitutionMap.put("Asia/Krasnoyarsk", "KRAT-7KRAST,M3.5.0,M10.5.0/3");
		sTimeZoneSubstitutionMap.put("Asia/Hong Kong", "HKT-8");
		sTimeZoneSubstitutionMap.put("Asia/Irkutsk", "IRKT-8IRKST,M3.5.0,M10.5.0/3");
		sTimeZoneSubstitutionMap.put("Asia/Kuala Lumpur", "MYT-8");
		sTimeZoneSubstitutionMap.put("Australia/Perth", "WST-8");
		sTimeZoneSubstitutionMap.put("Asia/Taipei", "CST-8");
		sTimeZoneSubstitutionMap.put("Asia/Tokyo", "JST-9");
		sTimeZoneSubstitutionMap.put("Asia/Seoul", "KST-9");
		sTimeZoneSubstitutionMap.put("Asia/Yakutsk", "YAKT-9YAKST,M3.5.0,M10.5.0/3");
		sTimeZoneSubstitutionMap.put("Australia/Adelaide", "CST-9:30CST,M10.1.0,M4.1.0/3");
		sTimeZoneSubstitutionMap.put("Australia/Brisbane", "EST-10");
		sTimeZoneSubstitutionMap.put("Australia/Sydney", "EST-10EST,M10.1.0,M4.1.0/3");
		sTimeZoneSubstitutionMap.put("Pacific/Guam", "ChST-10");
		sTimeZoneSubstitutionMap.put("Australia/Hobart", "EST-10EST,M10.1.0,M4.1.0/3");
		sTimeZoneSubstitutionMap.put("Asia/Vladivostok", "VLAT-10VLAST,M3.5.0,M10.5.0/3");
		sTimeZoneSubstitutionMap.put("Asia/Magadan", "MAGT-11MAGST,M3.5.0,M10.5.0/3");
		sTimeZoneSubstitutionMap.put("Pacific/Auckland", "NZST-12NZDT,M9.5.0,M4.1.0/3");
		sTimeZoneSubstitutionMap.put("Pacific/Fiji", "FJT-12");
		sTimeZoneSubstitutionMap.put("Pacific/Tongatapu", "TOT-13");
		
		
		
		sTimeZoneIZONLookupMap = new TreeMap<Integer, String>();
		sTimeZoneIZONLookupMapDST = new TreeMap<Integer, String>();
		
		// map system offset (in sec) to pre-selected strings 
		// (probably don't need to be a comprehensively accurate list; will default to Los Angeles if no timezone can be looked up)
		sTimeZoneIZONLookupMap.put(43200, "Etc/GMT-12");
		sTimeZoneIZONLookupMap.put(-39600, "Pacific/Apia");
		sTimeZoneIZONLookupMap.put(-36000, "Pacific/Honolulu");
		sTimeZoneIZONLookupMap.put(-25200, "America/Phoenix");
		sTimeZoneIZONLookupMap.put(-21600, "America/Costa Rica");
		sTimeZoneIZONLookupMap.put(-18000, "America/Bogota");
		sTimeZoneIZONLookupMap.put(-16200, "America/Caracas");
		sTimeZoneIZONLookupMap.put(-7200, "Atlantic/South Georgia");
		sTimeZoneIZONLookupMap.put(-3600, "Atlantic/Cape Verde");
		sTimeZoneIZONLookupMap.put(0, "Africa/Casablanca");
		sTimeZoneIZONLookupMap.put(3600, "Africa/Lagos");
		sTimeZoneIZONLookupMap.put(7200, "Africa/Cairo");
		sTimeZoneIZONLookupMap.put(10800, "Asia/Baghdad");
		sTimeZoneIZONLookupMap.put(12600, "Asia/Tehran");
		sTimeZoneIZONLookupMap.put(14400, "Asia/Dubai");
		sTimeZoneIZONLookupMap.put(16200, "Asia/Kabul");
		sTimeZoneIZONLookupMap.put(18000, "Asia/Karachi");
		sTimeZoneIZONLookupMap.put(19800, "Asia/Calcutta");
		sTimeZoneIZONLookupMap.put(20700, "Asia/Katmandu");
		sTimeZoneIZONLookupMap.put(21600, "Asia/Dhaka");
		sTimeZoneIZONLookupMap.put(23400, "Asia/Rangoon");
		sTimeZoneIZONLookupMap.put(25200, "Asia/Bangkok");
		sTimeZoneIZONLookupMap.put(28800, "Australia/Perth");
		sTimeZoneIZONLookupMap.put(32400, "Asia/Tokyo");
		sTimeZoneIZONLookupMap.put(36000, "Australia/Brisbane");
		sTimeZoneIZONLookupMap.put(43200, "Pacific/Fiji");
		sTimeZoneIZONLookupMap.put(46800, "Pacific/Tongatapu");

		sTimeZoneIZONLookupMapDST.put(-28800, "America/Los Angeles");
		sTimeZoneIZONLookupMapDST.put(-25200, "America/Denver");
		sTimeZoneIZONLookupMapDST.put(-21600, "America/Chicago");
		sTimeZoneIZONLookupMapDST.put(-18000, "America/New York");
		sTimeZoneIZONLookupMapDST.put(-14400, "America/Thule");
		sTimeZoneIZONLookupMapDST.put(-12600, "America/St Johns");
		sTimeZoneIZONLookupMapDST.put(-10800, "America/Buenos Aires");
		sTimeZoneIZONLookupMapDST.put(-3600, "Atlantic/Azores");
		sTimeZoneIZONLookupMapDST.put(0, "Europe/Dublin");
		sTimeZoneIZONLookupMapDST.put(3600, "Europe/Amsterdam");
		sTimeZoneIZONLookupMapDST.put(7200, "Europe/Athens");
		sTimeZoneIZONLookupMapDST.put(10800, "Europe/Moscow");
		sTimeZoneIZONLookupMapDST.put(14400, "Asia/Baku");
		sTimeZoneIZONLookupMapDST.put(18000, "Asia/Yekaterinburg");
		sTimeZoneIZONLookupMapDST.put(25200, "Asia/Krasnoyarsk");
		sTimeZoneIZONLookupMapDST.put(28800, "Asia/Irkutsk");
		sTimeZoneIZONLookupMapDST.put(32400, "Asia/Yakutsk");
		sTimeZoneIZONLookupMapDST.put(34200, "Australia/Adelaide");
		sTimeZoneIZONLookupMapDST.put(36000, "Australia/Sydney");
		sTimeZoneIZONLookupMapDST.put(39600, "Asia/Magadan");
		sTimeZoneIZONLookupMapDST.put(43200, "Pacific/Auckland");
		
	}
	
	/**
	 * Checks to see if an internet connection exists
	 * @return true if there is an active network connection, false if no connectivity
	 */
	public static boolean hasInternetConnection() {
		// Any connected network type counts, not only Wi-Fi.
		ConnectivityManager connectivityManager = (ConnectivityManager) 
				IzonApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean retval = false;
		// No active network gives a null NetworkInfo, which is reported as false.
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			retval = true;
		}
		return retval;
	}
	
	/**
	 * Attempts to retrieve the name of the current currently Wi-Fi connected Wi-Fi network (the SSID)
	 * @return the current SSID, or null if no network connection detected
	 */
	public static String getCurrentSSID( ) {
		WifiManager wifiManager = (WifiManager) IzonApplication.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		
		// Android wraps a readable SSID in double quotes. The regex strips one leading and one
		// trailing quote, e.g. "\"Home\"" becomes "Home".
		return ( isConnectedToWifi() && wifiInfo.getSSID() != null ) ? wifiInfo.getSSID().replaceAll("^\"|\"$", "") : null;
	}
	
	/**
	 * Attempts to retrieve the MAC address of the current connected Wi-Fi network (the BSSID)
	 * @return the current BSSID, or null if no wireless network connection detected
	 */
	public static String getCurrentBSSID( ) {
		WifiManager wifiManager = (WifiManager) IzonApplication.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		
		// There is no connectivity check here; whatever WifiManager reports is returned as is.
		return wifiInfo.getBSSID();
	}
	
	/**
	 * Attempts to determine whether device is connected to a Wi-Fi network
	 * @return true if connected to wireless network, false if not
	 */
	public static boolean isConnectedToWifi() {
		ConnectivityManager connectivityManager = (ConnectivityManager) IzonApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		return networkInfo.isConnected();
	}
	
	
	/**
	 * Retrieves a unique identifier for the Android device
	 * @return the unique device identifier combination
	 */
	public static String getUniqueDeviceID() {
	    String androidID = Settings.Secure.getString(IzonApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	    String deviceID = ( (TelephonyManager) IzonApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE) ).getDeviceId();
	    if( deviceID == null ) {
	    	// no telephony device ID available; fall back to the hardware serial number
	    	deviceID = Build.SERIAL;
	    }
	    // IDs are joined with no separator. Java string concatenation turns a null part into the
	    // text "null".
	    return androidID + deviceID;
	}
	
	/**
	 * Retrieves the MAC address of the device
	 * @return the MAC address of the device
	 */
	public static String getMACAddress() {
	    // An empty result means wlan0 is absent or has no hardware address, and only then is eth0
	    // tried.
	    String retval = getMACAddress("wlan0");
	    if( retval.equals("") ) {
	        retval = getMACAddress("eth0");
	    }
	    return retval;
	}

	/**
	 * Retrieves the MAC address assigned to a specific network interface
	 * @param interfaceName the name of the interface for which we wish to retrieve the MAC
	 * @return the MAC address for the chosen connection interface as a string, or empty
	 * "" if not retrievable
	 */
	public static String getMACAddress(String interfaceName) {
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            // With a null name, the first enumerated interface is used, whatever it is.
	            if (interfaceName != null) {
	                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
	            }
	            byte[] mac = intf.getHardwareAddress();
	            // A matching interface without a hardware address ends the search with "".
	            if (mac==null) return "";
	            StringBuilder buf = new StringBuilder();
	            for (int idx=0; idx<mac.length; idx++)
	                buf.append(String.format("%02X:", mac[idx]));       
	            // Drops the trailing ':'. An empty address array yields "".
	            if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
	            return buf.toString();
	        }
	    } catch (Exception ex) { } // for now eat exceptions
	    // Reached when no interface matches or any exception is thrown while enumerating.
	    return "";
	}
	
	
	public static String getWifiIPAddress() {
		String ip = "";
		try {
			WifiManager wm = (WifiManager) IzonApplication.getContext().getSystemService(Context.WIFI_SERVICE);
			int rawIp = wm.getConnectionInfo().getIpAddress();
			ip = String.format(Locale.US, "%d.%d.%d.%d",
						(rawIp & 0xff), (rawIp >> 8 & 0xff), (rawIp >> 16 & 0xff), (rawIp >> 24 & 0xff));
			
		} catch (Exception exp) {
			// Gulp!  Dummy up to default "" value
		}
		return ip;
	}
	
	/**
	 * If the device zone ID (underscores read as spaces) is a key of sTimeZoneSubstitutionMap, it
	 * is returned unchanged. Otherwise an ID is picked by raw offset and DST use, with a final
	 * default of "America/Los_Angeles".
	 */
	public static String getSystemTimeZone() {
		TimeZone timezoneObj = TimeZone.getDefault();
		String timezone = timezoneObj.getID();
		
		// "GMT" is not a key of sTimeZoneSubstitutionMap, so it is mapped directly to the offset-0
		// entry.
		if (timezone.equals("GMT")) {
			timezone = "Africa/Casablanca";
		} else if (sTimeZoneSubstitutionMap.get(timezone.replace('_', ' ')) == null) {
			
			// time zone string not found in lookup table
			int offset = timezoneObj.getRawOffset() / 1000;
			// The offset is the raw standard-time offset in seconds, the same in summer and
			// winter, e.g. -18000 for America/New_York. Zones without DST try the non-DST table
			// first and the DST table second; zones with DST do the reverse.
			if (! timezoneObj.useDaylightTime()) {
				timezone = sTimeZoneIZONLookupMap.get(offset);
				if (timezone == null) {
					// try DST time zone
					timezone = sTimeZoneIZONLookupMapDST.get(offset);
				}
			} else {
				timezone = sTimeZoneIZONLookupMapDST.get(offset);
				if (timezone == null) {
					timezone = sTimeZoneIZONLookupMap.get(offset);
				}
			}
			
			
			if (timezone != null) {
				// Table values use spaces, so they are turned back into tz ID form, e.g.
				// "America/New York" becomes "America/New_York".
				timezone = timezone.replace(' ', '_');
			} else {
				// Used when the offset is in neither table.
				timezone = "America/Los_Angeles";
			}
			
		}
		
		return timezone;
	}
	
}
