/*
 * Defines constants for a camera web service: an enum of the properties a request can address, an
 * enum of manual recording result codes, URL pieces, default login names, timeouts and retry
 * limits, motion, audio and trigger bounds, and the XML element and attribute names. There is no
 * state and no methods. Every field is a static final int or String set from a literal, so Java
 * copies its value into each class that uses it. Changing a value therefore needs those classes to
 * be recompiled as well.
 */
package com.synevia.izon.modules.camera.izon;

public final class IzonCommandsDefns {
	/**
	 * Ordinals follow declaration order, so inserting a constant mid-list shifts ordinal() for
	 * every later one; add new properties at the end if anything stores or compares ordinals.
	 */
	public enum IzonWebserviceProperty {
		IZON_WEBSERVICE_PROPERTY_IDENTIFIER,
		IZON_WEBSERVICE_PROPERTY_MOTION,
		IZON_WEBSERVICE_PROPERTY_AUDIO,
		IZON_WEBSERVICE_PROPERTY_MANUAL_RECORD,
		IZON_WEBSERVICE_PROPERTY_LEDS,
		IZON_WEBSERVICE_PROPERTY_IR_LED,
		IZON_WEBSERVICE_PROPERTY_THUMBNAIL,
		IZON_WEBSERVICE_PROPERTY_UID,
		IZON_WEBSERVICE_PROPERTY_SERIAL_NUMBER,
		IZON_WEBSERVICE_PROPERTY_FWVERSION,
		IZON_WEBSERVICE_PROPERTY_DEVICE_TYPE,
		IZON_WEBSERVICE_PROPERTY_REMOTE_ACCESS,
		IZON_WEBSERVICE_PROPERTY_YOICS_STATUS,
		IZON_WEBSERVICE_PROPERTY_ALARMS_STATUS,
		IZON_WEBSERVICE_PROPERTY_CAMERA_STATUS,
		IZON_WEBSERVICE_PROPERTY_PASSWORD_STATUS,
		IZON_WEBSERVICE_PROPERTY_TIMEZONE,
		IZON_WEBSERVICE_PROPERTY_UPLOAD_SETTINGS,
		IZON_WEBSERVICE_PROPERTY_ENCRYPTION_KEY,
		IZON_WEBSERVICE_PROPERTY_USER_PASSWORD,
		IZON_WEBSERVICE_PROPERTY_ADMIN_PASSWORD,
		IZON_WEBSERVICE_PROPERTY_SYNC,
		IZON_WEBSERVICE_PROPERTY_CAMERA,
		IZON_WEBSERVICE_PROPERTY_FACTORY_RESET,
		IZON_WEBSERVICE_PROPERTY_AUTOUPGRADE,
		IZON_WEBSERVICE_PROPERTY_WIFI_NETWORKS,
		IZON_WEBSERVICE_PROPERTY_WIFI_STATUS,
		IZON_WEBSERVICE_PROPERTY_WIFI_LOG,
		IZON_WEBSERVICE_PROPERTY_INFO,
		IZON_WEBSERVICE_PROPERTY_LAST_UPDATE,
		IZON_WEBSERVICE_PROPERTY_RAPID_THUMBNAIL_SETTINGS
	}
	
	/**
	 * With no access modifier this enum is visible only inside this package. Its first constant
	 * has ordinal 0, the same number as kSuccess, and each later code's ordinal is its position in
	 * this list.
	 */
	enum iZonManualRecordingResponseCodes {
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
	
	/***************************************************************************
	* CONSTANTS
	***************************************************************************/
	/** Strings **************************************************************/
	public static final String kiZonWebserviceProtocolString  = "http://";
	/**
	 * Both scheme prefixes already end in "://", so a host name is appended straight after them
	 * with nothing in between.
	 */
	public static final String kiZonWebserviceSecureProtocolString  = "https://";
	
	/** Default Security Credentials */
	public static final String kiZonUserName  = "user";
	/**
	 * Each password string here is identical to its matching name string, for both the user and
	 * the admin pair.
	 */
	public static final String kiZonUserPassword  = "user";
	public static final String kiZonAdminName     = "admin";
	public static final String kiZonAdminPassword = "admin";
	
    /** String for thumbnail URL */
	public static final String kiZonSTEMEndpoint      = "http://192.168.1.99";
	/**
	 * The path has no leading slash and kiZonSTEMEndpoint has no trailing one, so joining the two
	 * needs a "/" added between them.
	 */
	public static final String kiZonThumbnailUrlString = "cgi-bin/img-d1.cgi";
    

    
    /** Response values ***************************************************************/
	
	public static final int kSuccess = 0;
	public static final int kNoAlarmsAvailable = 9;
	
