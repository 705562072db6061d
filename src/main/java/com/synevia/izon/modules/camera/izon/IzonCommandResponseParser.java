/*
 * Turns a camera's XML reply to a command into typed results, which callers then fetch through
 * getters. parseResponse walks the pull-parser events once. The "ul" attribute of "res" becomes
 * the status code, opening tags create response objects or pick a section, and closing tags copy
 * their attribute values into whatever the earlier tags set up. All results live in instance
 * fields, so a getter gives the reply's result only after parseResponse has run on the same
 * instance. Single-value results share one slot, and the last matching element overwrites it.
 * Unless parsing stopped early, each getter writes an error into the StatusBase when its result is
 * missing.
 */
package com.synevia.izon.modules.camera.izon;

import com.synevia.izon.common.StatusBase;
import com.synevia.izon.modules.camera.MotionRegion;
import com.synevia.izon.modules.camera.responsehandlers.CameraFirmwareVersionResponse;
import com.synevia.izon.modules.camera.responsehandlers.CameraLastUpdateResponse;
import com.synevia.izon.modules.camera.responsehandlers.CameraSyncStateResponse;
import com.synevia.izon.modules.camera.responsehandlers.WifiNetworksResponse;
import com.synevia.izon.modules.camera.responsehandlers.WifiStatusResponse;
import com.synevia.izon.utils.Utils;
import com.synevia.izon.utils.encryption.RSAEncryptionKey;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class IzonCommandResponseParser {
    /**
     * Used as the status domain for every code this parser writes.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Starts true, so getters called before any parse leave the status alone. parseResponse clears
     * it and sets it again when "res" carries a non-zero code, which both stops the event loop and
     * stops getters from overwriting the status.
     */
    private boolean mQuit = true;

    // XML parsing helpers
    private Object mGenericParsedObject;
    /**
     * Remembers the section opened last ("audio", "motion", "leds", "alarms", "remoteaccess",
     * "iv", "encryption" or "thumbnail"), so the shared "enable" element and the "type" and
     * "frequency" elements know where their value belongs. Closing "enable" puts it back to
     * UNINIT.
     */
    private CurrentElementType mCurrentElementType = CurrentElementType.UNINIT;

    // Encryption tags
    private RSAEncryptionKey mRSAEncryptionKey;

    // Getting response helpers
    private boolean mRegionAlreadySet;
    /**
     * Created by a "sync" tag, or lazily by the first sync-related element that needs it. While it
     * exists, "id", "sname", "number" and "typeid" no longer fill the shared slot.
     */
    private CameraSyncStateResponse mCameraSyncStateResponse;
    private CameraFirmwareVersionResponse mCameraFirmwareVersionResponse;
    private WifiNetworksResponse mWifiNetworksResponse;
    /**
     * The network entry being filled. Each "device" start tag replaces it, and it is appended to
     * mWifiNetworksResponse when that tag closes.
     */
    private WifiNetworksResponse.WifiDeviceResponse mWifiDeviceResponse;
    private WifiStatusResponse mWifiStatusResponse;
    private CameraLastUpdateResponse mCameraLastUpdateResponse;

    public IzonCommandResponseParser() {}

    /**
     * Parses one reply and records the results in fields. XML and I/O failures are written into
     * status as code 5000 with the exception message instead of being thrown. Only mQuit is reset
     * here, so the other fields keep values from an earlier call on the same instance.
     */
    public void parseResponse(StatusBase status, byte response[]) {
        try {
            // Start XML source parsing.
            mQuit = false;

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser myParser = factory.newPullParser();

            // The bytes are decoded with the platform default charset.
            myParser.setInput(new StringReader(new String(response) ) );

            // The loop ends at the end of the document, or as soon as a non-zero "res" code sets
            // mQuit, so any elements after such a "res" are ignored.
            for (int eventType = myParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT && !mQuit;
                 eventType = myParser.next()){
                // getName is null for events such as the start of the document and text, which is
                // why it is only compared inside the tag cases.
                String name=myParser.getName();
                switch (eventType){
                    case XmlPullParser.START_TAG:
                        if (name.equals("res")) {
                            // For example, ul="0" gives code 0 and parsing goes on, while ul="3"
                            // gives 3 and the loop stops after this event. A missing or
                            // non-numeric attribute makes parseInt throw NumberFormatException,
                            // which this method does not catch.
                            status.setCode(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                            status.setDomain(TAG);
                            mQuit = (status.getCode() != 0);
                        }

                        if (name.equals("sync")) {
                            mCameraSyncStateResponse = new CameraSyncStateResponse();
                        }

                        // These tags only choose a section; the values themselves arrive on the
                        // closing tags below.
                        if (name.equals("audio")) {
                            mCurrentElementType = CurrentElementType.AUDIO;
                        }
                        if (name.equals("motion")) {
                            mCurrentElementType = CurrentElementType.MOTION;
                        }
                        if (name.equals("leds")) {
                            mCurrentElementType = CurrentElementType.LEDS;
                        }
                        if (name.equals("alarms")) {
                            mCurrentElementType = CurrentElementType.ALARMS;
                        }
                        if (name.equals("remoteaccess")) {
                            mCurrentElementType = CurrentElementType.REMOTE_ACCESS;
                        }
                        if (name.equals("iv")) {
                            mCurrentElementType = CurrentElementType.IV;
                        }
                        if (name.equals("encryption")) {
                            mCurrentElementType = CurrentElementType.ENCRYPTION;
                        }

                        // The key object must exist before "exponent", "modulus" and "pubkey"
                        // close, because those setters use it directly.
                        if (name.equals("key")) {
                            mRSAEncryptionKey = new RSAEncryptionKey();
                        }

                        if (name.equals("firmware")) {
                            mCameraFirmwareVersionResponse = new CameraFirmwareVersionResponse();
                        }

                        // The networks list is created once per instance, at the first "device".
                        // Each device then gets a new entry bound to that list as an inner-class
                        // instance.
                        if (name.equals("device")) {
                            if (mWifiNetworksResponse == null) {
                                mWifiNetworksResponse = new WifiNetworksResponse();
                            }
                            mWifiDeviceResponse = mWifiNetworksResponse.new WifiDeviceResponse();
                        }
                        if (name.equals("conn")) {
                            mWifiStatusResponse = new WifiStatusResponse();
                        }

                        if (name.equals("lastupdate")) {
                            mCameraLastUpdateResponse = new CameraLastUpdateResponse();
                        }
                        // The date parts are read on their start tags and are ignored unless a
                        // "lastupdate" tag came before them.
                        if (name.equals("day")) {
                            if (mCameraLastUpdateResponse != null) {
                                mCameraLastUpdateResponse.setDay(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                            }
                        }
                        if (name.equals("year")) {
                            if (mCameraLastUpdateResponse != null) {
                                mCameraLastUpdateResponse.setYear(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                            }
                        }
                        if (name.equals("month")) {
                            if (mCameraLastUpdateResponse != null) {
                                mCameraLastUpdateResponse.setMonth(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                            }
                        }
                        if (name.equals("hours")) {
                            if (mCameraLastUpdateResponse != null) {
                                mCameraLastUpdateResponse.setHours(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                            }
                        }
                        if (name.equals("minutes")) {
                            if (mCameraLastUpdateResponse != null) {
                                mCameraLastUpdateResponse.setMinutes(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                            }
                        }
                        if (name.equals("seconds")) {
                            if (mCameraLastUpdateResponse != null) {
                                mCameraLastUpdateResponse.setSeconds(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                            }
                        }
                        // The thumbnail section is entered only inside a sync reply; otherwise the
                        // current section is left as it was.
                        if (name.equals("thumbnail")) {
                            if (mCameraSyncStateResponse != null) {
                                mCurrentElementType = CurrentElementType.RAPID_THUMBNAIL_SETTINGS;
                                mCameraSyncStateResponse.createRapidThumbnailSettings();
                            }
                        }
                        break;
                    // Values are taken when each element closes. The checks are independent ifs,
                    // so one name can match several blocks, which run in order.
                    case XmlPullParser.END_TAG:
                        // These four share the generic slot and are stored only when no sync
                        // response exists, so inside a sync reply they leave the slot untouched.
                        if (name.equals("id") || name.equals("sname") || name.equals("number") || name.equals("typeid")) {
                            if (mCameraSyncStateResponse == null) {
                                mGenericParsedObject = myParser.getAttributeValue(null, "s");
                            }
                        }

                        // Only counted while the alarms section is current; an "enable" closing
                        // first would already have reset the section to UNINIT.
                        if (name.equals("type") && mCurrentElementType == CurrentElementType.ALARMS) {
                            mGenericParsedObject = myParser.getAttributeValue(null, "s");
                        }
                        if (name.equals("sw_version")) {
                            mCameraFirmwareVersionResponse.setSWVersion(myParser.getAttributeValue(null, "s"));
                        }
                        if (name.equals("upgraded_sw_version")) {
                            if (mCameraFirmwareVersionResponse != null) {
                                mCameraFirmwareVersionResponse.setUpgradedSWVersion(myParser.getAttributeValue(null, "s"));
                            }
                        }
                        // The identifier goes both to the generic slot, for getCameraName, and to
                        // the sync response when one exists.
                        if (name.equals("identifier")) {
                            mGenericParsedObject = myParser.getAttributeValue(null, "s");
                            if (mCameraSyncStateResponse != null) {
                                mCameraSyncStateResponse.setIdentifier((String)mGenericParsedObject);
                            }
                        }
                        // The "b" attribute is compared with "1", so "1" means true and any other
                        // value, including "0", means false. The value goes to the object for the
                        // current section, and the section is reset afterwards, so only the first
                        // "enable" of a section is counted.
                        if (name.equals("enable")) {
                            switch (mCurrentElementType) {
                                case AUDIO:
                                    if (mCameraSyncStateResponse == null) {
                                        mCameraSyncStateResponse = new CameraSyncStateResponse();
                                    }
                                    mCameraSyncStateResponse.setAudioTriggerEnabled(myParser.getAttributeValue(null, "b").equals("1"));
                                    break;
                                case MOTION:
                                    if (mCameraSyncStateResponse == null) {
                                        mCameraSyncStateResponse = new CameraSyncStateResponse();
                                    }
                                    mCameraSyncStateResponse.setMotionTriggerEnabled(myParser.getAttributeValue(null, "b").equals("1"));
                                    break;
                                case LEDS:
                                    if (mCameraSyncStateResponse == null) {
                                        mCameraSyncStateResponse = new CameraSyncStateResponse();
                                    }
                                    mCameraSyncStateResponse.setLEDEnabled(myParser.getAttributeValue(null, "b").equals("1"));
                                    break;
                                case REMOTE_ACCESS:
                                    if (mCameraSyncStateResponse == null) {
                                        mCameraSyncStateResponse = new CameraSyncStateResponse();
                                    }
                                    mCameraSyncStateResponse.setRemoteAccessEnabled(myParser.getAttributeValue(null, "b").equals("1"));
                                    break;
                                case IV:
                                    if (mCameraSyncStateResponse == null) {
                                        mCameraSyncStateResponse = new CameraSyncStateResponse();
                                    }
                                    mCameraSyncStateResponse.setIVUploaderEnabled(myParser.getAttributeValue(null, "b").equals("1"));
                                    break;
                                case ENCRYPTION:
                                    // Encryption state is returned through the shared slot as a
                                    // Boolean and read back by getPasswordState.
                                    mGenericParsedObject = Boolean.valueOf(myParser.getAttributeValue(null, "b").equals("1"));
                                    break;
                                case RAPID_THUMBNAIL_SETTINGS:
                                    mCameraSyncStateResponse.setRapidThumbnailEnable(myParser.getAttributeValue(null, "b").equals("1"));
                                    break;
                                default:
                                    // Unexpected/unhandled. Do nothing.
                                    break;
                            }
                            // After this reset, later elements such as "frequency" or "type" no
                            // longer see the section once its "enable" has closed.
                            mCurrentElementType = CurrentElementType.UNINIT;
                        }
                        if (name.equals("threshold")) {
                            if (mCameraSyncStateResponse == null) {
                                mCameraSyncStateResponse = new CameraSyncStateResponse();
                            }
                            mCameraSyncStateResponse.setAudioThreshold(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                        }

                        if (name.equals("roiThreshold")) {
                            if (mCameraSyncStateResponse == null) {
                                mCameraSyncStateResponse = new CameraSyncStateResponse();
                            }
                            mCameraSyncStateResponse.setROIThreshold(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                        }

                        // Only the first region is used per parser instance, because the flag is
                        // never cleared.
                        if (name.equals("region") && !mRegionAlreadySet) {
                            mRegionAlreadySet = true;
                            // Coordinates are multiplied by the conversion factor and truncated.
                            // With x1=2, y1=3, x2=10, y2=8 and a factor of 16, the region gets 32,
                            // 48, 160 and 128.
                            float convFactor = IzonCommandUtils.getMotionRegionCellConversionFactor();

                            int xOrigin = (int)(Integer.parseInt(myParser.getAttributeValue(null, "x1")) * convFactor);
                            int yOrigin = (int)(Integer.parseInt(myParser.getAttributeValue(null, "y1")) * convFactor);
                            int width = (int)(Integer.parseInt(myParser.getAttributeValue(null, "x2")) * convFactor);
                            int height = (int)(Integer.parseInt(myParser.getAttributeValue(null, "y2")) * convFactor);

                            if (mCameraSyncStateResponse == null) {
                                mCameraSyncStateResponse = new CameraSyncStateResponse();
                            }

                            // The scaled x2 and y2 go in as the third and fourth constructor
                            // arguments.
                            mCameraSyncStateResponse.setMotionRegion(new MotionRegion(xOrigin, yOrigin, width, height));
                        }

                        if (name.equals("fliph")) {
                            if (mCameraSyncStateResponse == null) {
                                mCameraSyncStateResponse = new CameraSyncStateResponse();
                            }
                            mCameraSyncStateResponse.setFlipHEnabled(myParser.getAttributeValue(null, "b").equals("1"));
                        }
                        if (name.equals("flipv")) {
                            if (mCameraSyncStateResponse == null) {
                                mCameraSyncStateResponse = new CameraSyncStateResponse();
                            }
                            mCameraSyncStateResponse.setFlipVEnabled(myParser.getAttributeValue(null, "b").equals("1"));
                        }
                        // A "mode" outside any Wi-Fi reply is taken as the IR LED mode. Once a
                        // networks or status response exists, the later "mode" block handles it
                        // instead.
                        if (name.equals("mode") && mWifiNetworksResponse == null && mWifiStatusResponse == null) {
                            if (mCameraSyncStateResponse == null) {
                                mCameraSyncStateResponse = new CameraSyncStateResponse();
                            }
                            mCameraSyncStateResponse.setIRLEDMode(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                        }

                        // Closing "firmware" only fills the sync response's firmware string; the
                        // opening tag created a separate firmware version object.
                        if (name.equals("firmware")) {
                            if (mCameraSyncStateResponse != null) {
                                mCameraSyncStateResponse.setFirmware(myParser.getAttributeValue(null, "s"));
                            }
                        }

                        if (name.equals("ydaemonstate")) {
                            // Stored as an Integer and read back by getYoicsDaemonState.
                            mGenericParsedObject = Integer.parseInt(myParser.getAttributeValue(null, "l"));
                        }

                        if (name.equals("on")) {
                            // Stored as a Boolean for getCameraState.
                            mGenericParsedObject = Boolean.valueOf(myParser.getAttributeValue(null, "b").equals("1"));
                        }

                        if (name.equals("exponent")) {
                            mRSAEncryptionKey.setExponent(myParser.getAttributeValue(null, "ul"));
                        }
                        if (name.equals("modulus")) {
                            mRSAEncryptionKey.setModulus(myParser.getAttributeValue(null, "s"));
                        }
                        if (name.equals("pubkey")) {
                            mRSAEncryptionKey.setPubKey(myParser.getAttributeValue(null, "s"));
                        }

                        // Network text fields are URL-decoded through Utils before they are
                        // stored.
                        if (name.equals("bssid")) {
                            mWifiDeviceResponse.setBssid(Utils.urlDecode(myParser.getAttributeValue(null, "s")));
                        }
                        if (name.equals("connected")) {
                            mWifiDeviceResponse.setConnected(myParser.getAttributeValue(null, "b").equals("1"));
                        }
                        if (name.equals("capability")) {
                            mWifiDeviceResponse.setCapability(Utils.urlDecode(myParser.getAttributeValue(null, "s")));
                        }
                        // In a networks reply the SSID is URL-decoded into the current device; the
                        // block further down stores it undecoded for a status reply.
                        if (name.equals("ssid")) {
                            if (mWifiNetworksResponse != null) {
                                mWifiDeviceResponse.setSsid(Utils.urlDecode(myParser.getAttributeValue(null, "s")));
                            }
                        }
                        // A networks reply takes priority: while mWifiNetworksResponse exists, the
                        // mode goes to the current device even if a status response also exists.
                        if (name.equals("mode")) {
                            if (mWifiNetworksResponse != null) {
                                mWifiDeviceResponse.setMode(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                            } else if (mWifiStatusResponse != null) {
                                mWifiStatusResponse.setMode(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                            }
                        }
                        // In a networks reply the frequency is kept as decoded text. Outside one
                        // it is used only in the thumbnail section, where it is parsed as an
                        // integer.
                        if (name.equals("frequency")) {
                            if (mWifiNetworksResponse != null) {
                                mWifiDeviceResponse.setFrequency(Utils.urlDecode(myParser.getAttributeValue(null, "s")));
                            } else if (mCurrentElementType == CurrentElementType.RAPID_THUMBNAIL_SETTINGS) {
                              if (mCameraSyncStateResponse != null) {
                                  mCameraSyncStateResponse.setRapidThumbnailFrequency(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                              }
                            }
                        }
                        if (name.equals("sigstrength")) {
                            mWifiDeviceResponse.setSignalStrength(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                        }
                        if (name.equals("bitrate")) {
                            mWifiDeviceResponse.setBitRate(Utils.urlDecode(myParser.getAttributeValue(null, "s")));
                        }
                        if (name.equals("securityMode")) {
                            if (mWifiNetworksResponse != null) {
                                mWifiDeviceResponse.addSecurityMode(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                            }
                        }
                        // Adds the finished device, so devices appear in the order they close.
                        if (name.equals("device")) {
                            mWifiNetworksResponse.addDevice(mWifiDeviceResponse);
                        }

                        // Applies only to a connection status reply, that is, when no networks
                        // list was created.
                        if (name.equals("ssid")) {
                            if (mWifiNetworksResponse == null && mWifiStatusResponse != null) {
                                mWifiStatusResponse.setSsid(myParser.getAttributeValue(null, "s"));
                            }
                        }
                        if (name.equals("securityMode")) {
                            if (mWifiNetworksResponse == null && mWifiStatusResponse != null) {
                                mWifiStatusResponse.setSecurityMode(Integer.parseInt(myParser.getAttributeValue(null, "ul")));
                            }
                        }
                        // An empty "ul" counts as zero: "" becomes "0", so the strength is 0.
                        if (name.equals("strength")) {
                            String val = myParser.getAttributeValue(null, "ul");
                            mWifiStatusResponse.setStrength(Integer.parseInt(val.equals("") ? "0" : val));
                        }
                        if (name.equals("previousStatus")) {
                            mWifiStatusResponse.setPreviousStatus(myParser.getAttributeValue(null, "s"));
                        }

                        // Any "format" element sets the thumbnail format while a sync response
                        // exists, whatever the current section.
                        if (name.equals("format")) {
                            if (mCameraSyncStateResponse != null) {
                                mCameraSyncStateResponse.setRapidThumbnailFormat(myParser.getAttributeValue(null, "s"));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            // Both failures report the same code 5000 with the exception message. Unless a
            // non-zero "res" was already read, mQuit is still false, so a later getter may replace
            // this message when its result is missing.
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
     * Reports a missing element only when the shared slot is empty and parsing was not stopped by
     * a non-zero "res"; src names the element in the message.
     */
    private void setStatus(StatusBase status, String src) {
        if (!mQuit && mGenericParsedObject == null) {
            status.setCode(5000);
            status.setMessage("Unable to extract the following element/attribute from the XML response: " + src);
            status.setDomain(TAG);
        }
    }

    /**
     * Returns the shared slot cast to String. The caller must use the getter that matches the
     * command, because the slot holds whatever element last set it, and a value of another type
     * throws ClassCastException.
     */
    public String getUID(StatusBase status) {
        setStatus(status, "id");
        return (String)mGenericParsedObject;
    }

    public String getThumbnailURL(StatusBase status) {
        setStatus(status, "sname");
        return (String)mGenericParsedObject;
    }

    public String getCameraName(StatusBase status) {
        setStatus(status, "identifier");
        return (String)mGenericParsedObject;
    }

    /**
     * Object getters check their own field first. Because setStatus looks only at the shared slot,
     * an error is reported only when the field is null and that slot is also empty.
     */
    public CameraSyncStateResponse getCameraSyncStateResponse(StatusBase status) {
        if (!mQuit && mCameraSyncStateResponse == null) {
            setStatus(status, "sync");
        }
        return mCameraSyncStateResponse;
    }

    public WifiNetworksResponse getWifiNetworksResponse(StatusBase status) {
        if (!mQuit && mWifiNetworksResponse == null) {
            setStatus(status, "wifi");
        }
        return mWifiNetworksResponse;
    }

    public WifiStatusResponse getWifiStatusResponse(StatusBase status) {
        if (!mQuit && mWifiStatusResponse == null) {
            setStatus(status, "wifi");
        }

        return mWifiStatusResponse;
    }

    public CameraLastUpdateResponse getCameraLastUpdateResponse(StatusBase status) {
        if (!mQuit && mCameraLastUpdateResponse == null) {
            setStatus(status, "lastupdate");
        }
        return mCameraLastUpdateResponse;
    }

    public String getSerialNumber(StatusBase status) {
        setStatus(status, "number");
        return (String)mGenericParsedObject;
    }

    public CameraFirmwareVersionResponse getFirmwareVersion(StatusBase status) {
        if (!mQuit && mCameraFirmwareVersionResponse == null) {
            setStatus(status, "firmware");
        }
        return mCameraFirmwareVersionResponse;
    }

    /**
     * Returns null, without touching any status, when no "firmware" tag was opened.
     */
    public String getUpgradedFirmwareVersion() {
        return (mCameraFirmwareVersionResponse == null) ? null : mCameraFirmwareVersionResponse.getUpgradedSWVersion();
    }

    public String getDeviceType(StatusBase status) {
        setStatus(status, "typeid");
        return (String)mGenericParsedObject;
    }

    public Integer getYoicsDaemonState(StatusBase status) {
        setStatus(status, "ydaemonstate");
        return (Integer)mGenericParsedObject;
    }

    public Boolean getCameraState(StatusBase status) {
        setStatus(status, "on");
        return (Boolean)mGenericParsedObject;
    }

    public String getAlarmsState(StatusBase status) {
        setStatus(status, "type");
        return (String)mGenericParsedObject;
    }

    /**
     * Filled by the "enable" element inside the "encryption" section.
     */
    public Boolean getPasswordState(StatusBase status) {
        setStatus(status, "encryption");
        return (Boolean)mGenericParsedObject;
    }

    /**
     * The key is created by a "key" tag and filled in by "exponent", "modulus" and "pubkey".
     */
    public RSAEncryptionKey getRSAEncryptionKey(StatusBase status) {
        if (!mQuit && mRSAEncryptionKey == null) {
            setStatus(status, "key");
        }
        return mRSAEncryptionKey;
    }

    /**
     * Inner class behaviour for helping in XML parsing.
     */
    private enum CurrentElementType {
        /**
         * UNINIT means no section is current; it is also the value after each "enable" closes.
         */
        UNINIT, AUDIO, MOTION, LEDS, REMOTE_ACCESS, IV, ENCRYPTION, ALARMS, RAPID_THUMBNAIL_SETTINGS;
    }
}
