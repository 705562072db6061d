/*
 * Holds only constants for talking to the Stem Server: base and password-reset URLs in development
 * and production pairs, transport limits, numeric result codes, and the XML element and attribute
 * names used to build requests and read responses. Nothing is computed here; callers compare codes
 * and look up names, so changing a string changes the wire format it matches. Several names share
 * one value, such as the many status attributes, so a change to one does not move the others.
 */
package com.synevia.izon.modules.stemserver;

public final class StemServerCommandDefns {
	/**
	 * Two values, one for each of the development and production URL pairs below.
	 */
	public enum ServerType {
		DEVELOPMENT_SERVER,
		PRODUCTION_SERVER
	}

    /**
     * Both base URLs end in a slash, so a path appended to them should not start with one; the
     * development URLs use plain http while production uses https.
     */
    public static final String kStemServerDevBaseURL       = "http://dev.svc.acme-cloud.example/";
	public static final String kStemServerProdBaseURL      = "https://svc.acme-cloud.example/";

	public static final String kStemServerDevPasswordResetURL  = "http://dev.www.acme-cloud.example/password.htm";
	public static final String kStemServerProdPasswordResetURL = "https://www.acme-cloud.example/password.htm";

	//  Number of concurrent requests at a time
	public static final int kStemServerConcurrency = 3;

    // Stem Services response success and error codes
    public static final int kSuccess = 20103;
    /**
     * Error codes are negative here, but the same magnitude can appear with either sign: kSuccess
     * is 20103 while kErrorIncorrectLogin is -20103, so compare the full signed value.
     */
    public static final int kErrorAccountAlreadyExistsWithDifferentPassword = -20101;
    public static final int kErrorAccountAlreadyExists = -20104;
    public static final int kErrorTransactionFailed = -20102;
    public static final int kErrorInvalidInput = -20105;
    public static final int kErrorYoicsAccountNotCreated = -20106;
    public static final int kErrorAppBlock = -20108;
    public static final int kErrorIncorrectLogin = -20103;
    /**
     * Has the same value as kErrorAccountAlreadyExists, -20104, so a code alone cannot tell them
     * apart, and Java rejects both as case labels in one switch.
     */
    public static final int kErrorIncorrectValidation = -20104;
    /**
     * The two token codes sit in a -101xx range, apart from the -201xx account codes above.
     */
    public static final int kErrorInvalidToken = -10100;
    public static final int kErrorTokenNotCorrect = -10101;

    /**
     * Positive like kSuccess, unlike the error codes above.
     */
    public static final int kNoDevicesFound = 20201;

    /**
     * Does not equal any other code in this class.
     */
    public static final int kErrorNoData = -2;

    public static final String kStemServicesSecretString = "YOUR_STEM_SERVICES_SECRET";

	//  Stem Services error codes
	public static final int kStemServicesErrorAccountBlocked = 20105;

	//  Transport Error Handling
	public static final int kStemServerTimeoutSeconds = 15;
	/**
	 * If every one of these tries ran to the 15-second timeout above, one request would take up to
	 * 3 × 15 = 45 seconds.
	 */
	public static final int kStemServerMaxTries = 3;
	
	// Stem Server Request Element and Attribute Names (Query Commands)
	public static final String LOGIN_ELEMENT      = "login";
	public static final String LOGIN_MOD_ATTR     = "mod";
	public static final String LOGIN_LANGUAGE_ATTR= "lan";
	public static final String LOGIN_OS_ATTR      = "os";
	public static final String LOGIN_VERSION_ATTR = "ver";
	public static final String LOGIN_BUNDLE_ATTR  = "bndl";
	
	public static final String GET_ELEMENT = "get";
	public static final String TOKEN_ATTR  = "token";
	public static final String FIELDS_ATTR = "fields";
	/**
	 * The count and page attributes go together; GET_COUNT_ATTR has the same text as
	 * COUNT_ELEMENT, but one is an attribute and the other an element.
	 */
	public static final String GET_VIDATTS_ATTR = "vidatts";
	public static final String GET_COUNT_ATTR = "count";
	public static final String GET_PAGE_ATTR = "page";

	public static final String USERNAME_ATTR     = "username";
	public static final String VALIDATE_ACCOUNT_CODE_ATTR = "code";
	public static final String PASSWORD_ATTR     = "password";
	
	public static final String POSITION_ATTR     = "pos";
	/**
	 * Same text as ACCOUNTDEVICE_MDMAC_ATTR and ERROR_LOG_MDMAC; the three are separate constants
	 * that happen to match.
	 */
	public static final String MDMAC_ATTR        = "mdmac";
	
