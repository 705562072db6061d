// Stands in for the account cloud server that StemServerCommands talks to (POST XML to
// account.svc/account, device.svc/device and events.svc/events under the "stemServerURL" base URL):
// accounts, sign-up and validation, log in/out, the account's cameras, alert events, firmware
// availability and push tokens. Every reply is built from the state loaded from a Seed and changed
// by the requests. It also serves each event's thumbnail image over GET (thumbs/EVENTID.png) and the
// clip of each event seeded without a videoUrl (clips/EVENTID.mp4?duration=SECONDS, see servesClip),
// and starts one CameraStandIn per camera of the account, whose address is the camera's scLastAddress.
package stubs;

import com.synevia.izon.modules.stemserver.StemServerCommandDefns;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class AccountServer {
	private static final String TAG = "AccountServer";

	private static final String THUMBS_PATH = "/thumbs/";
	private static final String CLIPS_PATH = "/clips/";

	private final Random mRandom = new SecureRandom();
	private final List<AccountState> mAccounts = new ArrayList<AccountState>();
	private final Map<String, CameraStandIn> mCameras = new HashMap<String, CameraStandIn>();
	private final Seed.Firmware mFirmware;
	private final int mMaxLocks;
	private int mNextAccountId = 100001;
	private int mNextEventId = 1;

	private HttpServer mServer;
	private ExecutorService mExecutor;

	private static class AccountState {
		String id;
		String email;
		String passwordHash;
		String status;
		String firstName;
		String lastName;
		String postalCode;
		String devicePassword;
		String remoteUser;
		String remotePassword;
		String validationCode;
		String statusType = "ok";
		String statusMessage = "";
		Set<String> handsets = new HashSet<String>();
		Map<String, String> pushTokens = new LinkedHashMap<String, String>();
		List<Device> devices = new ArrayList<Device>();
		List<Event> events = new ArrayList<Event>();
	}

	private static class Device {
		String mac;
		String name;
		String description;
		String serial;
		String typeId;
		String firmware;
		String ssid;
		int position;
		String timeZone;
		boolean https;
		String status;
		String cameraStatus;
		String pushAudio = "1";
		String pushVideo = "1";
		int firmwareTimer;
		Integer minFirmware = 0;
		String rapidThumbnail;
		String dateCreated;
		Date dateStatus;
		String lastAddress;
	}

	private static class Event {
		String id;
		String mac;
		String type;
		String status;
		boolean locked;
		String eventStatus;
		int duration;
		String videoUrl;
		Date created;
	}

	/** A request that is answered with a status other than success. */
	private static class Failure extends Exception {
		final int code;
		final String error;

		Failure(int code, String error) {
			super(error);
			this.code = code;
			this.error = error;
		}
	}

	public AccountServer(Seed seed) {
		mFirmware = seed.firmware != null ? seed.firmware : new Seed.Firmware();
		mMaxLocks = seed.maxLocks;
		Date now = new Date();
		for (Seed.Account sa : seed.accounts) {
			AccountState a = new AccountState();
			a.id = sa.id != null ? sa.id : String.valueOf(mNextAccountId++);
			a.email = sa.email;
			a.passwordHash = md5(sa.password);
			a.status = sa.status;
			a.firstName = sa.firstName;
			a.lastName = sa.lastName;
			a.postalCode = sa.postalCode;
			a.devicePassword = sa.devicePassword;
			a.remoteUser = sa.remoteUser;
			a.remotePassword = sa.remotePassword;
			if ("Pending".equals(a.status)) {
				makeValidationCode(a);
			}
			for (Seed.Camera sc : sa.cameras) {
				Device d = new Device();
				d.mac = sc.mac;
				d.name = sc.name;
				d.description = sc.description;
				d.serial = sc.serial;
				d.typeId = sc.typeId;
				d.firmware = sc.firmware;
				d.ssid = sc.ssid;
				d.position = sc.position;
				d.timeZone = sc.timeZone;
				d.https = sc.https;
				d.status = sc.status;
				d.cameraStatus = sc.cameraStatus;
				d.firmwareTimer = sc.firmwareTimer;
				d.minFirmware = sc.minFirmware;
				d.rapidThumbnail = sc.rapidThumbnail;
				d.dateCreated = sc.dateCreated != null ? sc.dateCreated : deviceDate(now);
				d.dateStatus = now;
				d.lastAddress = sc.lastAddress;
				a.devices.add(d);
			}
			for (int i = 0; i < sa.events.size(); i++) {
				Seed.Event se = sa.events.get(i);
				Event e = new Event();
				e.id = String.valueOf(mNextEventId++);
				e.mac = se.mac;
				e.type = se.type;
				e.status = se.status;
				e.locked = se.locked;
				e.eventStatus = se.eventStatus;
				e.duration = se.duration;
				e.videoUrl = se.videoUrl;
				int minutesAgo = se.minutesAgo != null ? se.minutesAgo : 10 * i;
				e.created = new Date(now.getTime() - minutesAgo * 60000L);
				a.events.add(e);
			}
			mAccounts.add(a);
		}
	}

	/** Starts the server on 127.0.0.1 and a camera stand-in for each camera; returns the port. */
	public synchronized int start() throws IOException {
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		});
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
		mServer.start();
		for (AccountState a : mAccounts) {
			for (Device d : a.devices) {
				startCamera(a, d);
			}
		}
		log("listening at " + baseUrl());
		return mServer.getAddress().getPort();
	}

	/** The app's base URL for this server: "http://127.0.0.1:PORT/". */
	public String baseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public synchronized void stop() {
		for (CameraStandIn camera : mCameras.values()) {
			camera.stop();
		}
		mCameras.clear();
		if (mServer != null) {
			mServer.stop(0);
			mExecutor.shutdownNow();
		}
	}

	//-- getters and setters for tests

	/** The validation code made for the account, or null. */
	public synchronized String validationCode(String email) {
		AccountState a = byEmail(email);
		return a == null ? null : a.validationCode;
	}

	/** Push tokens the account's handsets sent with putmobile: handset mdmac to token ("" when off). */
	public synchronized Map<String, String> pushTokens(String email) {
		AccountState a = byEmail(email);
		return a == null ? null : new LinkedHashMap<String, String>(a.pushTokens);
	}

	/** The handsets (mdmac) the account is logged in on. */
	public synchronized Set<String> handsets(String email) {
		AccountState a = byEmail(email);
		return a == null ? null : new HashSet<String>(a.handsets);
	}

	/** What the status check answers for the account: type "ok", "quit" or another (a notice). */
	public synchronized void setAccountStatus(String email, String type, String message) {
		AccountState a = byEmail(email);
		a.statusType = type;
		a.statusMessage = message;
	}

	/** The account's cameras by position, each as the attributes the server sends for it. */
	public synchronized List<Map<String, String>> devices(String email) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Device d : sortedDevices(byEmail(email))) {
			result.add(deviceAttributes(d));
		}
		return result;
	}

	/** All the account's events, Deleted ones too, newest first, as the server sends them. */
	public synchronized List<Map<String, String>> events(String email) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Event e : sortedEvents(byEmail(email), true)) {
			result.add(eventAttributes(e));
		}
		return result;
	}

	/** The remote-access password of the account whose remote-access user this is, or null. */
	public synchronized String remotePassword(String remoteUser) {
		for (AccountState a : mAccounts) {
			if (a.remoteUser != null && a.remoteUser.equals(remoteUser)) {
				return a.remotePassword;
			}
		}
		return null;
	}

	/**
	 * The camera being set up with this MAC address: when the app registers that address, the
	 * account gets this stand-in (and its address) instead of a new one.
	 */
	public synchronized void attachCamera(String mac, CameraStandIn camera) {
		mCameras.put(mac.toUpperCase(Locale.US), camera);
	}

	/** The camera stand-in serving the camera with this MAC address, or null. */
	public synchronized CameraStandIn camera(String mac) {
		return mCameras.get(mac.toUpperCase(Locale.US));
	}

	//-- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if (path.startsWith(THUMBS_PATH) || path.startsWith(CLIPS_PATH)) {
				boolean thumb = path.startsWith(THUMBS_PATH);
				byte[] body = !"GET".equals(method) ? null
						: thumb ? eventImage(path.substring(THUMBS_PATH.length())) : eventClip(path.substring(CLIPS_PATH.length()));
				if (body == null) {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, thumb ? "image/png" : "video/mp4", body);
				}
				return;
			}
			String service = null;
			if (path.equals("/account.svc/account")) {
				service = "account";
			} else if (path.equals("/device.svc/device")) {
				service = "device";
			} else if (path.equals("/events.svc/events")) {
				service = "events";
			}
			if (service == null) {
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			} else if (!"POST".equals(method)) {
				send(exchange, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] body = exchange.getRequestBody().readAllBytes();
				String reply = answer(service, body);
				send(exchange, 200, "application/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String answer(String service, byte[] body) {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
			root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		} catch (Exception e) {
			log(service + ": unreadable request: " + e);
			return reply(service, StemServerCommandDefns.kErrorInvalidInput, "Malformed request", "");
		}
		synchronized (this) {
			StringBuilder out = new StringBuilder();
			StringBuilder commands = new StringBuilder();
			try {
				if (!root.getTagName().equals(service)) {
					throw new Failure(StemServerCommandDefns.kErrorInvalidInput, "Unexpected element " + root.getTagName());
				}
				if (attr(root, "token") == null) {
					throw new Failure(StemServerCommandDefns.kErrorInvalidToken, "Missing token");
				}
				for (Element command : children(root)) {
					commands.append(' ').append(command.getTagName());
					out.append(command(service, root, command));
				}
				log(service + ":" + commands + " -> " + StemServerCommandDefns.kSuccess);
				return reply(service, StemServerCommandDefns.kSuccess, null, out.toString());
			} catch (Failure f) {
				log(service + ":" + commands + " -> " + f.code + (f.error != null ? " (" + f.error + ")" : ""));
				return reply(service, f.code, f.error, "");
			}
		}
	}

	private static String reply(String service, int status, String error, String content) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append('<').append(service).append(" status=\"").append(status).append('"');
		if (error != null) {
			sb.append(" error=\"").append(escape(error)).append('"');
		}
		if (content.isEmpty()) {
			sb.append("/>");
		} else {
			sb.append('>').append(content).append("</").append(service).append('>');
		}
		return sb.toString();
	}

	private String command(String service, Element root, Element c) throws Failure {
		String name = c.getTagName();
		if (service.equals("account")) {
			switch (name) {
				case "addaccount":
					return addAccount(root, c);
				case "login":
					return login(account(root, true), c);
				case "logout":
					return logout(account(root, false), c);
				case "status":
					return status(account(root, true));
				case "getaccount":
					return getAccount(account(root, true), c);
				case "validateaccount":
					return validateAccount(account(root, true), c);
				case "accountdevices":
					return accountDevices(account(root, true));
				case "accountdevice":
					return accountDevice(account(root, true), c);
				case "thumb":
					return thumb(account(root, true), c);
				case "putmobile":
					return putMobile(account(root, true), c);
				case "errorlog":
					return errorLog(account(root, true), c);
			}
		} else if (service.equals("device")) {
			switch (name) {
				case "registerdevice":
					return registerDevice(account(root, true), c);
				case "updatedevice":
					return updateDevice(account(root, true), c);
				case "deletedevice":
					return deleteDevice(account(root, true), c);
				case "putdevicepos":
					return putDevicePositions(account(root, true), c);
				case "firmware_all":
					return firmware(account(root, true));
			}
		} else {
			switch (name) {
				case "count":
					return count(account(root, true), c);
				case "get":
					return getEvents(account(root, true), c);
				case "update":
					return updateEvent(account(root, true), c);
				case "updateall":
					return updateAllEvents(account(root, true), c);
			}
		}
		throw new Failure(StemServerCommandDefns.kErrorInvalidInput, "Unknown command " + name);
	}

	/** The account named by the root's accountid, or else by its username; checks the password. */
	private AccountState account(Element root, boolean checkPassword) throws Failure {
		String id = attr(root, "accountid");
		AccountState a = null;
		if (id != null && !id.isEmpty()) {
			for (AccountState candidate : mAccounts) {
				if (candidate.id.equals(id)) {
					a = candidate;
				}
			}
		} else {
			a = byEmail(attr(root, "username"));
		}
		if (a == null || (checkPassword && !a.passwordHash.equalsIgnoreCase(String.valueOf(attr(root, "password"))))) {
			throw new Failure(StemServerCommandDefns.kErrorIncorrectLogin, "Invalid email or password");
		}
		return a;
	}

	//-- account service

	private String addAccount(Element root, Element c) throws Failure {
		String email = attr(root, "username");
		String passwordHash = attr(root, "password");
		if (email == null || email.isEmpty() || passwordHash == null || passwordHash.isEmpty()) {
			throw new Failure(StemServerCommandDefns.kErrorInvalidInput, "Email and password are required");
		}
		AccountState existing = byEmail(email);
		if (existing != null) {
			throw new Failure(existing.passwordHash.equalsIgnoreCase(passwordHash)
					? StemServerCommandDefns.kErrorAccountAlreadyExists
					: StemServerCommandDefns.kErrorAccountAlreadyExistsWithDifferentPassword,
					"An account with this email address already exists");
		}
		AccountState a = new AccountState();
		a.id = String.valueOf(mNextAccountId++);
		a.email = email;
		a.passwordHash = passwordHash.toUpperCase(Locale.US);
		a.status = "Pending";
		a.firstName = attr(c, "firstname");
		a.lastName = attr(c, "lastname");
		a.postalCode = attr(c, "pc");
		a.devicePassword = attr(c, "dpw");
		a.remoteUser = email;
		a.remotePassword = String.format("%08x", mRandom.nextInt());
		makeValidationCode(a);
		mAccounts.add(a);
		return element("addaccount", attributes("accountid", a.id));
	}

	private String login(AccountState a, Element c) {
		a.handsets.add(String.valueOf(attr(c, "mdmac")));
		log(a.email + " logged in on " + attr(c, "mdmac") + " (" + attr(c, "mod") + ", " + attr(c, "os") + ", app " + attr(c, "ver") + ")");
		return element("login", attributes("accountid", a.id, "scstatus", a.status));
	}

	private String logout(AccountState a, Element c) {
		a.handsets.remove(String.valueOf(attr(c, "mdmac")));
		log(a.email + " logged out on " + attr(c, "mdmac"));
		return "";
	}

	private String status(AccountState a) {
		return element("status", attributes("type", a.statusType, "message", a.statusMessage));
	}

	private String getAccount(AccountState a, Element c) {
		Map<String, String> all = attributes(
				"scStatus", a.status,
				"scFirstName", a.firstName,
				"scLastName", a.lastName,
				"scPostalCode", a.postalCode,
				"scPassword", a.devicePassword,
				"scRemoteAccount", a.remoteUser,
				"scRemotePassword", a.remotePassword);
		String fields = attr(c, "fields");
		if (fields == null) {
			return element("getaccount", all);
		}
		Map<String, String> asked = new LinkedHashMap<String, String>();
		for (String field : fields.split(",")) {
			if (all.containsKey(field.trim())) {
				asked.put(field.trim(), all.get(field.trim()));
			}
		}
		return element("getaccount", asked);
	}

	private String validateAccount(AccountState a, Element c) throws Failure {
		if (a.validationCode == null || !a.validationCode.equals(attr(c, "code"))) {
			throw new Failure(StemServerCommandDefns.kErrorIncorrectValidation, "Invalid validation code");
		}
		a.status = "Activated";
		return "";
	}

	private String accountDevices(AccountState a) throws Failure {
		if (a.devices.isEmpty()) {
			throw new Failure(StemServerCommandDefns.kNoDevicesFound, null);
		}
		StringBuilder sb = new StringBuilder("<accountdevices>");
		for (Device d : sortedDevices(a)) {
			sb.append(element("device", deviceAttributes(d)));
		}
		return sb.append("</accountdevices>").toString();
	}

	private String accountDevice(AccountState a, Element c) throws Failure {
		Device d = device(a, attr(c, "mdmac"));
		return "<accountdevice>" + element("device", deviceAttributes(d)) + "</accountdevice>";
	}

	private String thumb(AccountState a, Element c) throws Failure {
		Device d = device(a, attr(c, "mdmac"));
		byte[] png = png(colourOf(d.mac), d.mac + d.name, d.position);
		return "<thumb>" + Base64.getEncoder().encodeToString(png) + "</thumb>";
	}

	private String putMobile(AccountState a, Element c) {
		String handset = String.valueOf(attr(c, "mdmac"));
		String token = attr(c, "scAppToken");
		if (token == null || token.isEmpty()) {
			a.pushTokens.put(handset, "");
			log(a.email + ": push notifications off for " + handset);
		} else {
			a.pushTokens.put(handset, token);
			log(a.email + ": push token of " + handset + " = " + token);
		}
		return "";
	}

	private String errorLog(AccountState a, Element c) {
		log("error log from " + a.email + " on " + attr(c, "mdmac") + " [" + attr(c, "type") + "]: " + attr(c, "msg"));
		return "";
	}

	//-- device service

	private String registerDevice(AccountState a, Element c) throws Failure {
		String mac = attr(c, "did");
		if (mac == null || mac.isEmpty()) {
			throw new Failure(StemServerCommandDefns.kErrorInvalidInput, "Device address is required");
		}
		Device d = findDevice(a, mac);
		boolean added = d == null;
		if (added) {
			d = new Device();
			d.mac = mac;
			d.position = a.devices.size();
			d.description = "";
			d.status = "Registering";
			d.cameraStatus = "Online";
			d.rapidThumbnail = "0;1;1";
			d.dateCreated = deviceDate(new Date());
			d.dateStatus = new Date();
			a.devices.add(d);
		}
		String status = attr(c, "status");
		if (status != null && !status.equals(d.status)) {
			d.status = status;
			d.dateStatus = new Date();
		}
		d.typeId = valueOr(attr(c, "devicetype"), d.typeId);
		d.name = valueOr(attr(c, "name"), d.name);
		d.description = valueOr(attr(c, "descr"), d.description);
		d.serial = valueOr(attr(c, "sn"), d.serial);
		d.firmware = valueOr(attr(c, "fw"), d.firmware);
		d.timeZone = valueOr(attr(c, "tz"), d.timeZone);
		d.dateCreated = valueOr(attr(c, "dc"), d.dateCreated);
		d.pushVideo = valueOr(attr(c, "pushvideo"), d.pushVideo);
		d.pushAudio = valueOr(attr(c, "pushaudio"), d.pushAudio);
		d.ssid = valueOr(attr(c, "ssid"), d.ssid);
		if (added && mServer != null) {
			startCamera(a, d);
		}
		log(a.email + (added ? ": added camera " : ": updated camera ") + d.mac + " (" + d.name + ", " + d.status + ")");
		return "";
	}

	private String updateDevice(AccountState a, Element c) throws Failure {
		Device d = device(a, attr(c, "did"));
		String status = attr(c, "status");
		if (status != null) {
			d.status = status;
		}
		d.firmware = valueOr(attr(c, "fw"), d.firmware);
		d.dateStatus = new Date();
		return "";
	}

	private String deleteDevice(AccountState a, Element c) throws Failure {
		Device d = device(a, attr(c, "did"));
		a.devices.remove(d);
		log(a.email + ": removed camera " + d.mac);
		return "";
	}

	private String putDevicePositions(AccountState a, Element c) throws Failure {
		for (Element e : children(c)) {
			Device d = device(a, attr(e, "mdmac"));
			d.position = number(attr(e, "pos"));
		}
		return "";
	}

	private String firmware(AccountState a) {
		return element("fw", attributes("version", mFirmware.version, "url", mFirmware.url,
				"cu", mFirmware.completeUpgrade ? "1" : "0"));
	}

	//-- events service

	private String count(AccountState a, Element c) {
		String status = attr(c, "status");
		int count = 0;
		for (Event e : sortedEvents(a, false)) {
			if (status == null || status.isEmpty() || status.equals(e.status)) {
				count++;
			}
		}
		return element("count", attributes("count", String.valueOf(count)));
	}

	private String getEvents(AccountState a, Element c) throws Failure {
		int perPage = number(attr(c, "count"));
		int page = number(attr(c, "page"));
		List<Event> events = sortedEvents(a, false);
		StringBuilder sb = new StringBuilder("<get totalEvents=\"" + events.size() + "\">");
		for (int i = page * perPage; i < Math.min(events.size(), (page + 1) * perPage); i++) {
			sb.append(element("event", eventAttributes(events.get(i))));
		}
		return sb.append("</get>").toString();
	}

	private String updateEvent(AccountState a, Element c) throws Failure {
		Event event = null;
		for (Event e : sortedEvents(a, false)) {
			if (e.id.equals(attr(c, "evtid"))) {
				event = e;
			}
		}
		if (event == null) {
			throw new Failure(StemServerCommandDefns.kErrorInvalidInput, "Event not found");
		}
		String status = eventStatus(attr(c, "status"));
		boolean locked = "1".equals(attr(c, "locked"));
		if (locked && !event.locked && locks(a) >= mMaxLocks) {
			throw new Failure(StemServerCommandDefns.kErrorTransactionFailed,
					"The maximum of " + mMaxLocks + " stored alerts has been reached");
		}
		event.status = status;
		event.locked = locked;
		return element("update", attributes("locks", String.valueOf(locks(a)), "maxlocks", String.valueOf(mMaxLocks)));
	}

	private String updateAllEvents(AccountState a, Element c) throws Failure {
		String status = eventStatus(attr(c, "status"));
		for (Event e : sortedEvents(a, false)) {
			e.status = status;
		}
		return "";
	}

	private static String eventStatus(String status) throws Failure {
		if (!"New".equals(status) && !"Read".equals(status) && !"Deleted".equals(status)) {
			throw new Failure(StemServerCommandDefns.kErrorInvalidInput, "Invalid event status " + status);
		}
		return status;
	}

	private static int locks(AccountState a) {
		int locks = 0;
		for (Event e : sortedEvents(a, false)) {
			if (e.locked) {
				locks++;
			}
		}
		return locks;
	}

	/** Image bytes for GET thumbs/EVENTID.png, or null for an unknown event. */
	private synchronized byte[] eventImage(String file) {
		Event e = eventOf(file, ".png");
		if (e == null) {
			return null;
		}
		int colour = "video".equals(e.type) ? 0x3060C0 : "audio".equals(e.type) ? 0xD08020
				: "inactive".equals(e.type) ? 0x808080 : 0x40A040;
		return png(colour, e.mac + e.id, Integer.parseInt(e.id));
	}

	/**
	 * Bytes for GET clips/EVENTID.mp4 of an event whose clip this server serves, or null. The clip
	 * holds no picture: the player stand-in decodes nothing and plays it for the duration in its URL.
	 */
	private synchronized byte[] eventClip(String file) {
		Event e = eventOf(file, ".mp4");
		return e != null && servesClip(e) ? new byte[0] : null;
	}

	/** The event of any account whose file, EVENTID and the suffix, this is, or null. */
	private Event eventOf(String file, String suffix) {
		for (AccountState a : mAccounts) {
			for (Event e : a.events) {
				if (file.equals(e.id + suffix)) {
					return e;
				}
			}
		}
		return null;
	}

	/** An event seeded without a videoUrl whose status says it has a video (OK, INCOMPLETE) gets its clip here. */
	private static boolean servesClip(Event e) {
		return e.videoUrl == null && ("OK".equals(e.eventStatus) || "INCOMPLETE".equals(e.eventStatus));
	}

	//-- state helpers

	private AccountState byEmail(String email) {
		for (AccountState a : mAccounts) {
			if (a.email.equalsIgnoreCase(email)) {
				return a;
			}
		}
		return null;
	}

	private static Device findDevice(AccountState a, String mac) {
		for (Device d : a.devices) {
			if (d.mac.equalsIgnoreCase(mac)) {
				return d;
			}
		}
		return null;
	}

	private static Device device(AccountState a, String mac) throws Failure {
		Device d = mac == null ? null : findDevice(a, mac);
		if (d == null) {
			throw new Failure(StemServerCommandDefns.kErrorInvalidInput, "Device not found: " + mac);
		}
		return d;
	}

	private static List<Device> sortedDevices(AccountState a) {
		List<Device> devices = new ArrayList<Device>(a.devices);
		devices.sort(Comparator.comparingInt(d -> d.position));
		return devices;
	}

	/** Newest first; without Deleted ones unless asked. */
	private static List<Event> sortedEvents(AccountState a, boolean withDeleted) {
		List<Event> events = new ArrayList<Event>();
		for (Event e : a.events) {
			if (withDeleted || !"Deleted".equals(e.status)) {
				events.add(e);
			}
		}
		events.sort((x, y) -> x.created.equals(y.created)
				? Integer.parseInt(y.id) - Integer.parseInt(x.id) : y.created.compareTo(x.created));
		return events;
	}

	private void makeValidationCode(AccountState a) {
		a.validationCode = String.format("%06d", mRandom.nextInt(1000000));
		log("validation code for " + a.email + ": " + a.validationCode);
	}

	private void startCamera(AccountState a, Device d) throws IllegalStateException {
		String key = d.mac.toUpperCase(Locale.US);
		if (!mCameras.containsKey(key)) {
			CameraStandIn camera = new CameraStandIn(d.mac, d.serial, d.name, d.typeId, d.firmware, a.devicePassword);
			camera.setHttps(d.https);
			try {
				camera.start();
			} catch (Exception e) {
				throw new IllegalStateException("camera stand-in of " + d.mac + " did not start", e);
			}
			mCameras.put(key, camera);
			log("camera " + d.mac + " (" + d.name + ") at " + camera.address());
		}
	}

	private Map<String, String> deviceAttributes(Device d) {
		CameraStandIn camera = mCameras.get(d.mac.toUpperCase(Locale.US));
		return attributes(
				"scDeviceAddress", d.mac,
				"scStatus", d.status,
				"scPosition", String.valueOf(d.position),
				"scFirmwareTimer", String.valueOf(d.firmwareTimer),
				"scFeature1", d.https ? "1" : "0",
				"scFeature2", d.minFirmware == null ? null : String.valueOf(d.minFirmware),
				"scFeature3", d.rapidThumbnail,
				"scName", d.name,
				"scSerialNumber", d.serial,
				"scSSID", d.ssid,
				"scCameraStatus", d.cameraStatus,
				"scFirmwareVersion", d.firmware,
				"scLastAddress", d.lastAddress != null ? d.lastAddress : camera == null ? null : camera.address(),
				"scPushAudio", d.pushAudio,
				"scPushVideo", d.pushVideo,
				"scTimeZone", d.timeZone,
				"scDescription", d.description,
				"scDeviceTypeId", d.typeId,
				"scDateCreated", d.dateCreated,
				"scdateStatus", deviceDate(d.dateStatus));
	}

	private Map<String, String> eventAttributes(Event e) {
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return attributes(
				"eventid", e.id,
				"deviceaddress", e.mac,
				"type", e.type,
				"status", e.status,
				"timestamp", String.valueOf(e.created.getTime() / 1000),
				"duration", String.valueOf(e.duration),
				"datecreated", format.format(e.created),
				"locked", e.locked ? "1" : "0",
				"eventStatus", e.eventStatus,
				"thumbURL", mServer == null ? null : baseUrl() + "thumbs/" + e.id + ".png",
				"videoUrl", mServer != null && servesClip(e) ? baseUrl() + "clips/" + e.id + ".mp4?duration=" + e.duration : e.videoUrl);
	}

	private static String deviceDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	//-- XML helpers

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static List<Element> children(Element e) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

	private static int number(String value) throws Failure {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new Failure(StemServerCommandDefns.kErrorInvalidInput, "Not a number: " + value);
		}
	}

	private static String valueOr(String value, String current) {
		return value != null ? value : current;
	}

	private static Map<String, String> attributes(String... namesAndValues) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			if (namesAndValues[i + 1] != null) {
				map.put(namesAndValues[i], namesAndValues[i + 1]);
			}
		}
		return map;
	}

	/** A self-closing element: the app's parser reads data elements at their end tag. */
	private static String element(String name, Map<String, String> attributes) {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			sb.append(' ').append(entry.getKey()).append("=\"").append(escape(entry.getValue())).append('"');
		}
		return sb.append("/>").toString();
	}

	private static String escape(String value) {
		StringBuilder sb = new StringBuilder();
		for (char ch : value.toCharArray()) {
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\n': sb.append("&#10;"); break;
				case '\r': sb.append("&#13;"); break;
				case '\t': sb.append("&#9;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	//-- other helpers

	/** Uppercase hex MD5 of the UTF-8 text, as the app sends passwords. */
	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int colourOf(String text) {
		return (text.toUpperCase(Locale.US).hashCode() & 0x7F7F7F) + 0x303030;
	}

	/**
	 * A 160x120 PNG: a background of the given colour crossed by diagonal stripes whose spacing
	 * comes from the key and whose offset from the number, so different inputs give different
	 * pictures.
	 */
	private static byte[] png(int colour, String key, int number) {
		int spacing = 8 + Math.floorMod(key.hashCode(), 17);
		int offset = number * 5;
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				boolean stripe = Math.floorMod(x + y + offset, spacing) < 3;
				image.setRGB(x, y, stripe ? 0xFFFFFF - colour : colour);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static void log(String message) {
		System.out.println(TAG + ": " + message);
	}
}
