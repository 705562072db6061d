/*
 * Constants for the IntelliVision server client: the two base URLs chosen by ServerType, the
 * request tuning values, and the path, parameter and element names shared by the request builder
 * and the response parser.
 */
package com.synevia.izon.modules.intellivision;

public final class IntelliVisionDefns {
	public enum ServerType {
		DEVELOPMENT_SERVER,
		PRODUCTION_SERVER
	}

	/**
	 * Both URLs end with a slash because request paths are appended directly, so base plus
	 * "support" forms the full URL.
	 */
	public static final String kIntelliVisionDevBaseURL  = "http://dev.iv.camcloud.example/";
	public static final String kIntelliVisionProdBaseURL = "https://iv.camcloud.example/";

	//  Number of concurrent requests at a time
	public static final int kIntelliVisionConcurrency = 2;

	//  Transport Error Handling
	public static final int kIntelliVisionTimeoutSeconds = 15;
	/**
	 * Passed to each request as its number of tries, together with the timeout above.
	 */
	public static final int kIntelliVisionMaxTries = 3;

	// Request paths and query parameter names (see IntelliVisionServerCommandRequestBuilder)
	public static final String SUPPORT_PATH        = "support";
	public static final String CAMERA_IP_PATH      = "cameraip";
	public static final String MAC_PARAM           = "mac";
	public static final String SERIAL_PARAM        = "serial";
	public static final String SSID_PARAM          = "ssid";
	public static final String LIFETIME_PARAM      = "lifetime";

	// Response elements
	public static final String SUPPORT_ELEMENT     = "support";
	public static final String CAMERA_IP_ELEMENT   = "cameraip";

	// Value handed to getCameraIP callers when no camera reported within the lifetime
	public static final String kCameraIPNotFound   = "notfound";
}