	public static final String EVENT_EVENT_ID_ATTR         = "eventid";
	public static final String EVENT_DEVICE_ADDRESS_ATTR   = "deviceaddress";
	public static final String EVENT_TIMESTAMP_ATTR        = "timestamp";
	/**
	 * EVENT_EVENT_STATUS_ATTR is eventStatus, a different name from EVENT_STATUS_ATTR, which is
	 * status, three lines below.
	 */
	public static final String EVENT_EVENT_STATUS_ATTR     = "eventStatus";
	public static final String EVENT_LOCKED_ATTR           = "locked";
	public static final String EVENT_DATE_CREATED_ATTR     = "datecreated";
	public static final String EVENT_STATUS_ATTR           = "status";
	public static final String EVENT_DURATION_ATTR         = "duration";
	public static final String EVENT_TYPE_ATTR             = "type";
	/**
	 * Casing differs between thumbURL and videoUrl; XML names are case-sensitive, so each must
	 * match exactly.
	 */
	public static final String EVENT_THUMBNAIL_URL_ATTR    = "thumbURL";
	public static final String EVENT_VIDEO_URL_ATTR        = "videoUrl";
    public static final String EVENT_ELEMENT = "event";
    public static final String EVENTS_ELEMENT = "events";
	
	/**
	 * Uses scPosition, not the short pos held by POSITION_ATTR.
	 */
	public static final String DEVICE_CAMERA_POSITION        = "scPosition";
	
	//------------------------------------------------
	// Device attribute types 
	//------------------------------------------------
	public static final String DEVICE_CAMERA_STATUS_ATTR      = "scCameraStatus";
	public static final String DEVICE_DATE_CREATED_ATTR       = "scDateCreated";
	/**
	 * Lower-case d in scdateStatus, unlike the other sc names in this group.
	 */
	public static final String DEVICE_DATE_STATUS_ATTR        = "scdateStatus";
	public static final String DEVICE_DEVICE_ADDRESS_ATTR     = "scDeviceAddress";
	public static final String DEVICE_FIRMWARE_VERSION_ATTR   = "scFirmwareVersion";
	public static final String DEVICE_FIRMWARE_TIMER_ATTR     = "scFirmwareTimer";
	public static final String DEVICE_LAST_ADDRESS_ATTR       = "scLastAddress";
	public static final String DEVICE_NAME_ATTR               = "scName";
	public static final String DEVICE_PASSWORD_ATTR           = "scPassword";
	public static final String DEVICE_PRIVATE_ACCESS_ATTR     = "scPrivateAccess";
	public static final String DEVICE_PUSH_AUDIO_ATTR         = "scPushAudio";
	public static final String DEVICE_PUSH_INACTIVE_ATTR      = "scPushInactive";
	public static final String DEVICE_PUSH_TEMPERATURE_ATTR   = "scPushTemperature";
	public static final String DEVICE_PUSH_VIDEO_ATTR         = "scPushVideo";
	public static final String DEVICE_REMOTE_ACCESS_ATTR      = "scRemoteAccess";
	public static final String DEVICE_SERIAL_NUMBER_ATTR      = "scSerialNumber";
	public static final String DEVICE_SSID_ATTR		          = "scSSID";
	public static final String DEVICE_STATUS_ATTR             = "scStatus";
	public static final String DEVICE_TIME_ZONE_ATTR          = "scTimeZone";
	public static final String DEVICE_DESCRIPTION_ATTR        = "scDescription";
	public static final String DEVICE_PRODUCT_ID_ATTR         = "scDeviceTypeId";
	public static final String DEVICE_SCFEATURE1_ATTR         = "scFeature1";
	public static final String DEVICE_SCFEATURE2_ATTR         = "scFeature2";
	public static final String DEVICE_SCFEATURE3_ATTR         = "scFeature3";
	
	// Firmware defns
	public static final String FIRMWARE_ELEMENT = "fw";
    /**
     * udid, version, appVer and curVer are distinct names; version here is separate from
     * DEVICE_FIRMWARE_VERSION_ATTR.
     */
    public static final String FIRMWARE_UDID_ATTR = "udid";
    public static final String FIRMWARE_VERSION_ATTR = "version";
    public static final String FIRMWARE_APPVER_ATTR = "appVer";
    public static final String FIRMWARE_CURVER_ATTR = "curVer";
    public static final String FIRMWARE_BUNDLE_ATTR = "bundle";
    public static final String FIRMWARE_URL_ATTR = "url";
    public static final String FIRMWARE_COMPLETE_UPGRADE_ATTR = "cu";
    /**
     * firmware_all is an element name with an underscore, unlike the other elements.
     */
    public static final String FIRMWARE_ALL_ELEMENT = "firmware_all";

	//------------------------------------------------
	// Commands (XML Command Types)
	//------------------------------------------------
	public static final String LOGIN_ACCOUNT_STATUS_ATTR = "scstatus";
	public static final String LOGIN_ACCOUNT_ID_ATTR     = "accountid";
	