	public static final int kIzonIncomingQueueConcurrency = 3;
	public static final int kIzonOutgoingQueueConcurrency = 3;
	/**
	 * Timeouts are in seconds and rise from fast 5 to normal 10 to slow 40;
	 * kIzonVerySlowTimeoutSeconds holds the same 40 as the slow value.
	 */
	public static final int kIzonFastTimeoutSeconds  = 5;
	public static final int kIzonTimeoutSeconds      = 10;
	public static final int kIzonSlowTimeoutSeconds = 40;
	public static final int kIzonVerySlowTimeoutSeconds = 40;
	/**
	 * If each attempt waits the full kIzonTimeoutSeconds, three attempts add up to 30 seconds
	 * before the last one ends.
	 */
	public static final int kIzonMaxAttempts = 3;
	
	/** Motion Detection settings defines ***************************/
	
	// Motion
	public static final int kMinMotionThreshold = 5;
	/**
	 * The motion threshold spans 5 to 65, and kDefaultMotionRoiThreshold of 18 falls inside that
	 * span.
	 */
	public static final int kMaxMotionThreshold = 65;
	
	public static final int kDefaultMotionRoiThreshold = 18;
	/**
	 * The default of 4 lies within the 1 to 15 span set by kMinAreaPercentage and
	 * kMaxAreaPercentage below.
	 */
	public static final int kDefaultMotionRoiPercent = 4;
	
	/**
	 * The grid is 40 columns by 30 rows, 1200 cells in all, a 4:3 shape.
	 */
	public static final int kNumberOfMotionDetectionColumns = 40;
	public static final int kNumberOfMotionDetectionRows = 30;
	
	public static final int kNumberOfMotionRegionEntries      = 12;
	
	// Audio
	public static final int kDefaultNoiseThreshold            = 65;
	/**
	 * The audio threshold spans 40 to 90, and kDefaultNoiseThreshold of 65 sits inside it.
	 */
	public static final int kMinAudioThreshold                = 40;
	public static final int kMaxAudioThreshold                = 90;
	public static final int kMinAreaPercentage = 1;
	public static final int kMaxAreaPercentage = 15;
	
	/** Trigger settings defines ***************************/
	public static final int kIzonTriggerPreTimeInSeconds                 = 5;
	/**
	 * With 5 seconds before and 5 after, an event at the 30 second maximum spans 40 seconds if
	 * both margins are added; the shortest event allowed is 1 second.
	 */
	public static final int kIzonTriggerPostTimeInSeconds                = 5;
	public static final int kIzonTriggerMinEventTimeInSeconds            = 1;
	public static final int kIzonTriggerMaxEventTimeInSeconds            = 30;
	public static final int kIzonTriggerRecRes                           = 0;
	
	/** XML Strings/Elements **************************************************/
	public static final String STRING_ATTR                   = "s";
	/**
	 * These tags are one or two letters long and are compared as exact, case-sensitive strings, so
	 * they must not be changed or padded.
	 */
	public static final String BOOLEAN_ATTR                  = "b";
	public static final String LONG_ATTR                     = "l";
	public static final String UNSIGNED_LONG_ATTR            = "ul";
    
    
    /** iZon share element **************************************************/
    public static final String IDENTIFIER_ELEMENT            = "identifier";
    public static final String CUSTOMER_ID_ELEMENT           = "customerid";
    public static final String PARTNER_ID_ELEMENT            = "partnerid";
    
    /** iZon uploader element **************************************************/
    public static final String UPLOADERS_ELEMENT             = "uploaders";
    public static final String HOST_ELEMENT                  = "host";
    public static final String MODE_ELEMENT                  = "mode";
    
    /** iZon triggers element **************************************************/
    public static final String TRIGGERS_ELEMENT              = "triggers";
    /**
     * ENABLE_ELEMENT and IV_ENABLE_ELEMENT hold the same text "enable", so a match by tag name
     * alone cannot tell them apart; the parent element decides which one is meant.
     */
    public static final String ENABLE_ELEMENT                = "enable";
    public static final String RES_ELEMENT                   = "res";
    
    /** iZon thumbnail element **************************************************/
    public static final String THUMBNAIL_ELEMENT             = "thumbnail";
    public static final String ENCRYPTION_ELEMENT            = "encryption";
    public static final String THUMB_ELEMENT                     = "thumb";
    public static final String FORMAT_ELEMENT                    = "format";
    /**
     * KEY_ELEMENT and ENCRYPTION_KEY_ELEMENT below are both "key", so the element around them
     * decides which is meant.
     */
    public static final String KEY_ELEMENT                       = "key";
    
    public static final String AUDIO_ELEMENT                 = "audio";
    public static final String THRESHOLD_ELEMENT               = "threshold";
    
    /**
     * The tag text here does not follow the constant name: camera state is "on" and
     * THUMBNAIL_URL_ELEMENT is "sname". Search for the string itself when tracing where a value is
     * read.
     */
    public static final String CAMERA_STATE_ELEMENT          = "on";
    public static final String FLIP_H_ELEMENT                = "fliph";
    public static final String FLIP_V_ELEMENT                = "flipv";
    public static final String REMOTE_ACCESS_ELEMENT         = "remoteaccess";
    public static final String THUMBNAIL_URL_ELEMENT         = "sname";
    
