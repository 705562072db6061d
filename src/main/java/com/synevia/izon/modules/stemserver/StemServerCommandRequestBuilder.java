/*
 * Builds the XML request bodies sent to the StemServer service. Each public method stores its
 * arguments in instance fields, then calls buildXMLString with an enum constant that selects one
 * private builder. That builder writes a root element (account, device or events) carrying the
 * token constant and credentials read from the Account singleton, followed by one or two command
 * child elements whose attributes come from the stored fields, Build, AppInfo or Account.
 * buildXMLString owns the serializer and writer, adds the XML declaration, closes the document and
 * returns the text. Arguments travel through shared fields that are never cleared, so one call on
 * an instance must finish before the next starts, and later calls still see earlier values.
 */
package com.synevia.izon.modules.stemserver;

import android.os.Build;
import android.util.Xml;

import com.synevia.izon.models.Account;
import com.synevia.izon.utils.AppInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class StemServerCommandRequestBuilder {
    /**
     * Written as the token attribute on the root element of every request this class builds.
     */
    private static final String UNIQUE_ID_KEY = "YOUR_SERVER_TOKEN";

    //-- StemServer Commands

    private enum XmlStringToBuild {
        /**
         * Each constant matches exactly one case in buildXMLString's switch, which has no default.
         * A constant added without a case would still produce a document, but it would hold only
         * the XML declaration.
         */
        CREATE_ACCOUNT,
        VALIDATE_ACCOUNT,
        LOG_IN,
        ACCOUNT_STATUS,
        RETRIEVE_ACCOUNT_DETAILS,
        CAMERAS_IN_ACCOUNT,
        CAMERA_IN_ACCOUNT,
        LOG_OUT,
        ALERT_COUNT,
        ALERTS_IN_ACCOUNT,
        UPDATE_ALL_ALERTS_IN_ACCOUNT,
        UPDATE_ALERT_IN_ACCOUNT,
        PUSH_CAMERA_TO_ACCOUNT,
        UPDATE_CAMERA_IN_ACCOUNT,
        DELETE_DEVICE,
        PUSH_APP_TOKEN,
        RETRIEVE_FIRMWARE,
        UPDATE_CAMERA_POSITIONS,
        ERROR_LOG,
        THUMBNAIL_FOR_CAMERA
    }

    /**
     * Read by the create, validate, delete-device, push-token and firmware builders, each using
     * different keys. A key missing from the map comes back as null from get.
     */
    private Map<String, String> mUserInfoMap;
    /**
     * When true, the cameras-in-account request gains yoicsConnect="yes". When false the attribute
     * is left out rather than sent with another value.
     */
    private boolean mYoicsConnect;
    /**
     * Optional. A null value leaves the ssid attribute out of the accountdevices element.
     */
    private String mSSID;
    /**
     * Event id used only by the single-alert update.
     */
    private String mAlertId;
    /**
     * Status text shared by the single-alert and update-all requests. Whichever of those ran last
     * leaves its value here.
     */
    private String mNewStatus;
    /**
     * Page size and page index, turned into text with String.valueOf and sent without any range
     * check.
     */
    private int mEventsPerPage;
    private int mPageNumber;
    /**
     * Sent as locked="1" when true and "0" when false.
     */
    private boolean mLocked;
    /**
     * Its meaning depends on which public method set it last. It can hold camera attributes for
     * the camera, push and update builders, the log fields for the error-log builder, or an
     * address-to-position map for the positions builder.
     */
    private Map<String, String> mCameraInfo;
    /**
     * Sent as the ver attribute in the login and status requests.
     */
    private String mAppVersion;
    /**
     * Set only by thumbnailForCamera, which always stores a String, so the thumbnail builder can
     * cast it back safely.
     */
    private Object mGenericObject;

    /**
     * A new serializer and StringWriter are created on every call, so no output text is shared
     * between requests; only the input fields are.
     */
    private String buildXMLString(XmlStringToBuild xmlStringToBuild) {
        XmlSerializer xmls  = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            // The output must be set before any write, because the serializer rejects
            // startDocument without it.
            xmls.setOutput(writer);
            // Writes the XML declaration with UTF-8 encoding and standalone set to yes.
            xmls.startDocument("UTF-8", true);
            // Dispatches to the one builder for the requested command. Every builder opens and
            // closes its own root element, so the document has a single root.
            switch (xmlStringToBuild) {
                case CREATE_ACCOUNT:
                    buildCreateAccountString(xmls);
                    break;
                case VALIDATE_ACCOUNT:
                    buildValidateAccountString(xmls);
                    break;
                case LOG_IN:
                    buildLogInString(xmls);
                    break;
                case ACCOUNT_STATUS:
                    buildAccountStatusString(xmls);
                    break;
                case RETRIEVE_ACCOUNT_DETAILS:
                    buildRetrieveAccountDetailsString(xmls);
                    break;
                case CAMERAS_IN_ACCOUNT:
                    buildCamerasInAccountString(xmls);
                    break;
                case CAMERA_IN_ACCOUNT:
                    buildCameraInAccountString(xmls);
                    break;
                case LOG_OUT:
                    buildLogOutString(xmls);
                    break;
                case ALERT_COUNT:
                    buildAlertCountString(xmls);
                    break;
                case ALERTS_IN_ACCOUNT:
                    buildAlertsInAccountString(xmls);
                    break;
                case UPDATE_ALL_ALERTS_IN_ACCOUNT:
                    buildUpdateAllAlertsInAccountString(xmls);
                    break;
                case UPDATE_ALERT_IN_ACCOUNT:
                    buildUpdateAlertInAccountString(xmls);
                    break;
                case PUSH_CAMERA_TO_ACCOUNT:
                    buildPushCameraToAccountString(xmls);
                    break;
                case UPDATE_CAMERA_IN_ACCOUNT:
                    buildUpdateCameraInAccountString(xmls);
                    break;
                case DELETE_DEVICE:
                    buildDeleteDeviceString(xmls);
                    break;
                case PUSH_APP_TOKEN:
                    buildPushAppTokenString(xmls);
                    break;
                case RETRIEVE_FIRMWARE:
                    buildRetrieveFirmwareString(xmls);
                    break;
                case UPDATE_CAMERA_POSITIONS:
                    buildUpdateCameraPositionsString(xmls);
                    break;
                case ERROR_LOG:
                    buildErrorLogString(xmls);
                    break;
                case THUMBNAIL_FOR_CAMERA:
                    buildThumbnailForCameraString(xmls);
                    break;
            }
            // endDocument closes any start tags still open and flushes output to the writer.
            // Without it, buffered text could be missing from the returned string.
            xmls.endDocument();
        } catch (IllegalArgumentException e) {
            // The three catch blocks only print the stack trace. Execution then falls through to
            // the return, so the caller receives whatever text reached the writer before the
            // exception, which may be a partial document.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The StringWriter holds everything in memory, so toString returns the full request body
        // at once.
        return writer.toString();
    }

    //-- start tag xml builders

    private void buildCreateAccountString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Email and hashed password are read from the Account singleton at build time, so the
        // values current in Account at that moment are the ones sent.
        xmls.startTag(null, "account");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "username", Account.getInstance().getUserEmail());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());

        // All root attributes must be written before this child start tag, because the serializer
        // accepts attributes only directly after a start tag. The same order holds in every
        // builder below.
        xmls.startTag(null, "addaccount");
        // Only these six keys are read from the map; any other entries are ignored.
        xmls.attribute(null, "firstname", mUserInfoMap.get("firstname"));
        xmls.attribute(null, "lastname", mUserInfoMap.get("lastname"));
        xmls.attribute(null, "pc", mUserInfoMap.get("pc"));
        xmls.attribute(null, "h", mUserInfoMap.get("h"));
        xmls.attribute(null, "dpw", mUserInfoMap.get("dpw"));
        xmls.attribute(null, "ms", mUserInfoMap.get("ms"));
        xmls.endTag(null, "addaccount");

        xmls.endTag(null, "account");
    }

    private void buildValidateAccountString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmls.startTag(null, "account");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "username", Account.getInstance().getUserEmail());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());

        xmls.startTag(null, "validateaccount");
        // Only the code key is read from the caller's map.
        xmls.attribute(null, "code", mUserInfoMap.get("code"));
        xmls.endTag(null, "validateaccount");

        xmls.endTag(null, "account");
    }

    private void buildLogInString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmls.startTag(null, "account");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "username", Account.getInstance().getUserEmail());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());

        xmls.startTag(null, "login");
        // Holds the appVersion that logIn stored just before building.
        xmls.attribute(null, "ver", mAppVersion);
        // For example, a device whose Build.VERSION.RELEASE is 13 sends os="Android - 13".
        xmls.attribute(null, "os", "Android - " + Build.VERSION.RELEASE);
        xmls.attribute(null, "mdmac", Account.getInstance().getUniqueDeviceID());
        // The language is fixed to en and does not follow the device locale.
        xmls.attribute(null, "lan", "en");
        xmls.attribute(null, "bndl", AppInfo.getAppBundle());
        // Manufacturer and model are joined with " - " into one value.
        xmls.attribute(null, "mod", Build.MANUFACTURER + " - " + Build.MODEL);
        xmls.endTag(null, "login");

        xmls.endTag(null, "account");
    }

    private void buildAccountStatusString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Unlike login, this root identifies the user by accountid instead of username. The status
        // child carries the same six device attributes as login.
        xmls.startTag(null, "account");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());

        xmls.startTag(null, "status");
        xmls.attribute(null, "ver", mAppVersion);
        xmls.attribute(null, "os", "Android - " + Build.VERSION.RELEASE);
        xmls.attribute(null, "mdmac", Account.getInstance().getUniqueDeviceID());
        xmls.attribute(null, "lan", "en");
        xmls.attribute(null, "bndl", AppInfo.getAppBundle());
        xmls.attribute(null, "mod", Build.MANUFACTURER + " - " + Build.MODEL);
        xmls.endTag(null, "status");

        xmls.endTag(null, "account");
    }

    private void buildLogOutString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // The logout root carries only the token and account id, with no password; the child adds
        // this device's id.
        xmls.startTag(null, "account");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());

        xmls.startTag(null, "logout");
        xmls.attribute(null, "mdmac", Account.getInstance().getUniqueDeviceID());
        xmls.endTag(null, "logout");

        xmls.endTag(null, "account");
    }

    private void buildRetrieveAccountDetailsString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmls.startTag(null, "account");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "username", Account.getInstance().getUserEmail());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());

        xmls.startTag(null, "getaccount");
        // A fixed comma-separated list of field names is sent verbatim in one attribute. Asking
        // for more fields means editing this string.
        xmls.attribute(
                null,
                "fields",
                "scPassword,scStatus,scFirstName,"
                        + "scLastName,scPostalCode,scRemoteAccount,"
                        + "scRemotePassword");
        xmls.endTag(null, "getaccount");

        xmls.endTag(null, "account");
    }

    private void buildCamerasInAccountString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // This is the only root that carries both username and accountid.
        xmls.startTag(null, "account");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "username", Account.getInstance().getUserEmail());
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());

        xmls.startTag(null, "accountdevices");
        // Optional attributes are written only when they are set. A false flag or a null ssid
        // leaves its attribute out instead of sending an empty value.
        if (mYoicsConnect)
            xmls.attribute(null, "yoicsConnect", "yes");
        if (mSSID != null)
            xmls.attribute(null, "ssid", mSSID);
        // rt="yes" is written unconditionally, here and in the single-camera request.
        xmls.attribute(null, "rt", "yes");
        xmls.endTag(null, "accountdevices");

        xmls.endTag(null, "account");
    }

    private void buildCameraInAccountString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmls.startTag(null, "account");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());
        xmls.startTag(null, "accountdevice");

        // Only the mdmac key is read from the camera map.
        xmls.attribute(null, "mdmac", mCameraInfo.get("mdmac"));
        xmls.attribute(null, "rt", "yes");

        xmls.endTag(null, "accountdevice");
        xmls.endTag(null, "account");
    }

    private void buildErrorLogString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmls.startTag(null, "account");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());
        xmls.startTag(null, "errorlog");

        // Reads type, mdmac and msg from the map that sendErrorLog stored in mCameraInfo.
        xmls.attribute(null, "type", mCameraInfo.get("type"));
        xmls.attribute(null, "mdmac", mCameraInfo.get("mdmac"));
        xmls.attribute(null, "msg", mCameraInfo.get("msg"));

        xmls.endTag(null, "errorlog");
        xmls.endTag(null, "account");
    }

    private void buildThumbnailForCameraString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmls.startTag(null, "account");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());
        xmls.startTag(null, "thumb");

        // The cast holds because mGenericObject is assigned only in thumbnailForCamera, from a
        // String parameter.
        xmls.attribute(null, "mdmac", (String) mGenericObject);

        xmls.endTag(null, "thumb");
        xmls.endTag(null, "account");
    }

    //-- end of start tag xml builders

    // <device token="{{TOKEN}}" accountid="{{ACCOUNTID}}" password="{{PASSWORD}}">
    //      <registerdevice devicetype=""  did="" name="" descr="" status="" sn=""
    //                      fw="" ra=""  pa=""  tz=""  dc=""  pushvideo=""  pushaudio=""
    //                      pushinactive=""  ssid=""  />
    // </device>
    private void buildPushCameraToAccountString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Same root attributes as the account requests, but under a device element.
        xmls.startTag(null, "device");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());
        xmls.startTag(null, "registerdevice");

        // Each line maps one sc-prefixed map key to one short attribute name. Keys absent from the
        // map give null values.
        xmls.attribute(null, "devicetype", mCameraInfo.get("scDeviceTypeId"));
        xmls.attribute(null, "did", mCameraInfo.get("scDeviceAddress"));
        xmls.attribute(null, "name", mCameraInfo.get("scName"));
        xmls.attribute(null, "descr", mCameraInfo.get("scDescription"));
        xmls.attribute(null, "status", mCameraInfo.get("scStatus"));
        xmls.attribute(null, "sn", mCameraInfo.get("scSerialNumber"));
        xmls.attribute(null, "fw", mCameraInfo.get("scFirmwareVersion"));
        xmls.attribute(null, "ra", mCameraInfo.get("scRemoteAccess"));
        xmls.attribute(null, "pa", mCameraInfo.get("scPrivateAccess"));
        xmls.attribute(null, "tz", mCameraInfo.get("scTimeZone"));
        xmls.attribute(null, "dc", mCameraInfo.get("scDateCreated"));
        xmls.attribute(null, "pushvideo", mCameraInfo.get("scPushVideo"));
        xmls.attribute(null, "pushaudio", mCameraInfo.get("scPushAudio"));
        xmls.attribute(null, "pushinactive", mCameraInfo.get("scPushInactive"));
        xmls.attribute(null, "ssid", mCameraInfo.get("scSSID"));

        xmls.endTag(null, "registerdevice");
        xmls.endTag(null, "device");
    }

    // <device token="{{TOKEN}}" accountid="{{ACCOUNTID}}" password="{{PASSWORD}}">
    //      <updatedevice did="" status="" fw="" />
    // </device>
    private void buildUpdateCameraInAccountString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmls.startTag(null, "device");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());
        xmls.startTag(null, "updatedevice");

        // Only three keys are read from the camera map; the rest of the map is ignored.
        xmls.attribute(null, "did", mCameraInfo.get("scDeviceAddress"));
        xmls.attribute(null, "status", mCameraInfo.get("scStatus"));
        xmls.attribute(null, "fw", mCameraInfo.get("scFirmwareVersion"));

        xmls.endTag(null, "updatedevice");
        xmls.endTag(null, "device");
    }

    private void buildDeleteDeviceString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmls.startTag(null, "device");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());
        xmls.startTag(null, "deletedevice");

        // The device id comes from mUserInfoMap, not from mCameraInfo, because deleteDevice stores
        // its argument there.
        xmls.attribute(null, "did", mUserInfoMap.get("did"));

        xmls.endTag(null, "deletedevice");
        xmls.endTag(null, "device");
    }

    private void buildPushAppTokenString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmls.startTag(null, "account");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());
        xmls.startTag(null, "putmobile");

        // Both values come from the caller's map. The device id here is supplied by the caller,
        // not read from Account as in login.
        xmls.attribute(null, "mdmac", mUserInfoMap.get("mdmac"));
        xmls.attribute(null, "scAppToken", mUserInfoMap.get("scAppToken"));

        xmls.endTag(null, "putmobile");
        xmls.endTag(null, "account");
    }

    private void buildAlertCountString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmls.startTag(null, "events");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());

        xmls.startTag(null, "count");
        // Sends an empty status string, while the alert-list and single-update requests send New
        // in their count element.
        xmls.attribute(null, "status", "");
        xmls.endTag(null, "count");

        xmls.endTag(null, "events");
    }

    private void buildAlertsInAccountString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmls.startTag(null, "events");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());

        xmls.startTag(null, "get");
        // For example, alertsInAccount(20, 3) yields count="20" page="3".
        xmls.attribute(null, "count", String.valueOf(mEventsPerPage));
        xmls.attribute(null, "page", String.valueOf(mPageNumber));
        xmls.attribute(null, "vidatts", "all");
        xmls.endTag(null, "get");

        // A second child follows get inside the same events root, so one response can carry the
        // page together with the New count.
        xmls.startTag(null, "count");
        xmls.attribute(null, "status", "New");
        xmls.endTag(null, "count");

        xmls.endTag(null, "events");
    }

    private void buildUpdateAllAlertsInAccountString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmls.startTag(null, "events");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());

        xmls.startTag(null, "updateall");
        xmls.attribute(null, "status", mNewStatus);
        xmls.endTag(null, "updateall");

        xmls.endTag(null, "events");
    }

    private void buildUpdateAlertInAccountString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmls.startTag(null, "events");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());

        xmls.startTag(null, "update");
        xmls.attribute(null, "evtid", mAlertId);
        xmls.attribute(null, "status", mNewStatus);
        // Converts the boolean to 1 or 0 first; for example, updateAlert(id, status, true)
        // produces locked="1".
        int locked = mLocked ? 1 : 0;
        xmls.attribute(null, "locked", String.valueOf(locked));
        xmls.endTag(null, "update");

        // Asks for the New count again in the same request, so the reply can reflect the update.
        xmls.startTag(null, "count");
        xmls.attribute(null, "status", "New");
        xmls.endTag(null, "count");

        xmls.endTag(null, "events");
    }

    //<device token="{{TOKEN}}" accountid="{{ACCOUNTID}}" password="{{PASSWORD}}">
    //      <firmware_all bundle="" udid="" curVer="" appVer="" />
    //</device>
    private void buildRetrieveFirmwareString(XmlSerializer xmls)
            throws IllegalArgumentException, IllegalStateException, IOException {
        xmls.startTag(null, "device");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());

        xmls.startTag(null, "firmware_all");
        // bundle and appVer come from AppInfo and udid from Account. Only curVer is read from the
        // caller's map.
        xmls.attribute(null, "bundle", AppInfo.getAppBundle());
        xmls.attribute(null, "udid", Account.getInstance().getUniqueDeviceID());
        xmls.attribute(null, "curVer", mUserInfoMap.get("curVer"));
        xmls.attribute(null, "appVer", AppInfo.getAppVersion());
        xmls.endTag(null, "firmware_all");

        xmls.endTag(null, "device");
    }

    //<device token="{{TOKEN}}" accountid="{{ACCOUNTID}}" password="{{PASSWORD}}">
    //      <putdevicepos>
    //          <device mdmac="" pos="" />
    //          <device mdmac="" pos="" />
    //      </putdevicepos>
    //</device>
    private void buildUpdateCameraPositionsString(XmlSerializer xmls) throws IllegalArgumentException, IllegalStateException, IOException {
        xmls.startTag(null, "device");
        xmls.attribute(null, "token", UNIQUE_ID_KEY);
        xmls.attribute(null, "accountid", Account.getInstance().getAccountId());
        xmls.attribute(null, "password", Account.getInstance().getHashedPassword());

        xmls.startTag(null, "putdevicepos");

        // Each map entry becomes one nested device element, with the key as mdmac and the value as
        // pos. With {A=1, B=2}, two elements are written in the map's iteration order. An empty
        // map yields an empty putdevicepos element.
        for (Map.Entry<String, String> camEntry : mCameraInfo.entrySet()) {
            String cameraAddress = camEntry.getKey();
            String cameraPosition = camEntry.getValue();
            // An inner element may share the root's name, device, because endTag closes the most
            // recently opened tag first.
            xmls.startTag(null, "device");
            xmls.attribute(null, "mdmac", cameraAddress);
            xmls.attribute(null, "pos", cameraPosition);
            xmls.endTag(null, "device");
        }

        xmls.endTag(null, "putdevicepos");
        xmls.endTag(null, "device");
    }

    //-- request xml string builders

    public String createAccount(Map<String, String> userInfoMap) {
        // The map is stored in the shared field, and the builder reads it before this method
        // returns.
        mUserInfoMap = userInfoMap;
        return buildXMLString(XmlStringToBuild.CREATE_ACCOUNT);
    }

    public String validateAccount(Map<String, String> userInfoMap) {
        // Only the code entry of this map is used.
        mUserInfoMap = userInfoMap;
        return buildXMLString(XmlStringToBuild.VALIDATE_ACCOUNT);
    }

    public String logIn(String appVersion) {
        // This version string is used for the ver attribute; other requests read the app version
        // from AppInfo instead.
        mAppVersion = appVersion;
        return buildXMLString(XmlStringToBuild.LOG_IN);
    }

    public String accountStatus(String appVersion) {
        // Stores the version the same way as logIn, since the status request carries the same
        // device attributes.
        mAppVersion = appVersion;
        return buildXMLString(XmlStringToBuild.ACCOUNT_STATUS);
    }

    /**
     * Takes no arguments; every value comes from Account, the token constant and a fixed field
     * list.
     */
    public String retrieveAccountDetails() {
        return buildXMLString(XmlStringToBuild.RETRIEVE_ACCOUNT_DETAILS);
    }

    public String camerasInAccount(boolean yoicsConnect, String ssid) {
        // Both values stay in their fields after the call, but each call overwrites them, so a
        // later call with a null ssid omits the attribute again.
        mYoicsConnect = yoicsConnect;
        mSSID = ssid;
        return buildXMLString(XmlStringToBuild.CAMERAS_IN_ACCOUNT);
    }

    public String cameraInAccount(Map<String, String> cameraInfo) {
        // Only the mdmac entry of this map is read.
        mCameraInfo = cameraInfo;
        return buildXMLString(XmlStringToBuild.CAMERA_IN_ACCOUNT);
    }

    /**
     * Needs no arguments; the account id and device id come from Account.
     */
    public String logOut() {
        return buildXMLString(XmlStringToBuild.LOG_OUT);
    }

    /**
     * Sends a count request with an empty status and no paging fields.
     */
    public String alertCount() {
        return buildXMLString(XmlStringToBuild.ALERT_COUNT);
    }

    public String alertsInAccount(int eventsPerPage, int pageNumber) {
        // Neither value is validated, so zero or negative numbers are sent as written.
        mEventsPerPage = eventsPerPage;
        mPageNumber = pageNumber;
        return buildXMLString(XmlStringToBuild.ALERTS_IN_ACCOUNT);
    }

    public String updateAllAlerts(String newStatus) {
        // This overwrites the same status field that updateAlert uses.
        mNewStatus = newStatus;
        return buildXMLString(XmlStringToBuild.UPDATE_ALL_ALERTS_IN_ACCOUNT);
    }

    public String updateAlert(String alertId, String newStatus, boolean locked) {
        // All three fields must be set before building, because the update builder reads every one
        // of them.
        mAlertId   = alertId;
        mNewStatus = newStatus;
        mLocked    = locked;
        return buildXMLString(XmlStringToBuild.UPDATE_ALERT_IN_ACCOUNT);
    }

    public String pushCameraToAccount(Map<String, String> cameraInfo) {
        // Replaces whatever map an earlier camera, error-log or positions call left in
        // mCameraInfo.
        mCameraInfo = cameraInfo;
        return buildXMLString(XmlStringToBuild.PUSH_CAMERA_TO_ACCOUNT);
    }

    public String updateCameraInAccount(Map<String, String> cameraInfo) {
        // Only the device address, status and firmware keys of this map are sent.
        mCameraInfo = cameraInfo;
        return buildXMLString(XmlStringToBuild.UPDATE_CAMERA_IN_ACCOUNT);
    }

    public String deleteDevice(Map<String, String> userInfoMap) {
        // The map needs a did entry; nothing else is read from it.
        mUserInfoMap = userInfoMap;
        return buildXMLString(XmlStringToBuild.DELETE_DEVICE);
    }

    public String pushAppToken(Map<String, String> userInfoMap) {
        // The map needs mdmac and scAppToken entries.
        mUserInfoMap = userInfoMap;
        return buildXMLString(XmlStringToBuild.PUSH_APP_TOKEN);
    }

    public String getAvailableFirmware(Map<String, String> userInfoMap) {
        // Only the curVer entry of this map is read.
        mUserInfoMap = userInfoMap;
        return buildXMLString(XmlStringToBuild.RETRIEVE_FIRMWARE);
    }

    public String updateCameraPositions(Map<String, String> cameraPositions) {
        // Reuses mCameraInfo, so here the map holds camera address to position instead of camera
        // attributes.
        mCameraInfo = cameraPositions;
        return buildXMLString(XmlStringToBuild.UPDATE_CAMERA_POSITIONS);
    }

    public String sendErrorLog(Map<String, String> logInfo) {
        // Error-log fields also travel through mCameraInfo, keyed by type, mdmac and msg.
        mCameraInfo = logInfo;
        return buildXMLString(XmlStringToBuild.ERROR_LOG);
    }

    public String thumbnailForCamera(String macAddress) {
        // Stored as Object and cast back to String when the thumbnail element is written.
        mGenericObject = macAddress;
        return buildXMLString(XmlStringToBuild.THUMBNAIL_FOR_CAMERA);
    }
}
