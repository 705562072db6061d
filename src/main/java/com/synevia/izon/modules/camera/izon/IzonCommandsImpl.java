/*
 * Builds and sends HTTP requests to a camera's cgi-bin web service and turns the replies into
 * typed values for asynchronous callers. Each public command maps a property enum to a path with
 * constructIzonURLString, appends it to the caller's base URL, and starts a new request through
 * the shared communication manager with the stored device credentials. It returns that request
 * object so the caller keeps a handle on the exchange. Replies arrive in an anonymous handler that
 * runs processAndParseResponse, pulls one value from the parser, and hands it with the status to
 * the optional completion block. Setters build small XML bodies, escaping free text, and most
 * share setCameraPropertyCommon for PUT requests.
 */
package com.synevia.izon.modules.camera.izon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.synevia.izon.common.StatusBase;
import com.synevia.izon.models.RapidThumbnailSettings;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.modules.camera.CameraCommands;
import com.synevia.izon.modules.camera.MotionRegion;
import com.synevia.izon.modules.camera.responsehandlers.CameraFirmwareVersionResponse;
import com.synevia.izon.modules.camera.responsehandlers.CameraLastUpdateResponse;
import com.synevia.izon.modules.camera.responsehandlers.CameraSyncStateResponse;
import com.synevia.izon.modules.camera.responsehandlers.WifiNetworksResponse;
import com.synevia.izon.modules.camera.responsehandlers.WifiStatusResponse;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestBase;
import com.synevia.izon.modules.communicationmanager.CommManagerRequestPriority;
import com.synevia.izon.modules.communicationmanager.CommManagerResponseHandler;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;
import com.synevia.izon.utils.encryption.RSAEncryptionKey;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.ExecutorService;

/**
 * Implements the command set declared by CameraCommands. Each instance carries one pair of device
 * credentials and reuses it for every request it starts. The transport comes from mCommManager,
 * which this class uses but does not declare.
 */
public class IzonCommandsImpl  extends CameraCommands
{
	//private variables
	private static long wifiReconfigId = 4723770L; // path segment of the wifi reconfiguration log

	//private constants
	private final String TAG = getClass().getSimpleName();

	//private members
	private String mDeviceUserName;
	/**
	 * Set once by the constructor together with mDeviceUserName and passed to every request this
	 * class starts; no method in this class reassigns either field.
	 */
	private String mDevicePassword;
	/**
	 * Used only by setUploadSettings to produce its request body.
	 */
	private IzonCommandRequestBuilder mRequestBuilder;
	/**
	 * Read and written only through the synchronized accessors below. constructIzonURLString does
	 * not consult it; URLs are built from the caller-supplied base alone.
	 */
	private String mLocalCameraTransportProtocol;


	/**
	 * Credentials are stored as given, with no null check. The transport protocol starts at the
	 * default from IzonCommandsDefns and can be replaced later through
	 * setLocalCameraTransportProtocol.
	 */
	public IzonCommandsImpl(String deviceUserName, String devicePassword)
	{
		this.mRequestBuilder = new IzonCommandRequestBuilder();
		this.mDeviceUserName = deviceUserName;
		this.mDevicePassword = devicePassword;
		this.mLocalCameraTransportProtocol = IzonCommandsDefns.kiZonWebserviceProtocolString;
	}

	/********************************************************************************
	 * Private Helper Methods
	 *******************************************************************************/

