// Stands in for yoicsd, the remote-access service's P2P daemon (a native program that can't be had),
// which the app copies from its assets and starts for each P2P connection (BcasterStatusWorker);
// the asset src/main/assets/yoicsd is a shell script that runs this class. It asks the Yoics stand-in
// (YoicsServer, whose address it reads from target/yoicsd.properties) where the device is for the
// given user and auth hash, relays TCP 127.0.0.1:<port> to that device's camera stand-in, and sends
// its status lines over UDP to 127.0.0.1:<logging port>: "<uid> !!connected ..." once the relay
// listens, "<uid> !!exit: connection to peer closed or timed out ..." when the peer can't be had.
// It ends when killed or when its standard input closes (the app's process is gone).
// Arguments (the asset's path, then those of BcasterStatusWorker.connectP2P):
//   <path> -s -l <logging port> <uid> -p <base64 user> <auth hash> <uid> T<port> 1 0.0.0.0 127.0.0.1 18 <lifetime> 0
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoicsDaemon {

	private static int sLoggingPort;
	private static String sUid;

	public static void main(String[] args) throws Exception {
		String user = null;
		String authHash = null;
		int port = 0;
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("-l")) {
				sLoggingPort = Integer.parseInt(args[++i]);
				sUid = args[++i];
			} else if (arg.equals("-p")) {
				user = new String(Base64.getDecoder().decode(args[++i]), StandardCharsets.UTF_8);
				authHash = args[++i];
			} else if (arg.startsWith("T") && port == 0) {
				port = Integer.parseInt(arg.substring(1));
			}
		}
		Thread owner = new Thread(() -> {
			try {
				while (System.in.read() != -1) {
					// nothing is read from the app
				}
			} catch (IOException e) {
				// the app is gone
			}
			System.exit(0);
		});
		owner.setDaemon(true);
		owner.start();

		String peer;
		ServerSocket relay;
		try {
			peer = locate(user, authHash);
			relay = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			status("!!exit: connection to peer closed or timed out (" + e.getMessage() + ")");
			System.exit(1);
			return;
		}
		status("!!connected to " + peer + " on T" + port);
		String[] hostPort = peer.split(":");
		while (true) {
			Socket app = relay.accept();
			Socket camera;
			try {
				camera = new Socket(hostPort[0], Integer.parseInt(hostPort[1]));
			} catch (IOException e) {
				app.close();
				continue;
			}
			pump(app, camera);
			pump(camera, app);
		}
	}

	/** The device's address ("HOST:PORT") as the Yoics stand-in gives it to this user's session. */
	private static String locate(String user, String authHash) throws IOException {
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream("target/yoicsd.properties")) {
			settings.load(in);
		}
		URL url = new URL(settings.getProperty("server") + "p2p/peer.ashx?usr=" + URLEncoder.encode(user, StandardCharsets.UTF_8)
				+ "&auth=" + URLEncoder.encode(authHash, StandardCharsets.UTF_8)
				+ "&deviceaddress=" + URLEncoder.encode(sUid, StandardCharsets.UTF_8));
		String answer;
		try (InputStream in = url.openStream()) {
			answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher peer = Pattern.compile("<peer>(.*)</peer>").matcher(answer);
		if (!peer.find()) {
			throw new IOException(answer);
		}
		return peer.group(1);
	}

	/** Copies from one socket to the other until either side closes, then closes both. */
	private static void pump(Socket from, Socket to) {
		Thread t = new Thread(() -> {
			try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
				in.transferTo(out);
			} catch (IOException e) {
				// the other direction closed the sockets
			} finally {
				try {
					from.close();
					to.close();
				} catch (IOException e) {
					// already closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static void status(String line) throws IOException {
		byte[] data = (sUid + " " + line).getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), sLoggingPort));
		}
	}
}
