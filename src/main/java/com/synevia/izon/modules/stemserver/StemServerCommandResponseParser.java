/*
 * Turns a server XML reply into response objects and reports problems through a caller-supplied
 * StatusBase. parseResponse walks the reply once with a pull parser. Opening account, events or
 * top-level device tags copy the server's status into the StatusBase and stop parsing on a
 * non-success code. Closing tags fill the login, account, device, alert and firmware results held
 * in fields. The getters are then called on the same instance: each returns what was captured and,
 * if parsing ended without a server failure and nothing was found, writes code 5000 naming the
 * missing element.
 */
package com.synevia.izon.modules.stemserver;

import com.synevia.izon.common.StatusBase;
import com.synevia.izon.models.AlertEvent;
import com.synevia.izon.models.Camera;
import com.synevia.izon.models.RapidThumbnailSettings;
import com.synevia.izon.modules.stemserver.responsehandlers.AccountStatusResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.AlertEventResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.AlertUpdateResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.FirmwareAvailableResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.LoginResponse;
import com.synevia.izon.modules.stemserver.responsehandlers.RetrieveAccountDetailsResponse;
import com.synevia.izon.utils.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance holds the results of one parse; fields are never cleared, so a second parseResponse
 * call adds cameras and alerts to those already held.
 */
public class StemServerCommandResponseParser {
    private final String TAG = getClass().getSimpleName();

    /**
     * setStatus appends the element name, so a missing login gives this text followed by "login".
     */
    private final String EXCEPTION_MSG = "Unable to extract the following element/attribute from the XML response: ";

    /* Current parsing information */
    private String mGenericParsedObject;
    private LoginResponse mLoginResponse;
    private AccountStatusResponse mAccountStatusResponse;

    /**
     * -1 marks that no count element has been seen; getAlertCount relies on it as the not-found
     * value.
     */
    private int mAlertCount = -1;

    private FirmwareAvailableResponse mFirmwareAvailableResponse;
    /**
     * Filled newest-first, because each parsed device is inserted at index 0.
     */
    private ArrayList<Camera> mCameras = new ArrayList<Camera>();

    /**
     * Created up front so get, count and event tags can be stored as they arrive, and so
     * getAlertEventResponse and getAlertUpdateResponse never return null.
     */
    private AlertEventResponse mAlertEventResponse = new AlertEventResponse();
    private AlertUpdateResponse mAlertUpdateResponse = new AlertUpdateResponse();
    private RetrieveAccountDetailsResponse mRetrieveAccountDetailsResponse;

    /* Tracks whether we are inside an account devices list, where device tags describe cameras */
    private boolean mParsingAccountDevices;
    /**
     * Starts true, so getters called before parseResponse leave the status untouched.
     */
    private boolean mQuit = true;

    public StemServerCommandResponseParser() {
    }