	//helper method to construct Izon Camera URLs
	private String constructIzonURLString(String cameraURL, IzonCommandsDefns.IzonWebserviceProperty propertyType)
	{
		// Starts as null and is filled only by a matching case. The path is appended to cameraURL
		// unchanged, so a trailing slash on the base would produce a double slash. For example,
		// base plus IZON_WEBSERVICE_PROPERTY_UID gives base + "/cgi-bin/v1/system/uid".
		String responseURL = null;

		// Several paths are shared between reads and writes. IDENTIFIER, MOTION and similar
		// properties are read with GET and written with PUT, and WIFI_NETWORKS is read with GET
		// and written with POST by setWifiDetails.
		switch (propertyType)
		{
			case IZON_WEBSERVICE_PROPERTY_IDENTIFIER:				responseURL = "/cgi-bin/v1/system/settings/identifier"; break;
			case IZON_WEBSERVICE_PROPERTY_MOTION:					responseURL = "/cgi-bin/v1/triggers/motion"; break;
			case IZON_WEBSERVICE_PROPERTY_AUDIO:					responseURL = "/cgi-bin/v1/triggers/audio"; break;
			case IZON_WEBSERVICE_PROPERTY_MANUAL_RECORD:			responseURL = "/cgi-bin/v1/triggers/manualrecord"; break;
			case IZON_WEBSERVICE_PROPERTY_LEDS:						responseURL = "/cgi-bin/v1/system/leds"; break;
			case IZON_WEBSERVICE_PROPERTY_IR_LED:					responseURL = "/cgi-bin/v1/system/irled"; break;
			case IZON_WEBSERVICE_PROPERTY_THUMBNAIL:				responseURL = "/cgi-bin/v1/servers/snapshot"; break;
			case IZON_WEBSERVICE_PROPERTY_UID:						responseURL = "/cgi-bin/v1/system/uid"; break;
			case IZON_WEBSERVICE_PROPERTY_SERIAL_NUMBER:			responseURL = "/cgi-bin/v1/system/serialnum"; break;
			case IZON_WEBSERVICE_PROPERTY_FWVERSION:				responseURL = "/cgi-bin/v1/firmware/version"; break;
			case IZON_WEBSERVICE_PROPERTY_DEVICE_TYPE:				responseURL = "/cgi-bin/v1/system/type"; break;
			case IZON_WEBSERVICE_PROPERTY_REMOTE_ACCESS:			responseURL = "/cgi-bin/v1/system/settings/remoteaccess"; break;
			case IZON_WEBSERVICE_PROPERTY_YOICS_STATUS:				responseURL = "/cgi-bin/v1/services/yoics/status"; break;
			case IZON_WEBSERVICE_PROPERTY_ALARMS_STATUS:			responseURL = "/cgi-bin/v1/alarms/status"; break;
			case IZON_WEBSERVICE_PROPERTY_CAMERA_STATUS:			responseURL = "/cgi-bin/v1/camera/status"; break;
			case IZON_WEBSERVICE_PROPERTY_PASSWORD_STATUS:			responseURL = "/cgi-bin/v1/system/status"; break;
			case IZON_WEBSERVICE_PROPERTY_TIMEZONE:					responseURL = "/cgi-bin/v1/system/settings/datetime"; break;
			case IZON_WEBSERVICE_PROPERTY_UPLOAD_SETTINGS:			responseURL = "/cgi-bin/v1/uploaders/iv"; break;
			case IZON_WEBSERVICE_PROPERTY_ENCRYPTION_KEY:			responseURL = "/cgi-bin/v1/system/key"; break;
			case IZON_WEBSERVICE_PROPERTY_USER_PASSWORD:			responseURL = "/cgi-bin/v1/users/user"; break;
			case IZON_WEBSERVICE_PROPERTY_ADMIN_PASSWORD:			responseURL = "/cgi-bin/v1/users/admin"; break;
			case IZON_WEBSERVICE_PROPERTY_SYNC:						responseURL = "/cgi-bin/v1/sync"; break;
			case IZON_WEBSERVICE_PROPERTY_CAMERA:					responseURL = "/cgi-bin/v1/camera"; break;
			case IZON_WEBSERVICE_PROPERTY_FACTORY_RESET:			responseURL = "/cgi-bin/v1/system/reset/factory"; break;
			case IZON_WEBSERVICE_PROPERTY_AUTOUPGRADE:				responseURL = "/cgi-bin/v1/firmware/autoupgrade"; break;
			case IZON_WEBSERVICE_PROPERTY_WIFI_NETWORKS:			responseURL = "/cgi-bin/v1/networks/wifi"; break;
			case IZON_WEBSERVICE_PROPERTY_WIFI_STATUS:				responseURL = "/cgi-bin/v1/networks/wifi/conn"; break;
			// Unlike the other cases, this path has no /cgi-bin prefix and embeds the static
			// wifiReconfigId, giving base + "/" + id + "/wifi_reconfig.log".
			case IZON_WEBSERVICE_PROPERTY_WIFI_LOG:					responseURL = "/"+wifiReconfigId+"/wifi_reconfig.log"; break;
			// This is the path getUnauthenticatedMacAddress reads, separate from the uid path used
			// by getMacAddress.
			case IZON_WEBSERVICE_PROPERTY_INFO:						responseURL = "/info"; break;
			case IZON_WEBSERVICE_PROPERTY_LAST_UPDATE:				responseURL = "/cgi-bin/v1/system/lastupdate"; break;
			case IZON_WEBSERVICE_PROPERTY_RAPID_THUMBNAIL_SETTINGS:	responseURL = "/cgi-bin/v1/uploaders/thumbs"; break;
			// Unknown types are only logged at debug level; nothing is thrown and execution falls
			// through to the return.
			default: Logger.d(TAG, "ERROR: Unknown webservice property type: "+propertyType); break;
        }
		// The concatenation happens after the switch, so every branch, the logged default
		// included, reaches this single return.
		return cameraURL + responseURL;


	}

