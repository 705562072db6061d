/*
 * Stand-in for the Wi-Fi camera itself: the HTTP webservice a camera serves on the LAN (paths under
 * /cgi-bin/v1, /info, the JPEG snapshot /cgi-bin/img-d1.cgi and the Wi-Fi reconfiguration log), as
 * the app's IzonCommandsImpl calls it and IzonCommandResponseParser reads it. The device can't be had,
 * so this keeps a camera's state in memory, answers from it, and changes it from what the app writes.
 * It listens on 127.0.0.1 with an ephemeral port and asks for HTTP Basic credentials admin/<admin
 * password> with a 401 challenge on every path but /info. A camera switched to https answers TLS
 * (self-signed) and plain HTTP on the same address.
 * A factory-new camera (factoryNew) serves the same API on its own access point "STEM" (startSoftAP,
 * admin/admin) until it joins a network: from the Wi-Fi credentials the app posts there, or from the
 * QR code the app shows (scanQRCode). Joined, it serves on its home address, reports that address
 * to the IntelliVision server (POST report) and, for the QR code, to the phone's socket.
 */
package stubs;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class CameraStandIn {

	private static final String API = "/cgi-bin/v1/";

	// factory credentials (IzonCommandsDefns.kiZonAdminPassword / kiZonUserPassword)
	private static final String FACTORY_ADMIN_PASSWORD = "admin";
	private static final String FACTORY_USER_PASSWORD = "user";

	// result codes of the camera webservice (the order of IzonCommandsDefns.iZonManualRecordingResponseCodes)
	private static final int RES_OK = 0;
	private static final int RES_UNSUPPORTED_HTTP_METHOD = 1;
	private static final int RES_UNSUPPORTED_ATTRIBUTE = 3;
	private static final int RES_UNKNOWN_PROPERTY = 5;
	private static final int RES_MESSAGE_PARSE_ERROR = 6;
	private static final int RES_NO_ALARMS = 9;
	private static final int RES_RECORDING_IN_PROGRESS = 9;
	private static final int RES_INVALID_ACTION = 10;
	private static final int RES_RECORDING_NOT_IN_PROGRESS = 12;
	private static final int RES_UPGRADE_IN_PROGRESS = 19;

	// what the Yoics daemon reports once it runs (CommonProvisioningSteps waits for 5)
	private static final int YOICS_DAEMON_REGISTERED = 5;
	private static final int YOICS_DAEMON_STOPPED = 0;

	private static final int THUMBNAIL_WIDTH = 640;
	private static final int THUMBNAIL_HEIGHT = 480;

	static {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
	}

	/** A network in the camera's radio range. */
	private static class Network {
		String mSsid;
		int mSecurityMode;
		int mSignalStrength;
		String mKey;
	}

	private static class ResultException extends Exception {
		private static final long serialVersionUID = 1L;

		final int mCode;

		ResultException(int code) {
			mCode = code;
		}
	}

	// identity
	private final String mMac;
	private final String mSerial;
	private final String mTypeId;
	private final String mName;
	private String mFirmware;

	// credentials and the key pair the app encrypts passwords and the Wi-Fi key with
	private volatile String mAdminPassword;
	private String mUserPassword;
	private final KeyPair mKeyPair;

	// settings, keyed "section.element" (motion.enable, audio.threshold, leds.enable, iv.customerid, ...)
	private final Map<String, String> mSettings = new LinkedHashMap<String, String>();

	// Wi-Fi: the networks it sees, the one it is asked to join, and what came of it
	private final List<Network> mNetworks = new ArrayList<Network>();
	private String mWifiSsid;
	private int mWifiMode;
	private int mWifiSecurityMode;
	private String mWifiKey;
	private boolean mWifiConnected;
	private String mWifiPreviousStatus;
	private final StringBuilder mWifiLog = new StringBuilder();

	// events and counters
	private LocalDateTime mLastUpdate;
	private String mAlarmType;
	private long mAlarmUntilMillis;
	private boolean mRecording;
	private boolean mUpgrading;
	private int mThumbnailCount;
	private int mFactoryResetCount;
	private final Map<String, Integer> mReads = new LinkedHashMap<String, Integer>();
	// firmware without the unified sync path answers it 404
	private boolean mSyncServed = true;

	private HttpServer mServer;
	// https: TLS and plain HTTP share the address; a connection goes to the server its first byte calls for
	private boolean mHttps;
	private HttpsServer mHttpsServer;
	private ServerSocket mFront;
	// kept after stop: the account server still lists the address of a camera that went away
	private int mPort;

	// a factory-new camera: its access point's server until it joins, and where it reports joining
	private HttpServer mSoftAPServer;
	private String mIntelliVisionUrl;
	private String mFactoryEncryption = "1";

	public CameraStandIn(String mac, String serial, String name, String typeId, String firmware, String adminPassword) {
		mMac = mac;
		mSerial = serial;
		mName = name;
		mTypeId = typeId;
		mFirmware = firmware;
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			mKeyPair = generator.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		applyFactoryDefaults();
		// a camera that was set up: its admin password changed, remote access and uploads on
		mAdminPassword = adminPassword;
		mSettings.put("remoteaccess.enable", "1");
		mSettings.put("iv.enable", "1");
		mLastUpdate = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
	}

	/**
	 * A camera out of its box: factory settings and credentials (admin/admin), on no network, with
	 * password encryption (system/status) on or off as its model ships. Once it joins a network it
	 * reports itself to the IntelliVision server at intelliVisionUrl ("http://…/").
	 */
	public static CameraStandIn factoryNew(String mac, String serial, String typeId, String firmware,
			boolean passwordEncryption, String intelliVisionUrl) {
		CameraStandIn camera = new CameraStandIn(mac, serial, serial, typeId, firmware, FACTORY_ADMIN_PASSWORD);
		camera.mFactoryEncryption = passwordEncryption ? "1" : "0";
		camera.applyFactoryDefaults();
		camera.mIntelliVisionUrl = intelliVisionUrl;
		return camera;
	}

	/**
	 * A camera switched to https (scFeature1 "1"), set before start: it answers TLS, with a key pair
	 * and self-signed certificate made at start, as well as plain HTTP on its address.
	 */
	public void setHttps(boolean https) {
		mHttps = https;
	}

	/** Binds 127.0.0.1 on an ephemeral port and returns the port. */
	public synchronized int start() throws IOException {
		mServer = serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
		mPort = mServer.getAddress().getPort();
		if (mHttps) {
			mHttpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
			serve(mHttpsServer);
			mFront = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			mPort = mFront.getLocalPort();
			Thread accept = new Thread(this::acceptConnections, "camera " + mMac);
			accept.setDaemon(true);
			accept.start();
		}
		return mPort;
	}

	/**
	 * Opens the camera's access point: its API on 127.0.0.1 at an ephemeral port until it joins a
	 * network. Returns the access point's camera URL, "http://127.0.0.1:PORT" (softAPCameraAddress).
	 */
	public synchronized String startSoftAP() throws IOException {
		mSoftAPServer = serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
		return "http://127.0.0.1:" + mSoftAPServer.getAddress().getPort();
	}

	private <T extends HttpServer> T serve(T server) {
		server.createContext("/info", this::handleInfo);
		HttpContext context = server.createContext("/", this::handle);
		context.setAuthenticator(new BasicAuthenticator("camera") {
			@Override
			public boolean checkCredentials(String username, String password) {
				return "admin".equals(username) && password != null && password.equals(mAdminPassword);
			}
		});
		server.start();
		return server;
	}

	/** "127.0.0.1:PORT", the camera's local address as the account server lists it. */
	public String address() {
		return "127.0.0.1:" + mPort;
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
		if (mHttpsServer != null) {
			mHttpsServer.stop(0);
			mHttpsServer = null;
			try {
				mFront.close();
			} catch (IOException e) {
				// already closed
			}
		}
		if (mSoftAPServer != null) {
			mSoftAPServer.stop(0);
			mSoftAPServer = null;
		}
	}

	/**
	 * The camera reads the QR code the app shows, given as the ARGB pixels of its image. The code
	 * holds "SSID`PASSWORD`PHONE_IP`PORT$" (QRCodeProvisioning): the camera joins the network if the
	 * password is the one the network has (addNetwork), and once on it sends its address as one line
	 * to PHONE_IP:PORT. Throws when the image holds no QR code.
	 */
	public void scanQRCode(int width, int height, int[] argb) throws Exception {
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, argb)))).getText();
		final String[] fields = text.substring(0, text.lastIndexOf('$')).split("`", -1);
		boolean joined;
		synchronized (this) {
			int mode = 0;
			int securityMode = 0;
			for (Network network : mNetworks) {
				if (network.mSsid.equals(fields[0])) {
					mode = networkMode(network);
					securityMode = network.mSecurityMode;
				}
			}
			joined = join(fields[0], mode, securityMode, fields[1]);
		}
		if (joined) {
			new Thread(() -> {
				goOnline(fields[0]);
				tellPhone(fields[2], Integer.parseInt(fields[3]));
			}).start();
		}
	}

	/**
	 * The camera detects an event of this type (motion, audio or manual). alarms/status reports it for
	 * as long as one triggered recording lasts (motion.maxEventTime + motion.postTime seconds).
	 */
	public synchronized void raiseAlarm(String type) {
		mAlarmType = type;
		mAlarmUntilMillis = System.currentTimeMillis()
				+ 1000L * (intSetting("motion.maxEventTime") + intSetting("motion.postTime"));
	}

	/**
	 * A network in the camera's range (key null or "" for an open one); joined marks it as the one the
	 * camera is connected to.
	 */
	public synchronized void addNetwork(String ssid, int securityMode, int signalStrength, String key, boolean joined) {
		Network network = new Network();
		network.mSsid = ssid;
		network.mSecurityMode = securityMode;
		network.mSignalStrength = signalStrength;
		network.mKey = key;
		mNetworks.add(network);
		if (joined) {
			mWifiSsid = ssid;
			mWifiMode = networkMode(network);
			mWifiSecurityMode = securityMode;
			mWifiKey = key;
			mWifiConnected = true;
			mWifiPreviousStatus = "CONNECTED";
		}
	}

	/**
	 * A change made on the camera itself (its own button, another phone): the setting
	 * ("section.element", as state names it) takes the value and lastupdate moves on.
	 */
	public synchronized void change(String name, String value) {
		mSettings.put(name, value);
		touch();
	}

	/** Whether the camera has the unified sync path (false: GET sync answers 404). */
	public synchronized void setSyncServed(boolean served) {
		mSyncServed = served;
	}

	/**
	 * A state value by name, null when unset. Settings are "section.element" as the app writes them:
	 * identifier, timezone.tz, timezone.tzstring, remoteaccess.enable, iv.enable, iv.mode, iv.customerid,
	 * thumbs.enable, thumbs.frequency, thumbs.format, motion.enable, motion.roiThreshold, motion.roiPercent,
	 * motion.preTime, motion.postTime, motion.maxEventTime, motion.minEventTime, motion.recRes,
	 * motion.region.x1/y1/x2/y2, audio.enable, audio.threshold, leds.enable, leds.color, leds.action,
	 * camera.fliph, camera.flipv, irled.mode, encryption.enable, autoupgrade.path, autoupgrade.type
	 * (booleans "1"/"0"). Besides: adminPassword, userPassword, firmware, lastupdate (ISO, UTC),
	 * recording, upgrading, alarm (the type while reported), wifi.ssid, wifi.key, wifi.mode,
	 * wifi.securityMode, wifi.connected, wifi.previousStatus, thumbnails (JPEGs served), factoryResets,
	 * reads:PROPERTY (GET requests answered for a path under /cgi-bin/v1/, e.g. reads:sync).
	 */
	public synchronized String state(String name) {
		switch (name) {
			case "adminPassword":		return mAdminPassword;
			case "userPassword":		return mUserPassword;
			case "firmware":			return mFirmware;
			case "lastupdate":			return mLastUpdate.toString();
			case "recording":			return mRecording ? "1" : "0";
			case "upgrading":			return mUpgrading ? "1" : "0";
			case "alarm":				return activeAlarm();
			case "wifi.ssid":			return mWifiSsid;
			case "wifi.key":			return mWifiKey;
			case "wifi.mode":			return String.valueOf(mWifiMode);
			case "wifi.securityMode":	return String.valueOf(mWifiSecurityMode);
			case "wifi.connected":		return mWifiConnected ? "1" : "0";
			case "wifi.previousStatus":	return mWifiPreviousStatus;
			case "thumbnails":			return String.valueOf(mThumbnailCount);
			case "factoryResets":		return String.valueOf(mFactoryResetCount);
			default:					return name.startsWith("reads:") ? String.valueOf(mReads.getOrDefault(name.substring(6), 0)) : mSettings.get(name);
		}
	}

	/********************************************************************************
	 * State
	 *******************************************************************************/

	private void applyFactoryDefaults() {
		mAdminPassword = FACTORY_ADMIN_PASSWORD;
		mUserPassword = FACTORY_USER_PASSWORD;
		mSettings.clear();
		mSettings.put("identifier", mName);
		mSettings.put("remoteaccess.enable", "0");
		mSettings.put("iv.enable", "0");
		mSettings.put("thumbs.enable", "0");
		mSettings.put("thumbs.frequency", "1");
		mSettings.put("thumbs.format", "VGA");
		// IzonCommandsDefns defaults; the region is IzonCommandUtils.getDefaultMotionRegion in cells
		mSettings.put("motion.enable", "0");
		mSettings.put("motion.preTime", "5");
		mSettings.put("motion.postTime", "5");
		mSettings.put("motion.maxEventTime", "30");
		mSettings.put("motion.minEventTime", "1");
		mSettings.put("motion.roiThreshold", "18");
		mSettings.put("motion.roiPercent", "4");
		mSettings.put("motion.recRes", "0");
		mSettings.put("motion.region.x1", "1");
		mSettings.put("motion.region.y1", "1");
		mSettings.put("motion.region.x2", "38");
		mSettings.put("motion.region.y2", "28");
		mSettings.put("audio.enable", "0");
		mSettings.put("audio.threshold", "65");
		mSettings.put("leds.enable", "1");
		mSettings.put("camera.fliph", "0");
		mSettings.put("camera.flipv", "0");
		mSettings.put("irled.mode", "0");
		mSettings.put("encryption.enable", mFactoryEncryption);
	}

	// every accepted change moves lastupdate on, by at least a second so that it always differs
	private void touch() {
		LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
		LocalDateTime next = mLastUpdate.plusSeconds(1);
		mLastUpdate = now.isAfter(next) ? now : next;
	}

	private String activeAlarm() {
		if (mAlarmType != null && System.currentTimeMillis() > mAlarmUntilMillis) {
			mAlarmType = null;
		}
		return mAlarmType;
	}

	private int intSetting(String key) {
		return Integer.parseInt(mSettings.get(key));
	}

	private static int networkMode(Network network) {
		// 0: open, no key needed (SoftAPProvisioning asks for a password otherwise); 3: joined with a key
		return (network.mKey == null || network.mKey.isEmpty()) ? 0 : 3;
	}

	/********************************************************************************
	 * HTTP
	 *******************************************************************************/

	private void handleInfo(HttpExchange exchange) throws IOException {
		readBody(exchange);
		reply(exchange, 200, "application/xml", ("<info><id s=\"" + xml(mMac) + "\"/></info>").getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = readBody(exchange);
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		try {
			byte[] answer;
			String type = "application/xml";
			synchronized (this) {
				if (path.equals("/cgi-bin/img-d1.cgi")) {
					requireMethod(method, "GET");
					answer = thumbnail();
					type = "image/jpeg";
				}
				else if (path.endsWith("/wifi_reconfig.log")) {
					requireMethod(method, "GET");
					answer = mWifiLog.toString().getBytes(StandardCharsets.UTF_8);
					type = "text/plain";
				}
				else if (path.startsWith(API)) {
					String property = path.substring(API.length());
					if (method.equals("GET")) {
						mReads.merge(property, 1, Integer::sum);
					}
					String xml = method.equals("GET") ? get(property) : write(method, property, body);
					if (xml == null) {
						reply(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
						return;
					}
					answer = xml.getBytes(StandardCharsets.UTF_8);
				}
				else {
					reply(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			reply(exchange, 200, type, answer);
		} catch (ResultException e) {
			reply(exchange, 200, "application/xml", res(e.mCode).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static byte[] readBody(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	private static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void requireMethod(String method, String expected) throws ResultException {
		if (!method.equals(expected)) {
			throw new ResultException(RES_UNSUPPORTED_HTTP_METHOD);
		}
	}

	private void acceptConnections() {
		while (!mFront.isClosed()) {
			try {
				Socket client = mFront.accept();
				Thread relay = new Thread(() -> relay(client), "camera " + mMac + " connection");
				relay.setDaemon(true);
				relay.start();
			} catch (IOException e) {
				// closed by stop
			}
		}
	}

	// a TLS connection opens with a handshake record (0x16); anything else is plain HTTP
	private void relay(Socket client) {
		try (Socket c = client) {
			int first = c.getInputStream().read();
			HttpServer target = (first == 0x16) ? mHttpsServer : mServer;
			if (first < 0 || target == null) {
				return;
			}
			try (Socket server = new Socket(InetAddress.getLoopbackAddress(), target.getAddress().getPort())) {
				server.getOutputStream().write(first);
				Thread upstream = new Thread(() -> copy(c, server), "camera " + mMac + " upstream");
				upstream.setDaemon(true);
				upstream.start();
				copy(server, c);
			}
		} catch (IOException e) {
			// the connection went away
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the connection went away
		}
	}

	// keytool makes the key pair and certificate, as a camera makes its own on first start
	private static SSLContext selfSignedContext() throws IOException {
		File store = File.createTempFile("camera", ".p12");
		char[] password = "camera".toCharArray();
		try {
			store.delete();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "camera", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=camera", "-validity", "365",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "camera")
					.redirectErrorStream(true).start();
			keytool.getInputStream().readAllBytes();
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool could not make the camera's key");
			}
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keyStore.load(in, password);
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		} finally {
			store.delete();
		}
	}

	/********************************************************************************
	 * GET: null for a path the camera doesn't have
	 *******************************************************************************/

	private String get(String property) {
		switch (property) {
			case "system/uid":						return "<system><id s=\"" + xml(mMac) + "\"/></system>";
			case "system/serialnum":				return "<system><number s=\"" + xml(mSerial) + "\"/></system>";
			case "system/type":						return "<system><typeid s=\"" + xml(typeName()) + "\"/></system>";
			case "firmware/version":				return "<firmware><sw_version s=\"" + xml(mFirmware) + "\"/></firmware>";
			case "system/lastupdate":				return lastUpdate();
			case "sync":							return mSyncServed ? sync() : null;
			case "system/settings/identifier":		return "<system><settings>" + identifier() + "</settings></system>";
			case "system/settings/remoteaccess":	return "<system><settings>" + remoteAccess() + "</settings></system>";
			case "triggers/motion":					return "<triggers>" + motion() + "</triggers>";
			case "triggers/audio":					return "<triggers>" + audio() + "</triggers>";
			case "system/leds":						return "<system>" + leds() + "</system>";
			case "camera":							return flip();
			case "system/irled":					return "<system>" + irled() + "</system>";
			case "uploaders/iv":					return "<uploaders>" + iv() + "</uploaders>";
			case "alarms/status":					return alarmStatus();
			case "camera/status":					return "<camera><status><on b=\"1\"/></status></camera>";
			case "system/status":					return "<system><status><encryption><enable b=\"" + mSettings.get("encryption.enable") + "\"/></encryption></status></system>";
			case "system/key":						return "<system><key><pubkey s=\"" + xml(urlEncode(publicKeyPem())) + "\"/></key></system>";
			case "services/yoics/status":			return "<services><yoics><status><ydaemonstate l=\""
															+ ("1".equals(mSettings.get("remoteaccess.enable")) ? YOICS_DAEMON_REGISTERED : YOICS_DAEMON_STOPPED)
															+ "\"/></status></yoics></services>";
			case "networks/wifi":					return wifiNetworks();
			case "networks/wifi/conn":				return wifiConnection();
			default:								return null;
		}
	}

	// system/type answers the name CommonProvisioningSteps maps to scDeviceTypeId ("IZONVIEW" 4, "IZON" 3)
	private String typeName() {
		if ("4".equals(mTypeId)) {
			return "IZONVIEW";
		}
		if ("3".equals(mTypeId)) {
			return "IZON";
		}
		return mTypeId;
	}

	private String lastUpdate() {
		return "<system><lastupdate>"
				+ "<year ul=\"" + mLastUpdate.getYear() + "\"/>"
				+ "<month ul=\"" + mLastUpdate.getMonthValue() + "\"/>"
				+ "<day ul=\"" + mLastUpdate.getDayOfMonth() + "\"/>"
				+ "<hours ul=\"" + mLastUpdate.getHour() + "\"/>"
				+ "<minutes ul=\"" + mLastUpdate.getMinute() + "\"/>"
				+ "<seconds ul=\"" + mLastUpdate.getSecond() + "\"/>"
				+ "</lastupdate></system>";
	}

	// the parser reads values at END tags and takes each section's enable as its last element
	private String sync() {
		return "<sync>"
				+ "<triggers>" + audio() + motion() + "</triggers>"
				+ "<system>" + leds() + "<settings>" + identifier() + remoteAccess() + "</settings>" + irled() + "</system>"
				+ flip()
				+ "<uploaders>" + iv()
				+ "<thumbnail><format s=\"" + xml(mSettings.get("thumbs.format")) + "\"/>"
				+ "<frequency ul=\"" + mSettings.get("thumbs.frequency") + "\"/>"
				+ "<enable b=\"" + mSettings.get("thumbs.enable") + "\"/></thumbnail>"
				+ "</uploaders>"
				+ "<firmware s=\"" + xml(mFirmware) + "\"/>"
				+ "</sync>";
	}

	private String identifier() {
		return "<identifier s=\"" + xml(mSettings.get("identifier")) + "\"/>";
	}

	private String remoteAccess() {
		return "<remoteaccess><enable b=\"" + mSettings.get("remoteaccess.enable") + "\"/></remoteaccess>";
	}

	private String motion() {
		return "<motion>"
				+ "<preTime ul=\"" + mSettings.get("motion.preTime") + "\"/>"
				+ "<postTime ul=\"" + mSettings.get("motion.postTime") + "\"/>"
				+ "<maxEventTime ul=\"" + mSettings.get("motion.maxEventTime") + "\"/>"
				+ "<minEventTime ul=\"" + mSettings.get("motion.minEventTime") + "\"/>"
				+ "<roiThreshold ul=\"" + mSettings.get("motion.roiThreshold") + "\"/>"
				+ "<roiPercent ul=\"" + mSettings.get("motion.roiPercent") + "\"/>"
				+ "<recRes ul=\"" + mSettings.get("motion.recRes") + "\"/>"
				+ "<regions><region x1=\"" + mSettings.get("motion.region.x1") + "\" y1=\"" + mSettings.get("motion.region.y1")
				+ "\" x2=\"" + mSettings.get("motion.region.x2") + "\" y2=\"" + mSettings.get("motion.region.y2") + "\"/></regions>"
				+ "<enable b=\"" + mSettings.get("motion.enable") + "\"/>"
				+ "</motion>";
	}

	private String audio() {
		return "<audio><threshold ul=\"" + mSettings.get("audio.threshold") + "\"/><enable b=\"" + mSettings.get("audio.enable") + "\"/></audio>";
	}

	private String leds() {
		return "<leds><enable b=\"" + mSettings.get("leds.enable") + "\"/></leds>";
	}

	private String flip() {
		return "<camera><fliph b=\"" + mSettings.get("camera.fliph") + "\"/><flipv b=\"" + mSettings.get("camera.flipv") + "\"/></camera>";
	}

	private String irled() {
		return "<irled><mode ul=\"" + mSettings.get("irled.mode") + "\"/></irled>";
	}

	// only enable: the parser would take the uploader's <mode> for the IR LED mode
	private String iv() {
		return "<iv><enable b=\"" + mSettings.get("iv.enable") + "\"/></iv>";
	}

	private String alarmStatus() {
		String alarm = activeAlarm();
		if (alarm == null) {
			return res(RES_NO_ALARMS);
		}
		return "<alarms><type s=\"" + xml(alarm) + "\"/></alarms>";
	}

	private String wifiNetworks() {
		StringBuilder sb = new StringBuilder("<networks><wifi>");
		for (Network network : mNetworks) {
			boolean connected = mWifiConnected && network.mSsid.equals(mWifiSsid);
			sb.append("<device>")
					.append("<connected b=\"").append(connected ? "1" : "0").append("\"/>")
					.append("<ssid s=\"").append(xml(urlEncode(network.mSsid))).append("\"/>")
					.append("<mode ul=\"").append(networkMode(network)).append("\"/>")
					.append("<sigstrength ul=\"").append(network.mSignalStrength).append("\"/>")
					.append("<securityMode ul=\"").append(network.mSecurityMode).append("\"/>")
					.append("</device>");
		}
		return sb.append("</wifi></networks>").toString();
	}

	private String wifiConnection() {
		String strength = "";
		for (Network network : mNetworks) {
			if (mWifiConnected && network.mSsid.equals(mWifiSsid)) {
				strength = String.valueOf(network.mSignalStrength);
			}
		}
		return "<networks><wifi><conn>"
				+ "<mode ul=\"" + mWifiMode + "\"/>"
				+ "<ssid s=\"" + xml(mWifiSsid == null ? "" : mWifiSsid) + "\"/>"
				+ "<securityMode ul=\"" + mWifiSecurityMode + "\"/>"
				+ "<strength ul=\"" + strength + "\"/>"
				+ "<previousStatus s=\"" + xml(mWifiPreviousStatus == null ? "" : mWifiPreviousStatus) + "\"/>"
				+ "</conn></wifi></networks>";
	}

	/********************************************************************************
	 * PUT / POST: the body as IzonCommandsImpl / IzonCommandRequestBuilder write it
	 *******************************************************************************/

	private String write(String method, String property, byte[] body) throws ResultException {
		switch (property) {
			case "system/settings/identifier": {
				requireMethod(method, "PUT");
				mSettings.put("identifier", value(parse(body), "system", "settings", "identifier"));
				break;
			}
			case "system/settings/remoteaccess": {
				requireMethod(method, "PUT");
				mSettings.put("remoteaccess.enable", bool(value(parse(body), "system", "settings", "remoteaccess", "enable")));
				break;
			}
			case "system/settings/datetime": {
				requireMethod(method, "PUT");
				Element root = parse(body);
				mSettings.put("timezone.tz", value(root, "system", "settings", "datetime", "timezone", "tz"));
				mSettings.put("timezone.tzstring", value(root, "system", "settings", "datetime", "timezone", "tzstring"));
				break;
			}
			case "uploaders/iv": {
				requireMethod(method, "PUT");
				storeSection("iv", element(parse(body), "uploaders", "iv"));
				break;
			}
			case "uploaders/thumbs": {
				requireMethod(method, "PUT");
				storeSection("thumbs", element(parse(body), "uploaders", "thumbs"));
				break;
			}
			case "triggers/motion": {
				requireMethod(method, "PUT");
				Element motion = element(parse(body), "triggers", "motion");
				storeSection("motion", motion);
				Element region = element(motion, "motion", "regions", "region");
				for (String corner : new String[] { "x1", "y1", "x2", "y2" }) {
					mSettings.put("motion.region." + corner, number(region.getAttribute(corner)));
				}
				break;
			}
			case "triggers/audio": {
				requireMethod(method, "PUT");
				storeSection("audio", element(parse(body), "triggers", "audio"));
				break;
			}
			case "system/leds": {
				requireMethod(method, "PUT");
				storeSection("leds", element(parse(body), "system", "leds"));
				break;
			}
			case "camera": {
				requireMethod(method, "PUT");
				storeSection("camera", element(parse(body), "camera"));
				break;
			}
			case "system/irled": {
				requireMethod(method, "PUT");
				mSettings.put("irled.mode", number(value(parse(body), "system", "irled", "mode")));
				break;
			}
			case "system/key": {
				requireMethod(method, "PUT");
				mSettings.put("encryption.enable", bool(value(parse(body), "system", "key", "enable")));
				break;
			}
			case "users/user": {
				requireMethod(method, "PUT");
				mUserPassword = password(value(parse(body), "users", "user", "password"));
				break;
			}
			case "users/admin": {
				requireMethod(method, "PUT");
				mAdminPassword = password(value(parse(body), "users", "admin", "password"));
				break;
			}
			case "firmware/autoupgrade": {
				requireMethod(method, "PUT");
				Element root = parse(body);
				String path = value(root, "firmware", "autoupgrade", "path");
				String type = number(value(root, "firmware", "autoupgrade", "type"));
				if (mUpgrading) {
					throw new ResultException(RES_UPGRADE_IN_PROGRESS);
				}
				mUpgrading = true;
				mSettings.put("autoupgrade.path", path);
				mSettings.put("autoupgrade.type", type);
				break;
			}
			case "system/reset/factory": {
				requireMethod(method, "PUT");
				applyFactoryDefaults();
				mWifiSsid = null;
				mWifiKey = null;
				mWifiConnected = false;
				mRecording = false;
				mAlarmType = null;
				mFactoryResetCount++;
				break;
			}
			case "triggers/manualrecord": {
				requireMethod(method, "POST");
				String action = number(value(parse(body), "triggers", "manualrecord", "action"));
				if (action.equals("0")) {
					if (mRecording) {
						throw new ResultException(RES_RECORDING_IN_PROGRESS);
					}
					mRecording = true;
				}
				else if (action.equals("1")) {
					if (!mRecording) {
						throw new ResultException(RES_RECORDING_NOT_IN_PROGRESS);
					}
					mRecording = false;
				}
				else {
					throw new ResultException(RES_INVALID_ACTION);
				}
				break;
			}
			case "networks/wifi": {
				requireMethod(method, "POST");
				joinNetwork(parse(body));
				break;
			}
			default:
				return get(property) == null ? null : res(RES_UNSUPPORTED_HTTP_METHOD);
		}
		touch();
		return res(RES_OK);
	}

	// the SSID comes URL-encoded and the key RSA-encrypted with system/key (SoftAPProvisioning)
	private void joinNetwork(Element root) throws ResultException {
		String mode = value(root, "networks", "wifi", "device", "mode");
		String securityMode = number(value(root, "networks", "wifi", "device", "securityMode"));
		String ssid = URLDecoder.decode(value(root, "networks", "wifi", "device", "ssid"), StandardCharsets.UTF_8);
		String key = decrypt(value(root, "networks", "wifi", "device", "key"));

		if (join(ssid, mode.isEmpty() ? 0 : Integer.parseInt(number(mode)), Integer.parseInt(securityMode), key)) {
			// the reply goes out on the access point before the camera leaves it
			new Thread(() -> goOnline(ssid)).start();
		}
	}

	// records the attempt to join ssid with key and its result (previousStatus, the log)
	private boolean join(String ssid, int mode, int securityMode, String key) {
		mWifiSsid = ssid;
		mWifiMode = mode;
		mWifiSecurityMode = securityMode;
		mWifiKey = key;
		mWifiConnected = false;
		mWifiPreviousStatus = "AP_NOT_FOUND";
		for (Network network : mNetworks) {
			if (network.mSsid.equals(ssid)) {
				String expected = network.mKey == null ? "" : network.mKey;
				mWifiConnected = expected.equals(key);
				mWifiPreviousStatus = mWifiConnected ? "CONNECTED" : "AP_CONNECT_FAILED";
			}
		}
		mWifiLog.append(LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS))
				.append(" join \"").append(ssid).append("\" security ").append(securityMode)
				.append(": ").append(mWifiPreviousStatus).append('\n');
		return mWifiConnected;
	}

	// joined: serves on its home address, closes its access point, reports the address
	private void goOnline(String ssid) {
		try {
			HttpServer softAP;
			synchronized (this) {
				if (mServer == null) {
					start();
				}
				softAP = mSoftAPServer;
				mSoftAPServer = null;
			}
			if (softAP != null) {
				softAP.stop(1);
			}
			if (mIntelliVisionUrl != null) {
				String query = "mac=" + urlEncode(mMac) + "&serial=" + urlEncode(mSerial) + "&ssid=" + urlEncode(ssid) + "&ip=" + urlEncode(address());
				HttpURLConnection connection = (HttpURLConnection)URI.create(mIntelliVisionUrl + "report?" + query).toURL().openConnection();
				connection.setRequestMethod("POST");
				connection.getResponseCode();
				connection.disconnect();
			}
		} catch (IOException e) {
			System.out.println("[CameraStandIn] " + mMac + " could not go online: " + e);
		}
	}

	// the phone may not listen yet: the camera keeps trying for a while
	private void tellPhone(String host, int port) {
		for (int attempt = 0; attempt < 40; attempt++) {
			try (Socket socket = new Socket(host, port)) {
				socket.getOutputStream().write((address() + "\n").getBytes(StandardCharsets.UTF_8));
				return;
			} catch (IOException e) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException stop) {
					return;
				}
			}
		}
		System.out.println("[CameraStandIn] " + mMac + " could not reach the phone at " + host + ":" + port);
	}

	// every child's value goes to "section.element"; elements without a value attribute are skipped
	private void storeSection(String section, Element element) {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				String value = valueAttribute((Element)node);
				if (value != null) {
					mSettings.put(section + "." + node.getNodeName(), value);
				}
			}
		}
	}

	// a new password comes RSA-encrypted when the camera's password encryption is on (system/status)
	private String password(String sent) throws ResultException {
		return "1".equals(mSettings.get("encryption.enable")) ? decrypt(sent) : sent;
	}

	/********************************************************************************
	 * XML
	 *******************************************************************************/

	private static Element parse(byte[] body) throws ResultException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
			return document.getDocumentElement();
		} catch (Exception e) {
			throw new ResultException(RES_MESSAGE_PARSE_ERROR);
		}
	}

	// path[0] names the element itself, the rest its descendants
	private static Element element(Element root, String... path) throws ResultException {
		if (!root.getNodeName().equals(path[0])) {
			throw new ResultException(RES_UNKNOWN_PROPERTY);
		}
		Element current = root;
		for (int i = 1; i < path.length; i++) {
			Element next = null;
			for (Node node = current.getFirstChild(); node != null && next == null; node = node.getNextSibling()) {
				if (node instanceof Element && node.getNodeName().equals(path[i])) {
					next = (Element)node;
				}
			}
			if (next == null) {
				throw new ResultException(RES_UNKNOWN_PROPERTY);
			}
			current = next;
		}
		return current;
	}

	private static String value(Element root, String... path) throws ResultException {
		String value = valueAttribute(element(root, path));
		if (value == null) {
			throw new ResultException(RES_UNSUPPORTED_ATTRIBUTE);
		}
		return value;
	}

	// the value sits in the attribute named by its type: s string, b boolean, ul unsigned long, l long
	private static String valueAttribute(Element element) {
		for (String name : new String[] { "s", "b", "ul", "l" }) {
			if (element.hasAttribute(name)) {
				return element.getAttribute(name);
			}
		}
		return null;
	}

	private static String bool(String value) throws ResultException {
		if (!value.equals("0") && !value.equals("1")) {
			throw new ResultException(RES_UNSUPPORTED_ATTRIBUTE);
		}
		return value;
	}

	private static String number(String value) throws ResultException {
		try {
			return String.valueOf(Long.parseLong(value.trim()));
		} catch (NumberFormatException e) {
			throw new ResultException(RES_UNSUPPORTED_ATTRIBUTE);
		}
	}

	private static String res(int code) {
		return "<res ul=\"" + code + "\"/>";
	}

	private static String xml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String urlEncode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/********************************************************************************
	 * RSA: the app encrypts with the PEM public key (RSAEncryptionUtils: PKCS#1 v1.5, Base64 with
	 * line breaks)
	 *******************************************************************************/

	private String publicKeyPem() {
		String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(mKeyPair.getPublic().getEncoded());
		return "-----BEGIN PUBLIC KEY-----\n" + body + "\n-----END PUBLIC KEY-----\n";
	}

	private String decrypt(String base64) throws ResultException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, mKeyPair.getPrivate());
			byte[] data = Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
			return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new ResultException(RES_UNSUPPORTED_ATTRIBUTE);
		}
	}

	/********************************************************************************
	 * Snapshot: the camera name and a frame counter, flipped as set
	 *******************************************************************************/

	private byte[] thumbnail() {
		// The snapshot is drawn here from the identifier setting, a frame counter and the MAC, not
		// captured by an image sensor as a real camera's is. Each request raises the counter, so
		// the block moves and the text changes from one frame to the next.
		mThumbnailCount++;
		BufferedImage image = new BufferedImage(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40, 60, 90));
		g.fillRect(0, 0, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
		// a block that moves with every frame, so frames differ even where no font can be drawn
		g.setColor(new Color(220, 180, 60));
		g.fillRect((mThumbnailCount * 40) % (THUMBNAIL_WIDTH - 80), 360, 80, 80);
		try {
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
			g.drawString(URLDecoder.decode(mSettings.get("identifier"), StandardCharsets.UTF_8), 30, 80);
			g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 28));
			g.drawString("#" + mThumbnailCount + "  " + mMac, 30, 140);
		} catch (Throwable t) {
			// no fonts on this machine: the moving block still tells the frames apart
		}
		g.dispose();

		boolean fliph = "1".equals(mSettings.get("camera.fliph"));
		boolean flipv = "1".equals(mSettings.get("camera.flipv"));
		if (fliph || flipv) {
			AffineTransform flip = AffineTransform.getScaleInstance(fliph ? -1 : 1, flipv ? -1 : 1);
			flip.translate(fliph ? -THUMBNAIL_WIDTH : 0, flipv ? -THUMBNAIL_HEIGHT : 0);
			image = new AffineTransformOp(flip, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(image, null);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