    /**
     * Fills the fields from the reply and writes the server status, or code 5000 on a parse or
     * read error, into the given status.
     */
    public void parseResponse(StatusBase status, byte[] response) {
        try {
            mQuit = false;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser myParser = factory.newPullParser();
            // new String(byte[]) decodes with the platform default charset.
            myParser.setInput(new StringReader(new String(response)));
            int event = myParser.getEventType();
            String text = null;
            // Ends at the end of the document, or as soon as a non-success status sets mQuit.
            while (event != XmlPullParser.END_DOCUMENT && !mQuit) {
                // getName is null for TEXT events; it is only compared inside the START_TAG and
                // END_TAG cases.
                String name = myParser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Reset so that at a thumb end tag, text holds only what followed its own
                        // start tag. For example, <thumb>abc</thumb> gives "abc", while an empty
                        // thumb leaves null.
                        text = null;
                        // A device tag carries a status only outside a device list; inside one,
                        // device tags describe cameras and are read at their end tags.
                        if (name.equals("account") || name.equals("events") || (!mParsingAccountDevices && name.equals("device"))) {
                            // A missing or non-numeric status attribute makes parseInt throw
                            // NumberFormatException, which is not caught here and reaches the
                            // caller.
                            status.setCode(Integer.parseInt(myParser.getAttributeValue(null, "status")));
                            status.setMessage(myParser.getAttributeValue(null, "error"));
                            status.setDomain(TAG);
                            // On failure mQuit ends the loop and also stops the getters from
                            // replacing the server's message with a missing-element message.
                            mQuit = (status.getCode() != StemServerCommandDefns.kSuccess);
                        } else if (name.equals("get")) {
                            mAlertEventResponse.setTotalCount(Integer.parseInt(myParser.getAttributeValue(null, "totalEvents")));
                        } else if (name.equals("accountdevices") || name.equals("accountdevice")) {
                            // Either tag sets the flag, but only the closing accountdevices tag
                            // clears it.
                            mParsingAccountDevices = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (name.equals("login")) {
                            mLoginResponse = new LoginResponse();
                            mLoginResponse.setAccountID(myParser.getAttributeValue(null, "accountid"));
                            mLoginResponse.setAccountStatus(myParser.getAttributeValue(null, "scstatus"));
                        } else if (name.equals("status")) {
                            mAccountStatusResponse = new AccountStatusResponse();
                            mAccountStatusResponse.setType(myParser.getAttributeValue(null, "type"));
                            mAccountStatusResponse.setMessage(myParser.getAttributeValue(null, "message"));
                        } else if (name.equals("addaccount")) {
                            // Shares mGenericParsedObject with thumb, so getAccountId and
                            // getThumbnailString both return this one field.
                            mGenericParsedObject = myParser.getAttributeValue(null, "accountid");
                        } else if (name.equals("thumb")) {
                            mGenericParsedObject = text;
                        } else if (name.equals("getaccount")) {
                            mRetrieveAccountDetailsResponse = new RetrieveAccountDetailsResponse();
                            mRetrieveAccountDetailsResponse.setAccountStatus(myParser.getAttributeValue(null, "scStatus"));
                            mRetrieveAccountDetailsResponse.setFirstname(myParser.getAttributeValue(null, "scFirstName"));
                            mRetrieveAccountDetailsResponse.setLastname(myParser.getAttributeValue(null, "scLastName"));
                            mRetrieveAccountDetailsResponse.setPostalCode(myParser.getAttributeValue(null, "scPostalCode"));
                            mRetrieveAccountDetailsResponse.setDevicePassword(myParser.getAttributeValue(null, "scPassword"));
                            mRetrieveAccountDetailsResponse.setRemoteUsername(myParser.getAttributeValue(null, "scRemoteAccount"));
                            mRetrieveAccountDetailsResponse.setRemotePassword(myParser.getAttributeValue(null, "scRemotePassword"));
                        } else if (name.equals("accountdevices")) {
                            /* We are no longer parsing devices */
                            mParsingAccountDevices = false;
                        } else if (name.equals("device")) {
                            /* Device tags without an address are skipped. */
                            if (myParser.getAttributeValue(null, "scDeviceAddress") != null) {
                                // Only reached when scDeviceAddress is present; that address also
                                // becomes the MAC address.
                                Camera camera = new Camera();
                                camera.setFirmwareVersion(myParser.getAttributeValue(null, "scFirmwareVersion"));
                                camera.setLastIPAddress(myParser.getAttributeValue(null, "scLastAddress"));
                                camera.setMacAddress(myParser.getAttributeValue(null, "scDeviceAddress"));
                                camera.setName(myParser.getAttributeValue(null, "scName"), false);
                                camera.setPushAudio(myParser.getAttributeValue(null, "scPushAudio"));
                                camera.setPushVideo(myParser.getAttributeValue(null, "scPushVideo"));
                                camera.setSerialNumber(myParser.getAttributeValue(null, "scSerialNumber"));
                                camera.setSSID(myParser.getAttributeValue(null, "scSSID"));
                                camera.setStatus(myParser.getAttributeValue(null, "scStatus"));
                                camera.setCameraStatus(myParser.getAttributeValue(null, "scCameraStatus"));
                                // scPosition and scFirmwareTimer must be present and numeric, or
                                // parseInt throws.
                                camera.setPosition(Integer.parseInt(myParser.getAttributeValue(null, "scPosition")));
                                camera.setTimeZone(myParser.getAttributeValue(null, "scTimeZone"));

                                camera.setDescription(myParser.getAttributeValue(null, "scDescription"));
                                camera.setDeviceTypeId(myParser.getAttributeValue(null, "scDeviceTypeId"));
                                camera.setDateCreated(myParser.getAttributeValue(null, "scDateCreated"));
                                camera.setDateStatus(Utils.stringToDateStemGMT(myParser.getAttributeValue(null, "scdateStatus"))); //NOTE: GMT
                                camera.setFirmwareTimer(Integer.parseInt(myParser.getAttributeValue(null, "scFirmwareTimer")));

                                // scFeature1 must be present; only the exact value "1" enables
                                // HTTPS.
                                camera.setHttpsEnabled(myParser.getAttributeValue(null, "scFeature1").equals("1"));
                                camera.setFirmwareMinVer(myParser.getAttributeValue(null, "scFeature2"));
                                camera.setServerRapidThumbnailSettings(new RapidThumbnailSettings(myParser.getAttributeValue(null, "scFeature3")));

                                // A camera in the middle of an update has its status date
                                // backdated by the firmware timer, which replaces scdateStatus.
                                // For example, a timer of 90 gives the current GMT time minus
                                // 90000 ms.
                                if (camera.getStatus().equals("Updating")) {
                                    camera.setDateStatus(new Date(Utils.getDateGMT().getTime() - (camera.getFirmwareTimer() * 1000)));
                                }

                                // Inserting at 0 reverses document order, so getCamera returns the
                                // last device in the reply.
                                mCameras.add(0, camera);
                            }
                        } else if (name.equals("count")) {
                            // The same value goes into mAlertCount and both alert responses, so
                            // whichever response the caller uses sees the new count.
                            mAlertCount = Integer.parseInt(myParser.getAttributeValue(null, "count"));
                            mAlertEventResponse.setNewCount(mAlertCount);
                            mAlertUpdateResponse.setNewCount(mAlertCount);
                        } else if (name.equals("event")) {
                            AlertEvent ae = new AlertEvent();
                            ae.setEventId(myParser.getAttributeValue(null, "eventid"));
                            ae.setDeviceAddress(myParser.getAttributeValue(null, "deviceaddress"));
                            ae.setType(myParser.getAttributeValue(null, "type"));
                            ae.setStatus(myParser.getAttributeValue(null, "status"));
                            ae.setTimestamp(myParser.getAttributeValue(null, "timestamp"));
                            ae.setDurationInSeconds(Integer.parseInt(myParser.getAttributeValue(null, "duration")));
                            ae.setDateCreated(myParser.getAttributeValue(null, "datecreated"));

                            String attr = myParser.getAttributeValue(null, "locked");
                            // Missing or any value other than "1" means unlocked.
                            ae.setLocked(attr != null && attr.equals("1"));

                            ae.setEventStatus(myParser.getAttributeValue(null, "eventStatus"));
                            ae.setThumbnailURL(myParser.getAttributeValue(null, "thumbURL"));
                            ae.setVideoURL(myParser.getAttributeValue(null, "videoUrl"));
                            // Alerts are appended in document order, unlike cameras.
                            mAlertEventResponse.addAlertToList(ae);
                        } else if (name.equals("update")) {
                            mAlertUpdateResponse.setCurrentLocks(Integer.parseInt(myParser.getAttributeValue(null, "locks")));
                            mAlertUpdateResponse.setMaxLocks(Integer.parseInt(myParser.getAttributeValue(null, "maxlocks")));
                        } else if (name.equals("fw")) {
                            mFirmwareAvailableResponse = new FirmwareAvailableResponse();
                            mFirmwareAvailableResponse.setVersion(myParser.getAttributeValue(null, "version"));
                            mFirmwareAvailableResponse.setUrl(myParser.getAttributeValue(null, "url"));
                            // cu must be present; only "1" marks a complete upgrade.
                            mFirmwareAvailableResponse.setCompleteUpgrade(myParser.getAttributeValue(null, "cu").equals("1"));
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Only the thumb element's text is kept, at its end tag.
                        text = myParser.getText();
                        break;
                }
                event = myParser.next();
            }
        } catch (XmlPullParserException e) {
            // Parse and read errors both use code 5000. mQuit stays false, so a later getter whose
            // result is absent can overwrite this message with a missing-element one.
            status.setCode(5000);
            status.setMessage(e.getLocalizedMessage());
            status.setDomain(TAG);
        } catch (IOException e) {
            status.setCode(5000);
            status.setMessage(e.getLocalizedMessage());
            status.setDomain(TAG);
        }
    }

    /**
     * Writes an error only if parsing was not stopped by a server status and no thumbnail or
     * account id was captured.
     */
    private void setStatus(StatusBase status, String attr) {
        // The check uses mGenericParsedObject whatever attr names. For example, if no login tag
        // was parsed but an account id or thumb text was captured, getLoginResponse writes no
        // error.
        if (!mQuit) {
            if (mGenericParsedObject == null) {
                status.setCode(5000);
                status.setMessage(EXCEPTION_MSG + attr);
                status.setDomain(TAG);
            }
        }
    }

    /*
     * Command Handlers
     */
    public String getAccountId(StatusBase status) {
        // Returns null when no addaccount tag was parsed.
        setStatus(status, "accountid");
        return mGenericParsedObject;
    }

    public LoginResponse getLoginResponse(StatusBase status) {
        if (!mQuit) {
            if (mLoginResponse == null) {
                setStatus(status, "login");
            }
        }
        return mLoginResponse;
    }

    public AccountStatusResponse getAccountStatusResponse(StatusBase status) {
        if (!mQuit) {
            if (mAccountStatusResponse == null) {
                setStatus(status, "status");
            }
        }
        return mAccountStatusResponse;
    }

    public RetrieveAccountDetailsResponse getAccountDetails(StatusBase status) {
        if (!mQuit) {
            if (mRetrieveAccountDetailsResponse == null) {
                setStatus(status, "getaccount");
            }
        }
        return mRetrieveAccountDetailsResponse;
    }

    public FirmwareAvailableResponse getFirmwareAvailable(StatusBase status) {
        if (!mQuit) {
            if (mFirmwareAvailableResponse == null) {
                setStatus(status, "firmware_all");
            }
        }
        return mFirmwareAvailableResponse;
    }

    public ArrayList<Camera> getCameras(StatusBase status) {
        if (!mQuit) {
            // An empty list counts as not found. The parser's own list is returned, so changes by
            // the caller alter this instance's state.
            if (mCameras.size() == 0) {
                setStatus(status, "device");
            }
        }
        return mCameras;
    }

    public Camera getCamera(StatusBase status) {
        if (!mQuit) {
            if (mCameras.size() == 0) {
                setStatus(status, "device");
            }
        }

        // Returns null when no device was parsed, otherwise the first entry, which is the device
        // parsed last.
        return (mCameras.size() == 0) ? null : mCameras.get(0);
    }

    public int getAlertCount(StatusBase status) {
        if (!mQuit) {
            // Returns -1 when no count tag was parsed.
            if (mAlertCount == -1) {
                setStatus(status, "count");
            }
        }
        return mAlertCount;
    }

    public String getThumbnailString(StatusBase status) {
        if (!mQuit) {
            if (mGenericParsedObject == null) {
                setStatus(status, "thumb");
            }
        }
        return mGenericParsedObject;
    }

    /**
     * Writes no status; if no matching tags were parsed, the response keeps its initial values.
     */
    public AlertEventResponse getAlertEventResponse() {
        return mAlertEventResponse;
    }

    public AlertUpdateResponse getAlertUpdateResponse() {
        return mAlertUpdateResponse;
    }
}
