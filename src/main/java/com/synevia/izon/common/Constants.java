/*
 * Shared string keys, names and fixed values used across the app: intent action and extra names,
 * the preference file and its key names, manual recording outcome codes and help page addresses.
 */
package com.synevia.izon.common;

public class Constants {
	
	/**
	 * Action and extra names must match exactly between the code that sends an intent and the code
	 * that reads it.
	 */
	public static String INTENT_LAUNCH_VIDEOPLAYER = "com.synevia.start_videoplay";
	public static String INTENT_CAMERA_STATE_UPDATE = "com.synevia.izon.stateupdate";
	public static String EXTRA_STREAMING_URL = "streaming_url";
	public static String EXTRA_CONNECTION_TYPE = "connection_type";
	public static String EXTRA_CAMERA_MAC_ADDR = "camera_mac";
	
	public static final int LONG_PRESS_DELAY_SECONDS = 1;
	
	/**
	 * Outcomes of a manual recording request: one success value followed by twelve failure or
	 * state kinds.
	 */
	public static enum iZonManualRecordingResponseCodes {
		iZonManualRecordingResponseCode_Success,
		iZonManualRecordingResponseCode_Unsupported_HTTP_Method,
		iZonManualRecordingResponseCode_Unsupported_ReturnType,
		iZonManualRecordingResponseCode_Unsupported_Attribute,
		iZonManualRecordingResponseCode_Unknown_Attribute,
		iZonManualRecordingResponseCode_Unknown_Property,
		iZonManualRecordingResponseCode_Message_Parse_Error,
		iZonManualRecordingResponseCode_Database_Failure,
		iZonManualRecordingResponseCode_Unknown_Error,
		iZonManualRecordingResponseCode_Recording_In_Progress,
		iZonManualRecordingResponseCode_Invalid_Action,
		iZonManualRecordingResponseCode_Manual_Record_Action_Failed,
		iZonManualRecordingResponseCode_Recording_Not_In_Progress,
	}

	/**
	 * Name of the private preference file opened by AccountSharedPreferences, GlobalVariables and
	 * AccountController; besides the fixed keys below, it also holds one JSON entry per account
	 * id.
	 */
	public static final String MY_PREFERENCES = "MyPreferences";
	public static final String MY_PREFERENCES_EMAIL = "email";
	public static final String MY_PREFERENCES_PASSWORD = "password";
	public static final String MY_PREFERENCES_PREVIOUS_EMAILS = "previousEmails";
	public static final String MY_PREFERENCES_DEBUG_MODE = "debugMode";
	public static final String MY_PREFERENCES_DEBUG_FORCE_PROXY_MODE = "debugForceProxyMode";

	/**
	 * Keys in MY_PREFERENCES that point the app at other servers (read through
	 * GlobalVariables.getAddressSetting); an absent key keeps the code's own address.
	 */
	public static final String SETTING_STEM_SERVER_URL = "stemServerURL";
	public static final String SETTING_INTELLIVISION_SERVER_URL = "intelliVisionServerURL";
	public static final String SETTING_YOICS_URL = "yoicsURL";
	public static final String SETTING_YOICS_API_SERVER = "yoicsAPIServer";
	public static final String SETTING_SOFTAP_CAMERA_ADDRESS = "softAPCameraAddress";
	
	/**
	 * Text forms of true and false, for places that store or send booleans as strings.
	 */
	public static final String BOOLEAN_TRUE_STRING = "1";
	public static final String BOOLEAN_FALSE_STRING = "0";
	
	/**
	 * Extra keys carrying a Wi-Fi network's name, password and BSSID.
	 */
	public static final String EXTRA_SSID = "ssid";
	public static final String EXTRA_SSID_PASSWORD = "ssid_password";
	public static final String EXTRA_BSSID = "bssid";

	/**
	 * Extra keys carrying a camera's provisioning details: serial number, network, IP and MAC
	 * address, password and method.
	 */
	public static final String EXTRA_PROV_CAMERA_SERIAL_NUM = "provSerialNum";
	public static final String EXTRA_PROV_SSID = "provSSID";
	public static final String EXTRA_PROV_CAMERA_IP_ADDRESS = "provIPAddress";
	public static final String EXTRA_PROV_CAMERA_MAC_ADDRESS = "provMacAddress";
	public static final String EXTRA_PROV_PASS = "provPass";
	public static final String EXTRA_PROV_METHOD = "provMethod";
	
	public static final String IZON_USER_GUIDE_URL = "http://support.camera-vendor.example/";
	public static final String IZON_HELP_CENTER_WIFI_CHARS = "http://www.camera-vendor.example/wifi-characters";
	public static final String IZON_COPYRIGHT_URL = "http://www.camera-vendor.example/app-copyright-android-v3/";
}