    public static final String VIDEOS_ELEMENT                = "videos";
    
    public static final String ENCRYPTION_PUBKEY_ELEMENT     = "pubkey";
    public static final String ENCRYPTION_MODULUS_ELEMENT    = "modulus";
    public static final String ENCRYPTION_EXPONENT_ELEMENT   = "exponent";
    public static final String ENCRYPTION_KEY_ELEMENT        = "key";
    
    public static final String WIFI_ELEMENT                  = "wifi";
    
    public static final String DEVICE_ELEMENT                = "device";
    public static final String DEVICE_CAPABILITY_ELEMENT     = "capability";
    /**
     * "mode" is shared by MODE_ELEMENT, DEVICE_MODE_ELEMENT and CONN_MODE_ELEMENT, and "ssid" and
     * "securityMode" each appear under both the device and conn groups. Only the enclosing element
     * separates them.
     */
    public static final String DEVICE_MODE_ELEMENT           = "mode";
    public static final String DEVICE_FREQUENCY_ELEMENT      = "frequency";
    public static final String DEVICE_SIGSTRENGTH_ELEMENT    = "sigstrength";
    public static final String DEVICE_BITRATE_ELEMENT        = "bitrate";
    /**
     * This tag is camel case while most others are lower case; matching is case-sensitive, so
     * "securitymode" would not match.
     */
    public static final String DEVICE_SECURITYMODE_ELEMENT   = "securityMode";
    public static final String DEVICE_SSID_ELEMENT           = "ssid";
    public static final String DEVICE_BSSID_ELEMENT          = "bssid";
    public static final String DEVICE_CONNECTED_ELEMENT      = "connected";
    
    public static final String NETWORKS_ELEMENT              = "networks";
    public static final String CONN_ELEMENT                  = "conn";
    public static final String CONN_MODE_ELEMENT             = "mode";
    public static final String CONN_SSID_ELEMENT             = "ssid";
    public static final String CONN_SECURITY_MODE_ELEMENT    = "securityMode";
    public static final String CONN_STRENGTH_ELEMENT         = "strength";
    public static final String CONN_PREVIOUS_STATUS_ELEMENT  = "previousStatus";
    
    
    public static final String ID_ELEMENT                    = "id";
    /**
     * The serial number tag is just "number" and the firmware version tag is "sw_version", not the
     * words in the constant names.
     */
    public static final String SERIAL_NUMBER_ELEMENT         = "number";
    public static final String FIRMWARE_VERSION_ELEMENT      = "sw_version";
    public static final String DEVICE_TYPE_ELEMENT           = "typeid";
    /**
     * The last update time is split into six child tags, from year down to seconds, each read on
     * its own.
     */
    public static final String LAST_UPDATE_ELEMENT 			= "lastupdate";
    public static final String LAST_UPDATE_YEAR_ELEMENT 		= "year";
    public static final String LAST_UPDATE_MONTH_ELEMENT	 	= "month";
    public static final String LAST_UPDATE_DAY_ELEMENT 		= "day";
    public static final String LAST_UPDATE_HOURS_ELEMENT 	= "hours";
    public static final String LAST_UPDATE_MINUTES_ELEMENT 	= "minutes";
    public static final String LAST_UPDATE_SECONDS_ELEMENT	= "seconds";
   
    public static final String IV_ELEMENT                    = "iv";
    public static final String IV_ENABLE_ELEMENT             = "enable";
    
    public static final String MOTION_ELEMENT                = "motion";
    public static final String ROI_THRESHOLD_ELEMENT           = "roiThreshold";
   
    
    public static final String REGION_ELEMENT                = "region";
    
    /**
     * The four corner coordinates are named as attributes on a region element, not as child
     * elements like most names here.
     */
    public static final String REGION_X1_ATTR                = "x1";
    public static final String REGION_Y1_ATTR                = "y1";
    public static final String REGION_X2_ATTR                = "x2";
    public static final String REGION_Y2_ATTR                = "y2";
   
    
    public static final String LEDS_ELEMENT                  = "leds";
    
    public static final String FIRMWARE_ELEMENT              = "firmware";
    
    public static final String ALARMS_ELEMENT                = "alarms";
    public static final String ALARM_TYPE_ELEMENT            = "type";
    
    public static final String YOICS_DAEMON_STATE_ELEMENT    = "ydaemonstate";
    
    public static final String SYNC_ELEMENT                  = "sync";
    
    public static final String AUTOUPGRADE_ELEMENT           = "autoupgrade";
    public static final String UPGRADED_FIRMWARE_VERSION_ELEMENT = "upgraded_sw_version";
}