	// helper method to encode a value for use inside a double-quoted XML attribute
	private static String escapeXmlAttribute(String value)
	{
		// Null is returned unchanged, so this helper never throws on missing input.
		if (value == null)
		{
			return null;
		}

		// The input length is only the starting capacity. Each escaped character expands to four
		// to six characters, so the builder grows whenever any are present.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			// Both quote kinds are escaped, so the result fits inside double- or single-quoted
			// attributes. For example, Tom's "cam" & co becomes Tom&apos;s &quot;cam&quot; &amp;
			// co.
			switch (c)
			{
				case '&':	sb.append("&amp;"); break;
				case '<':	sb.append("&lt;"); break;
				case '>':	sb.append("&gt;"); break;
				case '"':	sb.append("&quot;"); break;
				case '\'':	sb.append("&apos;"); break;
				default:	sb.append(c); break;
			}
		}
		return sb.toString();
	}

	// helper method that returns an IzonCommandResponseParser for all Izon Camera responses
    private IzonCommandResponseParser processAndParseResponse(StatusBase status, byte[] responseData)
    {
		// A parser is always created and returned, so every handler can call its getters even when
		// the request failed. Those getters also receive the status, and the parser is fed data
		// only when the code is zero.
		IzonCommandResponseParser icr = new IzonCommandResponseParser();

		// Code 0 is treated as success throughout this class. Any other code skips parsing and
		// only logs the message, substituting the text "null" when the message is missing.
		if(status.getCode() == 0)
		{
			icr.parseResponse(status, responseData);
		}
		else
		{
			Logger.e(TAG, status.getMessage() == null ? "null" : status.getMessage());
		}

		return icr;
    }

	// get functions to get/set device based parameters.
	@Override
	public synchronized String getLocalCameraTransportProtocol() {
		// Synchronized together with the setter, so a value written on one thread is seen by a
		// reader on another.
		return mLocalCameraTransportProtocol;
	}

	@Override
	public synchronized void setLocalCameraTransportProtocol(String newProtocolString) {
		// Any string is accepted here, null included; no validation is done.
		mLocalCameraTransportProtocol = newProtocolString;
	}

	/*******************************************************************************/
	@Override public CommManagerRequestBase getMacAddress(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// Convenience overload that fills in kIzonMaxAttempts as the retry count.
		return getMacAddress(cameraURL, priority, IzonCommandsDefns.kIzonMaxAttempts, completionQueue, completion);
	}

	@Override public CommManagerRequestBase getMacAddress(String cameraURL, CommManagerRequestPriority priority, int retryCount, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// A fresh request object is created per call, and it is the same object returned at the
		// end, on which startRequest was invoked.
		CommManagerRequestBase request	= new IzonCommManagerRequest();

        String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_UID);
        // The caller's retryCount replaces the default attempt count while the timeout stays at
        // kIzonTimeoutSeconds. The null body argument means a plain GET.
        request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, retryCount, priority, IzonCommandsDefns.kIzonTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				IzonCommandResponseParser icr = processAndParseResponse(status, responseData); // extract the MAC address from the response
				// getUID receives the status as well. On a failed request the parser holds no
				// parsed data, and the callback still runs with whatever getUID returns.
				String uid = icr.getUID(status);

				// The completion block is optional. When it is null the request still runs and its
				// result is discarded; every command below follows the same rule.
				if (completion != null)
				{
					completion.processResponse(status, uid);
				}
			}
		});

		return request;
	}

	@Override public CommManagerRequestBase getUnauthenticatedMacAddress(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		CommManagerRequestBase request	= new IzonCommManagerRequest();

        String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_INFO);
		// A retry count of 1 is passed here instead of kIzonMaxAttempts, so this read gets a
		// single attempt.
		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, 1, priority, IzonCommandsDefns.kIzonTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				String uid = null;
				IzonCommandResponseParser icr;
				// Parsing is skipped entirely on failure, so uid stays null and the completion
				// receives null alongside the non-zero status.
				if(status.getCode() == 0)
				{
					icr = processAndParseResponse(status, responseData); // extract the MAC address from the response
					uid = icr.getUID(status);
				}

				if (completion != null)
				{
					completion.processResponse(status, uid);
				}

			}
		});

		return request;
	}

	@Override public CommManagerRequestBase getThumbnailURL(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
		CommManagerRequestBase request	= new IzonCommManagerRequest();

		// Fixed at stream 0. For example, a base URL yields base +
		// "/cgi-bin/v1/servers/snapshot/0".
		int streamNumber = 0; // always the first stream
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_THUMBNAIL) + "/" + streamNumber;
		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				IzonCommandResponseParser icr = processAndParseResponse(status, responseData); // extract the URL from the response
				// The value handed on is the relative location that a caller later passes to
				// getThumbnail as thumbnailURL.
				String value = icr.getThumbnailURL(status);

				if (completion != null)
				{
					completion.processResponse(status, value);
				}
			}
        });

		return request;
	}

	@Override public CommManagerRequestBase getThumbnail(String cameraURL, String thumbnailURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		CommManagerRequestBase request = new IzonCommManagerRequest();

		// Joined with exactly one slash, so a thumbnailURL that starts with a slash would give a
		// double slash. The path is not routed through constructIzonURLString.
		String urlString = cameraURL + "/" + thumbnailURL;
		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				Bitmap thumbnail = null;
				// The image bytes are decoded only on success. BitmapFactory.decodeByteArray
				// returns null for data it cannot decode, so a successful status can still arrive
				// with a null bitmap.
				if(status.getCode() == 0)
				{
					thumbnail = BitmapFactory.decodeByteArray(responseData, 0, responseData.length);
				}

				if (completion != null)
				{
					completion.processResponse(status, thumbnail);
				}
			}
		});

		return request;
    }

	@Override public CommManagerRequestBase getCameraName(String cameraURL,	CommManagerRequestPriority priority,	ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		CommManagerRequestBase request = new IzonCommManagerRequest();

		// Reads the same identifier path that setCameraName writes with PUT.
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_IDENTIFIER);
		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				IzonCommandResponseParser icr = processAndParseResponse(status, responseData); // extract the camera name from the response
				String value = icr.getCameraName(status);

				if (completion != null)
				{
					completion.processResponse(status, value);
				}
			}
		});

		return request;
	}

	@Override public CommManagerRequestBase getCameraStates(String cameraURL,	CommManagerRequestPriority priority,	ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		CommManagerRequestBase request = new IzonCommManagerRequest();

		// Reads the sync path and parses it into a CameraSyncStateResponse, the same result type
		// getCameraPropertyCommon produces for single properties.
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_SYNC);
		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				IzonCommandResponseParser icr = processAndParseResponse(status, responseData);
				CameraSyncStateResponse value = icr.getCameraSyncStateResponse(status);

				if (completion != null)
				{
					completion.processResponse(status, value);
				}
			}
		});

		return request;
	}

	@Override public CommManagerRequestBase getSerialNumber(String cameraURL,	CommManagerRequestPriority priority,	ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		CommManagerRequestBase request = new IzonCommManagerRequest();

		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_SERIAL_NUMBER);
		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				IzonCommandResponseParser icr = processAndParseResponse(status, responseData);
				String serialNumber = icr.getSerialNumber(status);

				if (completion != null)
				{
					completion.processResponse(status, serialNumber);
				}

			}
		});

		return request;
	}

	@Override public CommManagerRequestBase getFirmwareVersion(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		CommManagerRequestBase request = new IzonCommManagerRequest();

		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_FWVERSION);
		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				String fwVersionString = null;

				// Only successful replies are parsed; on failure the completion receives a null
				// version string.
				if(status.getCode() == 0)
				{
					IzonCommandResponseParser icr = processAndParseResponse(status, responseData);
					CameraFirmwareVersionResponse firmwareVersionResponse = icr.getFirmwareVersion(status);

					// The running version is the default result.
					fwVersionString = firmwareVersionResponse.getSWVersion();

					String upgradedFwVersionString = firmwareVersionResponse.getUpgradedSWVersion();

					// When the camera reports an upgraded version, that value replaces the running
					// one.
					if(upgradedFwVersionString != null)
					{
						fwVersionString = upgradedFwVersionString;
					}

					// A leading lowercase "v" is dropped, so "vA.B" is reported as "A.B"; values
					// without it pass through unchanged.
					if(fwVersionString.startsWith("v"))
					{
						fwVersionString = fwVersionString.substring(1);
					}
				}

				if (completion != null)
				{
					completion.processResponse(status, fwVersionString);
				}
			}
		});

		return request;
	}

	@Override public CommManagerRequestBase getDeviceType(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		CommManagerRequestBase request = new IzonCommManagerRequest();

		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_DEVICE_TYPE);
		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				IzonCommandResponseParser icr = processAndParseResponse(status, responseData); // extract the type from the response
				String type = icr.getDeviceType(status);

				if (completion != null)
				{
					completion.processResponse(status, type);
				}
			}
		});

		return request;
	}

	@Override public CommManagerRequestBase getYoicsDaemonState(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
		CommManagerRequestBase request = new IzonCommManagerRequest();
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_YOICS_STATUS);

		// Uses the default timeout and attempt count. The state is handed on as a boxed Integer,
		// so null is possible by type.
		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{

				IzonCommandResponseParser icr = processAndParseResponse(status, responseData);
				Integer yoicsDaemonState = icr.getYoicsDaemonState(status);

				if (completion != null)
				{
					completion.processResponse(status, yoicsDaemonState);
				}
			}
		});

		return request;
    }

	@Override public CommManagerRequestBase getCameraState(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
		CommManagerRequestBase request = new IzonCommManagerRequest();
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_CAMERA_STATUS);

		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{

				IzonCommandResponseParser icr = processAndParseResponse(status, responseData);
				// Boxed Boolean, so the callback can receive null as well as true or false.
				Boolean cameraState = icr.getCameraState(status);

				if (completion != null)
				{
					completion.processResponse(status, cameraState);
				}
			}
		});

		return request;
    }

	@Override public CommManagerRequestBase getAlarmsState(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
		CommManagerRequestBase request = new IzonCommManagerRequest();
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_ALARMS_STATUS);

		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{

				IzonCommandResponseParser icr = processAndParseResponse(status, responseData);
				String alarmState = icr.getAlarmsState(status);

				if (completion != null)
				{
					completion.processResponse(status, alarmState);
				}
			}
		});

		return request;
    }

	@Override public CommManagerRequestBase getPasswordState(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
        CommManagerRequestBase request = new IzonCommManagerRequest();
        String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_PASSWORD_STATUS);

        request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				IzonCommandResponseParser icr = processAndParseResponse(status, responseData);
				Boolean passwordState = icr.getPasswordState(status);

				if (completion != null)
				{
					completion.processResponse(status, passwordState);
				}
			}
		});

		return request;
    }

	@Override public CommManagerRequestBase getEncryptionKey(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
		CommManagerRequestBase request = new IzonCommManagerRequest();
        String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_ENCRYPTION_KEY);

        // Uses kIzonSlowTimeoutSeconds rather than the default, as do the wifi reads and
        // getLastUpdate.
        request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonSlowTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				IzonCommandResponseParser icr = processAndParseResponse(status, responseData);
				RSAEncryptionKey encryptionKeyResponse = icr.getRSAEncryptionKey(status);

				// When the parser returned no key object, decoding is skipped and null is handed
				// on.
				if(encryptionKeyResponse != null)
				{
					try
					{
						// The public key is replaced in place with its URL-decoded form using
						// UTF-8. For example, %2B becomes + and a literal + becomes a space.
						encryptionKeyResponse.setPubKey(URLDecoder.decode(encryptionKeyResponse.getPubKey(), "UTF-8"));
					}
					catch (UnsupportedEncodingException e)
					{
						// On an encoding failure the shared status object is rewritten with code
						// 5003, this class's TAG as domain and the exception text. The key object,
						// still encoded, is passed on with that status.
						status.setCode(5003);
						status.setDomain(TAG);
						status.setMessage(e.getLocalizedMessage());
					}
				}

				if (completion != null)
				{
					completion.processResponse(status, encryptionKeyResponse);
				}
			}
		});

		return request;
    }

	@Override public CommManagerRequestBase getMotionDetectionParameters(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
		// The motion, audio, LED, flip, IR, upload and remote access getters all route through
		// getCameraPropertyCommon. They therefore share the fast timeout and all return a
		// CameraSyncStateResponse.
		return getCameraPropertyCommon(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_MOTION, priority,
				completionQueue, completion);
    }

	@Override public CommManagerRequestBase getNoiseDetectionParameters(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
		return getCameraPropertyCommon(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_AUDIO, priority,
				completionQueue, completion);
    }

	@Override public CommManagerRequestBase getLEDParameters(String cameraURL, CommManagerRequestPriority priority,	ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
		return getCameraPropertyCommon(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_LEDS, priority,
				completionQueue, completion);
    }

	@Override public CommManagerRequestBase getFlipParameters(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
		return getCameraPropertyCommon(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_CAMERA, priority,
				completionQueue, completion);
    }

	@Override public CommManagerRequestBase getIRModeParameters(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
		return getCameraPropertyCommon(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_IR_LED, priority,
				completionQueue, completion);
    }

	@Override public CommManagerRequestBase getUploadSettings(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
		return getCameraPropertyCommon(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_UPLOAD_SETTINGS, priority,
				completionQueue, completion);
    }

	@Override public CommManagerRequestBase getRemoteAccessSettings(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
		return getCameraPropertyCommon(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_REMOTE_ACCESS, priority,
				completionQueue, completion);
    }

	@Override public CommManagerRequestBase getWifiNetworks(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
		CommManagerRequestBase request = new IzonCommManagerRequest();
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_WIFI_NETWORKS);

		// Reads the wifi networks list with the slow timeout and the default attempt count.
		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword,
							 IzonCommandsDefns.kIzonMaxAttempts,
							 priority,
							 IzonCommandsDefns.kIzonSlowTimeoutSeconds,
							 mCommManager, completionQueue, new CommManagerResponseHandler()
						{
							@Override
							public void processResponse(StatusBase status, byte[] responseData)
							{
								IzonCommandResponseParser icr = processAndParseResponse(status, responseData);
								WifiNetworksResponse wifiNetworksResponse = icr.getWifiNetworksResponse(status);

								if (completion != null)
								{
									completion.processResponse(status, wifiNetworksResponse);
								}
							}
						});

		return request;
	}

    @Override public CommManagerRequestBase getWifiStatus(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
		CommManagerRequestBase request = new IzonCommManagerRequest();
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_WIFI_STATUS);

		// Reads the wifi connection path, one level below the networks list, also with the slow
		// timeout.
		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonSlowTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				IzonCommandResponseParser icr = processAndParseResponse(status, responseData);
				WifiStatusResponse wifiStatusResponse = icr.getWifiStatusResponse(status);

				if (completion != null)
				{
					completion.processResponse(status, wifiStatusResponse);
				}
			}
		});

		return request;
    }

    @Override public CommManagerRequestBase getWifiLog(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
    {
		CommManagerRequestBase request = new IzonCommManagerRequest();
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_WIFI_LOG);

		// No parser runs here, so a failed request is not logged by this class and responseData
		// reaches the callback exactly as the transport delivered it.
		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonSlowTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				// the raw log bytes are handed on unparsed
				if (completion != null)
				{
					completion.processResponse(status, responseData);
				}
			}
		});

		return request;
    }

	@Override public CommManagerRequestBase getLastUpdate(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		CommManagerRequestBase request = new IzonCommManagerRequest();
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_LAST_UPDATE);

		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName, mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonSlowTimeoutSeconds,
				mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				IzonCommandResponseParser icr = processAndParseResponse(status, responseData);
				CameraLastUpdateResponse cameraLastUpdateResponse = icr.getCameraLastUpdateResponse(status);

				Date time = null;
				// The Date is extracted only when a response object was parsed; otherwise null is
				// passed on.
				if (cameraLastUpdateResponse != null )
				{
					time = cameraLastUpdateResponse.getTime();
				}

				if (completion != null)
				{
					completion.processResponse(status, time);
				}
			}
		});

		return request;
	}
	/********************************************************************************
	 * Private - generic methods that are shared between getter or setter methods to reduce code duplication
	 *******************************************************************************/
	private CommManagerRequestBase getCameraPropertyCommon(String cameraURL, IzonCommandsDefns.IzonWebserviceProperty cameraProperty, CommManagerRequestPriority priority,
			ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// Shared by the single-property getters, each call gets its own request object and builds
		// its URL from the given property.
		CommManagerRequestBase request = new IzonCommManagerRequest();

		String urlString = constructIzonURLString(cameraURL, cameraProperty);

		// Uses kIzonFastTimeoutSeconds, unlike the named getters above, which use the default or
		// slow timeout.
		request.startRequest(urlString, null, CommManagerRequestBase.MethodType.HTTP_GET, mDeviceUserName,	mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts,	priority, IzonCommandsDefns.kIzonFastTimeoutSeconds,
				mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				IzonCommandResponseParser icr = processAndParseResponse(status, responseData);
				// Every property is parsed into a CameraSyncStateResponse, regardless of which
				// property was requested.
				CameraSyncStateResponse cameraSyncStateResponse = icr.getCameraSyncStateResponse(status);

				if (completion != null)
				{
					completion.processResponse(status, cameraSyncStateResponse);
				}
			}
		});

		return request;
	}

	private CommManagerRequestBase setCameraPropertyCommon(String urlString, String body, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		CommManagerRequestBase request = new IzonCommManagerRequest();

		// Sends a PUT with the prebuilt body and the default timeout. Unlike most methods here, it
		// keeps startRequest's boolean result.
		boolean commandSent = request.startRequest(urlString, body, CommManagerRequestBase.MethodType.HTTP_PUT, mDeviceUserName, mDevicePassword,
				IzonCommandsDefns.kIzonMaxAttempts, priority,
				IzonCommandsDefns.kIzonTimeoutSeconds, mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				// The returned parser is discarded; the call only logs a non-zero status.
				processAndParseResponse(status, responseData);

				if (completion != null)
				{
					completion.processResponse(status, null);
				}
			}
		});

		// Returns null when startRequest reports the command was not sent, so callers of every
		// setter built on this helper must handle a null request.
		return (commandSent ? request : null);
	}



	/******************************************************************************
	 * SETTERS
	 ******************************************************************************/
	@Override public CommManagerRequestBase setCameraName(String cameraURL, String cameraName,	CommManagerRequestPriority priority,	ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// The name is escaped before going into the s attribute; for example, A&B is sent as
		// A&amp;B.
		String requestBody = ("<system><settings><identifier s=\"" + escapeXmlAttribute(cameraName) + "\"/></settings></system>");
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_IDENTIFIER);

		return setCameraPropertyCommon(urlString, requestBody, priority, completionQueue, completion);
	}


	@Override public CommManagerRequestBase setRemoteAccess(String cameraURL, boolean val, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// Booleans are written as "1" or "0" in b attributes, the encoding every setter here uses.
		String requestBody = ("<system><settings><remoteaccess><enable b=\"" + (val ? "1":"0") + "\"/></remoteaccess></settings></system>");
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_REMOTE_ACCESS);

		return setCameraPropertyCommon(urlString, requestBody, priority, completionQueue, completion);
	}

	@Override public CommManagerRequestBase setEncryption(String cameraURL, boolean boolVal, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// Writes to the same key path that getEncryptionKey reads.
		String requestBody = ("<system><key><enable b=\"" + (boolVal ? "1":"0") + "\"/></key></system>");
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_ENCRYPTION_KEY);

		return setCameraPropertyCommon(urlString, requestBody, priority, completionQueue, completion);
	}

	@Override public CommManagerRequestBase setTimeZone(String cameraURL, String timeZone, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// The lookup key is the zone ID with underscores turned into spaces, so America/New_York
		// is looked up as America/New York. A missing entry leaves tzString null.
		String tzString = SystemInfo.sTimeZoneSubstitutionMap.get(timeZone.replace('_', ' '));
		// Both the original zone ID, underscores intact, and the looked-up string are sent, each
		// escaped separately.
		String requestBody = ("<system><settings><datetime><timezone><tz s=\"" + escapeXmlAttribute(timeZone) + "\"/><tzstring s=\"" + escapeXmlAttribute(tzString) + "\"/></timezone></datetime></settings></system>");
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_TIMEZONE);

		return setCameraPropertyCommon(urlString, requestBody, priority, completionQueue, completion);
	}

	@Override public CommManagerRequestBase setUploadSettings(String cameraURL, boolean uploadEnabled,
			boolean passiveMode,	String customerId,	CommManagerRequestPriority priority, ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion)
	{
		// The body comes entirely from the request builder and is sent as returned.
		String requestBody = mRequestBuilder.uploadSettings(uploadEnabled, passiveMode, customerId);
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_UPLOAD_SETTINGS);

		return setCameraPropertyCommon(urlString, requestBody, priority, completionQueue, completion);
	}

	@Override public CommManagerRequestBase setUserPassword(String cameraURL, String oldPassword, String newPassword, CommManagerRequestPriority priority,
			ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// The new password is escaped before insertion, so characters such as <, & or quotes reach
		// the camera intact.
		String requestBody = "<users><user><password s=\"" + escapeXmlAttribute(newPassword) + "\"/></user></users>";
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_USER_PASSWORD);

		return setCameraPropertyCommon(urlString, requestBody, priority, completionQueue, completion);
	}

	@Override public CommManagerRequestBase setAdminPassword(String cameraURL, String oldPassword, String newPassword, CommManagerRequestPriority priority,
			ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// Same shape as setUserPassword, but under the admin element and the admin users path.
		String requestBody = "<users><admin><password s=\"" + escapeXmlAttribute(newPassword) + "\"/></admin></users>";
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_ADMIN_PASSWORD);

		return setCameraPropertyCommon(urlString, requestBody, priority, completionQueue, completion);
	}

	@Override public CommManagerRequestBase setMotionDetectionParameters(String cameraURL, boolean enabled, int preTime, int postTime,	int maxEventLength, int minEventSeparation,
																		 int roiThreshold, int roiPercent, int recRes,	MotionRegion motionRegion,	CommManagerRequestPriority priority,
																		 ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// Region values are divided by the conversion factor and truncated toward zero by the int
		// casts. For example, with a factor of 2.0 and an x origin of 15, the sent x1 is 7 because
		// 15 / 2.0 = 7.5.
		float conversionFactor = IzonCommandUtils.getMotionRegionCellConversionFactor();
		int originX = (int)(motionRegion.getXOrigin() / conversionFactor);
		int originY = (int)(motionRegion.getYOrigin() / conversionFactor);
		int width = (int)(motionRegion.getWidth() / conversionFactor);
		int height = (int)(motionRegion.getHeight() / conversionFactor);

		// The x2 and y2 attributes receive the converted width and height exactly as computed
		// above.
		String motionRegionString = "<region x1=\"" + originX + "\" y1=\"" + originY + "\" x2=\"" + width + "\" y2=\"" + height + "\" />";

		// Parameter and element names differ: maxEventLength goes into maxEventTime and
		// minEventSeparation into minEventTime. All numbers are written in decimal as given, with
		// no range check.
		String requestBody = "<triggers>" + "<motion>"
				+ "<enable b=\"" + (enabled ? "1" : "0") + "\"/>"
				+ "<preTime ul=\"" + preTime + "\"/>"
				+ "<postTime ul=\"" + postTime + "\"/>"
				+ "<maxEventTime ul=\"" + maxEventLength + "\"/>"
				+ "<minEventTime ul=\"" + minEventSeparation + "\"/>"
				+ "<roiThreshold ul=\"" + roiThreshold + "\"/>"
				+ "<roiPercent ul=\"" + roiPercent + "\"/>"
				+ "<recRes ul=\"" + recRes + "\"/>"
				+ "<regions>" + motionRegionString + "</regions>"
				+ "</motion>"
				+ "</triggers>";

		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_MOTION);

		return setCameraPropertyCommon(urlString, requestBody, priority, completionQueue, completion);
	}

	@Override public CommManagerRequestBase setNoiseDetectionParameters(String cameraURL, boolean enabled, int threshold, CommManagerRequestPriority priority,
			ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// Enable flag and threshold go together in one body to the audio trigger path; the
		// threshold is not range-checked.
		String requestBody = "<triggers><audio><enable b=\"" + (enabled ? "1" : "0") + "\"/>" + "<threshold ul=\"" + threshold + "\"/>"	+ "</audio></triggers>";
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_AUDIO);

		return setCameraPropertyCommon(urlString, requestBody, priority, completionQueue, completion);
	}

	@Override public CommManagerRequestBase setLEDParameters(String cameraURL, boolean ledOperation, CommManagerRequestPriority priority,
			ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// Colour is fixed to green and action to 0 whatever ledOperation is; only the enable flag
		// varies. The colour attribute uses single quotes.
		String requestBody = "<system><leds><enable b=\"" + (ledOperation ? "1":"0") + "\"/>" + "<color s='green'/>"	+ "<action ul=\"0\"/>" + "</leds></system>";
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_LEDS);

		return setCameraPropertyCommon(urlString, requestBody, priority, completionQueue, completion);
	}

	@Override public CommManagerRequestBase setFlipParameters(String cameraURL, boolean horizontalFlip, boolean verticalFlip, CommManagerRequestPriority priority,
			ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// Both flip flags are always sent together, so changing one requires knowing the other's
		// current value.
		String requestBody = "<camera><fliph b=\"" + (horizontalFlip ? "1":"0") + "\"/>" + "<flipv b=\"" + (verticalFlip ? "1":"0") + "\"/>"	+ "</camera>";
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_CAMERA);

		return setCameraPropertyCommon(urlString, requestBody, priority, completionQueue, completion);
	}

	@Override public CommManagerRequestBase setIRModeParameters(String cameraURL, int mode, CommManagerRequestPriority priority, ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion)
	{
		String requestBody = "<system><irled><mode ul=\"" + mode + "\"/></irled></system>";
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_IR_LED);

		return setCameraPropertyCommon(urlString, requestBody, priority, completionQueue, completion);
	}

	@Override public CommManagerRequestBase setRecordingState(String cameraURL, boolean start, CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// Starting maps to action 0 and stopping maps to action 1.
		int action = (start ? 0:1);
		String body = "<triggers><manualrecord><action ul=\"" + action + "\"/></manualrecord></triggers>";
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_MANUAL_RECORD);

		CommManagerRequestBase request = new IzonCommManagerRequest();

		// Uses POST with its own request instead of setCameraPropertyCommon. It therefore returns
		// the request object whatever startRequest returns and never returns null.
		request.startRequest(urlString, body, CommManagerRequestBase.MethodType.HTTP_POST, mDeviceUserName,	mDevicePassword, IzonCommandsDefns.kIzonMaxAttempts, priority, IzonCommandsDefns.kIzonTimeoutSeconds,
				mCommManager, completionQueue, new CommManagerResponseHandler()
		{
			@Override
			public void processResponse(StatusBase status, byte[] responseData)
			{
				processAndParseResponse(status, responseData);

				if (completion != null)
				{
					completion.processResponse(status, null);
				}
			}
		});

		return request;
    }

	@Override public CommManagerRequestBase setAutoUpgradePath(String cameraURL, String upgradePath, boolean isCompleteUpgrade, CommManagerRequestPriority priority,
			ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// A complete upgrade is sent as type 1 and any other as type 0. The path is escaped before
		// insertion.
		int upgradeType = (isCompleteUpgrade ? 1:0);
		String body = "<firmware><autoupgrade><path s=\"" + escapeXmlAttribute(upgradePath) + "\"/>" + "<type ul=\"" + upgradeType + "\"/>"+ "</autoupgrade></firmware>";
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_AUTOUPGRADE);

		return setCameraPropertyCommon(urlString, body, priority, completionQueue, completion);
	}

	@Override public CommManagerRequestBase resetToFactoryState(String cameraURL, CommManagerRequestPriority priority, ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion)
	{
		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_FACTORY_RESET);

		// Sends a PUT with a null body; the path alone selects the action.
		return setCameraPropertyCommon(urlString, null, priority, completionQueue, completion);
	}

	@Override public CommManagerRequestBase setWifiDetails(String cameraURL,	int mode, int securityMode, String ssid, String key, CommManagerRequestPriority priority, ExecutorService completionQueue,
			final GenericCompletionBlockHandler completion)
	{
		try
		{
			// The SSID is URL-encoded as UTF-8 with + turned back into %20, so My Net becomes
			// My%20Net. If encoding throws, the original ssid is kept.
			ssid = URLEncoder.encode(ssid, "UTF-8").replace("+", "%20");
		}
		catch (Exception e) {  }
		// A mode of -1 produces an empty ul attribute, and any other mode is written in decimal.
		// The encoded SSID is then also XML-escaped, while the key is only XML-escaped.
		String body = "<networks><wifi><device><mode ul=\"" + ((mode == -1) ? "":Integer.valueOf(mode)) + "\" />"
				+ "<securityMode ul=\"" + securityMode + "\" />"
				+ "<ssid s=\"" + escapeXmlAttribute(ssid) + "\" />"
				+ "<key s=\"" + escapeXmlAttribute(key) + "\" />"
				+ "</device></wifi></networks>";
		CommManagerRequestBase request = new IzonCommManagerRequest();

		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_WIFI_NETWORKS);

		// POSTs to the same wifi networks path that getWifiNetworks reads, with the slow timeout.
		// The request is returned without checking startRequest's result.
		request.startRequest(urlString, body, CommManagerRequestBase.MethodType.HTTP_POST, mDeviceUserName, mDevicePassword,
							 IzonCommandsDefns.kIzonMaxAttempts,
							 priority,
							 IzonCommandsDefns.kIzonSlowTimeoutSeconds,
							 mCommManager, completionQueue, new CommManagerResponseHandler()
						 {
							 @Override
							 public void processResponse(StatusBase status, byte[] responseData)
							 {
								 processAndParseResponse(status, responseData);

								 if (completion != null)
								 {
									 completion.processResponse(status, null);
								 }
							 }
						 });

		return request;
    }

	@Override public CommManagerRequestBase setRapidThumbnailSettings(String cameraURL, RapidThumbnailSettings rapidThumbnailSettings,
			CommManagerRequestPriority priority, ExecutorService completionQueue, final GenericCompletionBlockHandler completion)
	{
		// Frequency and quality are inserted exactly as the settings object supplies them; only
		// the enabled flag is converted, to "1" or "0".
		String thumbEnabledString = rapidThumbnailSettings.isEnabled() ? "1" : "0";
		String body = "<uploaders><thumbs><enable b=\"" + thumbEnabledString + "\"/>"
				+ "<frequency ul=\"" + rapidThumbnailSettings.getFrequencyInHertz() + "\"/>"
				+ "<format s=\"" + rapidThumbnailSettings.getQualityString() + "\"/>"
				+ "</thumbs></uploaders>";

		String urlString = constructIzonURLString(cameraURL, IzonCommandsDefns.IzonWebserviceProperty.IZON_WEBSERVICE_PROPERTY_RAPID_THUMBNAIL_SETTINGS);

		return setCameraPropertyCommon(urlString, body, priority, completionQueue, completion);
	}

	@Override public void cleanup()
    {
		// Only delegates to the superclass; this class adds no cleanup steps of its own.
		super.cleanup();
    }

}