	public static final String ACCOUNT_ELEMENT           = "account";
	/**
	 * scStatus here matches DEVICE_STATUS_ATTR, while LOGIN_ACCOUNT_STATUS_ATTR above is the all
	 * lower-case scstatus, a different name under case-sensitive XML.
	 */
	public static final String ACCOUNT_STATUS_ATTR       = "scStatus";
	public static final String ACCOUNT_STATUS_TYPE       = "type";
	public static final String ACCOUNT_STATUS_MESSAGE    = "message";
	public static final String ACCOUNT_DEVICES_ELEMENT   = "accountdevices";
	public static final String ACCOUNTDEVICES_SSID_ATTR  = "ssid";
	/**
	 * The text rt is shared with the single-device constant ACCOUNTDEVICE_RAPIDTHUMBNAIL below.
	 */
	public static final String ACCOUNTDEVICES_RAPIDTHUMBNAIL  = "rt";
	public static final String ACCOUNTDEVICES_YOICS_CONNECT_ATTR  = "yoicsConnect";
	public static final String ACCOUNT_DEVICE_ELEMENT    = "accountdevice";
	public static final String ACCOUNTDEVICE_MDMAC_ATTR  = "mdmac";
	public static final String ACCOUNTDEVICE_RAPIDTHUMBNAIL  = "rt";
	
	public static final String ADD_ACCOUNT_ELEMENT       = "addaccount";
	public static final String ADD_ACCOUNT_H_ATTR        = "h";	
	public static final String ADD_ACCOUNT_FIRSTNAME_ATTR= "firstname";
	public static final String ADD_ACCOUNT_LASTNAME_ATTR = "lastname";
	public static final String ADD_ACCOUNT_POSTAL_CODE_ATTR = "pc";
	public static final String ADD_ACCOUNT_DPW_ATTR      = "dpw";
	public static final String ADD_ACCOUNT_MARKETING_SIGNUP_ATTR = "ms";

	public static final String VALIDATE_ACCOUNT_ELEMENT  = "validateaccount";

    public static final String PUT_MOBILE_ELEMENT        = "putmobile";
    public static final String PUT_MOBILE_APP_TOKEN_ATTR = "scAppToken";

	public static final String DEVICE_ELEMENT            = "device";
	
	public static final String REGISTER_DEVICE_ELEMENT   = "registerdevice";
	public static final String DELETE_DEVICE_ELEMENT     = "deletedevice";
	public static final String DELETE_DEVICE_DID_ATTR    = "did";
	public static final String UPDATE_DEVICE_ELEMENT     = "updatedevice";

	public static final String LOGOUT_ELEMENT            = "logout";
	public static final String PUT_DEVICE_POS_ELEMENT    = "putdevicepos";
	public static final String GET_ACCOUNT_ELEMENT       = "getaccount";
	public static final String UPDATE_ELEMENT            = "update";
	/**
	 * maxlocks and locks are separate names from the locked flag attributes.
	 */
	public static final String UPDATE_MAX_LOCKS_ATTR     = "maxlocks";
	public static final String UPDATE_CURRENT_LOCKS_ATTR = "locks";
	public static final String UPDATE_EVENT_ID_ATTR      = "evtid";
	/**
	 * UPDATE_STATUS_ATTR, UPDATE_ALL_STATUS_ATTR, COMMAND_STATUS_ATTR, COUNT_STATUS_ATTR and
	 * EVENT_STATUS_ATTR all hold status, and STATUS_ELEMENT uses the same text as an element name.
	 */
	public static final String UPDATE_STATUS_ATTR        = "status";

	public static final String UPDATE_ALL_ELEMENT        = "updateall";
	public static final String UPDATE_ALL_STATUS_ATTR     = "status";
	public static final String UPDATE_LOCKED_ATTR        = "locked";

	// Response Defns
	public static final String COMMAND_STATUS_ATTR     = "status";
	public static final String COMMAND_ERROR_ATTR      = "error";

    public static final String COUNT_ELEMENT = "count";
    public static final String COUNT_STATUS_ATTR = "status";

	/**
	 * The locked flag travels as the strings 0 and 1, so compare text against these rather than
	 * parsing a boolean.
	 */
	public static final String LOCKED_ATTR_FALSE_STRING  = "0";
	public static final String LOCKED_ATTR_TRUE_STRING  = "1";

	public static final String THUMB_ELEMENT             = "thumb";
	public static final String STATUS_ELEMENT            = "status";

	    
    public static final String ERROR_LOG_ELEMENT         = "errorlog";
    /**
     * The text type is also held by EVENT_TYPE_ATTR and ACCOUNT_STATUS_TYPE.
     */
    public static final String ERROR_LOG_TYPE            = "type";
    public static final String ERROR_LOG_MSG             = "msg";
    public static final String ERROR_LOG_MDMAC           = "mdmac";

    /**
     * Camel-case like eventStatus, so it must match that casing exactly.
     */
    public static final String GET_TOTAL_EVENTS_ATTR = "totalEvents";
}
