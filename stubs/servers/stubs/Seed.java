// Stands in for the account cloud's stored data: the starting state of AccountServer (the stand-in
// of the account server the app reaches through StemServerCommands), read from a JSON file.
//
// Seed file format (plain JSON, read with gson; fields marked optional may be left out):
// {
//   "accounts": [ {
//       "id": "100001",                 optional, the accountid; made up when left out
//       "email": "a@example.com",
//       "password": "plain text",       the server keeps its uppercase hex MD5, as the app sends it
//       "status": "Activated",          or "Pending" (a validation code is made and logged for it)
//       "firstName": "Ann", "lastName": "Lee", "postalCode": "12345",
//       "devicePassword": "campass",    scPassword; also the admin password of the account's cameras
//       "remoteUser": "ruser", "remotePassword": "rpass",
//       "cameras": [ {
//           "mac": "001A2B3C4D5E", "name": "Front door", "serial": "ca0001", "typeId": "1",
//           "firmware": "3.0.6", "ssid": "HomeNet", "position": 0, "timeZone": "America/New_York",
//           "https": false,             scFeature1
//           "description": "Hall;Home", optional, scDescription ("location;use"), default ""
//           "status": "Registered",     optional, scStatus (Registered, Registering, Updating)
//           "cameraStatus": "Online",   optional, scCameraStatus
//           "firmwareTimer": 0,         optional, scFirmwareTimer (seconds)
//           "minFirmware": 0,           optional, scFeature2 (firmware as an int, 30006 = 3.0.6); null: left out
//           "rapidThumbnail": "0;1;1",  optional, scFeature3 ("enabled;quality;hz")
//           "dateCreated": "3/14/2016 2:05:09 PM"  optional, scDateCreated (GMT), default: load time
//           "lastAddress": "127.0.0.1:1"  optional, scLastAddress as the server lists it (e.g. a
//                                       closed port: a camera not reachable on the LAN); default:
//                                       the camera stand-in's address
//       } ],
//       "events": [ {
//           "mac": "001A2B3C4D5E",
//           "type": "video",            video, audio, inactive or other
//           "status": "New",            New, Read or Deleted
//           "locked": false, "eventStatus": "OK", "duration": 10,
//           "videoUrl": "rtsp://...",   optional; left out, an OK or INCOMPLETE event's clip is served
//                                       by AccountServer (clips/EVENTID.mp4), lasting its duration;
//                                       "" for an event without a clip
//           "minutesAgo": 5             optional, age of the event; default 10 times its index
//       } ]
//   } ],
//   "firmware": { "version": "3.0.10", "url": "http://...", "completeUpgrade": false },
//   "maxLocks": 10,
//   "support": "Mon-Fri 9-5 ..."      the IntelliVision stand-in's customer-support text
// }
package stubs;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Seed {
	public List<Account> accounts = new ArrayList<Account>();
	public Firmware firmware = new Firmware();
	public int maxLocks = 10;
	public String support = "";

	public static class Account {
		public String id;
		public String email;
		public String password;
		public String status = "Activated";
		public String firstName;
		public String lastName;
		public String postalCode;
		public String devicePassword;
		public String remoteUser;
		public String remotePassword;
		public List<Camera> cameras = new ArrayList<Camera>();
		public List<Event> events = new ArrayList<Event>();
	}

	public static class Camera {
		public String mac;
		public String name;
		public String serial;
		public String typeId;
		public String firmware;
		public String ssid;
		public int position;
		public String timeZone;
		public boolean https;
		public String description = "";
		public String status = "Registered";
		public String cameraStatus = "Online";
		public int firmwareTimer;
		public Integer minFirmware = 0;
		public String rapidThumbnail = "0;1;1";
		public String dateCreated;
		public String lastAddress;
	}

	public static class Event {
		public String mac;
		public String type;
		public String status = "New";
		public boolean locked;
		public String eventStatus = "OK";
		public int duration;
		public String videoUrl;
		public Integer minutesAgo;
	}

	public static class Firmware {
		public String version;
		public String url;
		public boolean completeUpgrade;
	}

	public static Seed load(String path) throws IOException {
		try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
			return new Gson().fromJson(reader, Seed.class);
		}
	}
}
