/*
 * Status codes, request limits, the default service address and the XML and form field names used
 * by the YOICS modules. The proxy module compares status codes against these values to pick its
 * retry or failure path, and sizes its request manager and completion thread pool from the
 * concurrency value.
 */
package com.synevia.izon.modules.connectivity.yoics;

/**
 * Variables and initializations that are static constant and global for various other YOICS modules.
 * Most of these are used by those YOICS modules specifically for error checking, reporting and
 * making requests.
 */
public class YoicsServerDefns {

    /** Errors */
    public static final int kYoicsProxyError = 200;
    public static final int kYoicsP2PInterruptionError = 201;
    public static final int kYoicsP2PError = 202;
    public static final int kYoicsP2PNotLoggedInError = 203;
    public static final int kYoicsNewDeviceRegistrationError = 204;
    public static final int kYoicsRemoveDeviceError = 205;
    public static final int kYoicsP2PNoHostActivity = 206;

    /**
     * Returned by the proxy connect call, with a null response, while a login is pending; the
     * caller keeps the device reachable and is expected to retry.
     */
    public static final int kYoicsProxyLoggingIn = 199;

    public static final String kYoicsProxyInvalidTokenError = "InvalidToken";
    /**
     * A status with this code makes the proxy module log in again; register and remove then repeat
     * their request, up to three times.
     */
    public static final int kYoicsProxyInvalidTokenErrorId = 201;
    public static final String kYoicsProxyInvalidAccessError = "InvalidAccess";
    public static final String kYoicsProxyInvalidDeviceError = "InvalidDevice";
    public static final String kYoicsProxyTimeoutError = "Your connection has timed out";

    /**
     * Sizes both the comm manager and the fixed thread pool that runs response callbacks.
     */
    public static final int kYoicsProxyConcurrency = 5;

    public static final int kYoicsServerDefaultTimeoutSeconds =60;
    public static final int kYoicsProxyMaxTries = 1;

    public static String YOICS_API_SERVER = "api04.yoics.net//web/api/";
    public static String YOICS_API_KEY = "YOUR_YOICS_API_KEY";
    public static boolean YOICS_API_USE_SSL = false;

    /**
     * Default base address given to getAddressSetting; endpoint paths such as /login.ashx and
     * /device.ashx are appended to it.
     */
    public static final String YOICS_URL = "https://apistem.yoics.net/web/api";
    public static final String YOICS_KEY = "YOUR_YOICS_APP_KEY";

    public static final String PROXY_ELEMENT = "proxy";
    public static final String TOKEN_ELEMENT = "token";
    public static final String ERROR_ELEMENT = "error";
    public static final String MESSAGE_ELEMENT = "message";
    public static final String ERROR_ID_ELEMENT = "errorID";

    public static final String FORM_ATTR_USERNAME = "usr";
    public static final String FORM_ATTR_PASSWORD = "pwd";
    public static final String FORM_ATTR_TOKEN    = "token";
    public static final String FORM_ATTR_KEY      = "key";
    public static final String FORM_ATTR_TYPE     = "type";
    public static final String FORM_ATTR_TYPE_VALUE = "xml";
    public static final String FORM_ATTR_DEVICE_ADDRESS = "deviceaddress";
}
