/*
 * Builds the QR bitmap that the camera scans, then waits on a TCP server socket for the camera to
 * report its address. generateQRCodeImage and listenOnSocketForCamera are independent calls. The
 * listen runs on its own thread and shares mServerSocket and mCancelled with
 * cancelSocketOperation, all guarded by this object's lock. The server socket is created on the
 * first listen and reused by later ones, and only cancelSocketOperation closes and drops it, so
 * the port stays bound until a cancel.
 */
package com.synevia.izon.modules.provisioning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.synevia.izon.common.StatusBase;
import com.synevia.izon.modules.GenericCompletionBlockHandler;
import com.synevia.izon.utils.Logger;
import com.synevia.izon.utils.SystemInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

/**
 * QR code provisioning: the camera reads the home network's details from a QR code shown on the
 * phone, joins that network, then connects to a TCP socket the phone listens on and sends its IP.
 *
 * QR payload (UTF-8 text), fields separated by a backtick and ended by a dollar sign, which is why
 * Utils.isSSIDPasswordValidForQR rejects both characters in the network name and password:
 *     SSID`PASSWORD`PHONE_IP`PORT$
 * e.g. "Home`secret123`192.168.0.12`38777$". PHONE_IP is the phone's Wi-Fi address
 * (SystemInfo.getWifiIPAddress) and PORT is CAMERA_REPORT_PORT.
 *
 * The camera connects to PHONE_IP:PORT and sends its own IP as one line of text ("192.168.0.20\n").
 */
public class QRCodeProvisioning {
	private final String TAG = this.getClass().getSimpleName();

	/**
	 * This same number is written into the QR payload, so the camera connects to the port the
	 * phone binds.
	 */
	public static final int CAMERA_REPORT_PORT = 38777;
	private static final String QR_FIELD_SEPARATOR = "`";
	private static final String QR_PAYLOAD_END = "$";

	// How long one listen waits for the camera, and for its line once connected
	private static final int LISTEN_TIMEOUT_SECONDS = 120;
	private static final int READ_TIMEOUT_SECONDS = 10;

	// Status codes handed to the listen completion
	private static final int kListenTimedOut = 5001;
	private static final int kSocketError = 5002;
	private static final int kNoAddressReceived = 5003;
	private static final int kListenCancelled = 5004;

	private Context mContext;
	private ServerSocket mServerSocket;
	/**
	 * Set by cancelSocketOperation and cleared at the start of each listen. The listen thread
	 * reads it under the lock to tell a cancel apart from other socket errors.
	 */
	private boolean mCancelled;

	public QRCodeProvisioning(Context context) {
		mContext = context;
	}

	/**
	 * Draws the QR code of the payload described above, as wide as the narrower side of the screen.
	 * Runs on a background thread.
	 * @return the QR code, or null if it could not be encoded
	 */
	public Bitmap generateQRCodeImage(String ssid, String password) {
		// The phone's Wi-Fi IP is read when the code is drawn, so a QR shown before the phone
		// changes network carries the old address.
		String payload = ssid + QR_FIELD_SEPARATOR + password + QR_FIELD_SEPARATOR
				+ SystemInfo.getWifiIPAddress() + QR_FIELD_SEPARATOR + CAMERA_REPORT_PORT + QR_PAYLOAD_END;
		// A square whose side is the shorter screen side, for example 1080 on a 1080x1920 portrait
		// screen, so the code fits in either orientation.
		int size = Math.min(mContext.getResources().getDisplayMetrics().widthPixels,
				mContext.getResources().getDisplayMetrics().heightPixels);

		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// The charset hint makes non-ASCII characters in the SSID or password encode as UTF-8,
		// matching the payload's stated text encoding.
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		try {
			BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, hints);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Set bits become black modules. The array is row-major with index y*width+x,
					// as setPixels with a stride of width expects.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			return bitmap;
		} catch (WriterException e) {
			Logger.e(TAG, "Unable to encode the QR code: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Waits on a background thread for the camera to connect and send its IP. The completion gets
	 * (0, IP String); (5004) when cancelSocketOperation stops the wait; (5001) when no camera
	 * connected within LISTEN_TIMEOUT_SECONDS; (5002) on a socket error; (5003) when the camera sent
	 * no line. The socket stays open between calls, so calling again after an error keeps listening.
	 */
	public void listenOnSocketForCamera(final GenericCompletionBlockHandler completion) {
		synchronized (this) {
			// Cleared before the thread starts, so a cancel from an earlier flow does not stop
			// this one; a cancel after this point is seen by the thread.
			mCancelled = false;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				StatusBase status = new StatusBase();
				String cameraIp = null;
				try {
					ServerSocket serverSocket;
					synchronized (QRCodeProvisioning.this) {
						// A cancel that arrives between starting the thread and this check ends
						// the listen as 5004 through the IOException branch, without binding.
						if (mCancelled) {
							throw new IOException("Cancelled");
						}
						if (mServerSocket == null) {
							mServerSocket = new ServerSocket();
							// Address reuse lets the port be bound again soon after an earlier
							// socket on it was closed, instead of failing while the old one
							// lingers.
							mServerSocket.setReuseAddress(true);
							// If another process holds the port, binding throws an IOException,
							// which is reported as 5002.
							mServerSocket.bind(new InetSocketAddress(CAMERA_REPORT_PORT));
						}
						// The socket is copied to a local so that accept runs outside the lock.
						// cancelSocketOperation can then take the lock and close the socket, which
						// makes accept throw.
						serverSocket = mServerSocket;
					}

					Logger.d(TAG, "Listening for the camera on port " + CAMERA_REPORT_PORT);
					serverSocket.setSoTimeout(LISTEN_TIMEOUT_SECONDS * 1000);
					// Handles a single camera; each listen ends after the first connection.
					Socket socket = serverSocket.accept();
					try {
						socket.setSoTimeout(READ_TIMEOUT_SECONDS * 1000);
						BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
						// readLine waits at most READ_TIMEOUT_SECONDS for data. After that it
						// throws SocketTimeoutException, which is reported as 5001, the same code
						// as a listen timeout.
						String line = reader.readLine();
						// A closed connection (null) or a blank line counts as no address and
						// gives code 5003.
						if (line != null && line.trim().length() > 0) {
							cameraIp = line.trim();
						} else {
							status.setCode(kNoAddressReceived);
							status.setMessage("The camera sent no address");
							status.setDomain(TAG);
						}
					} finally {
						// The camera's connection is closed in every case, while the server socket
						// stays open for the next listen.
						socket.close();
					}
				} catch (SocketTimeoutException e) {
					status.setCode(kListenTimedOut);
					status.setMessage(e.getLocalizedMessage());
					status.setDomain(TAG);
				} catch (IOException e) {
					synchronized (QRCodeProvisioning.this) {
						// Closing the socket from cancelSocketOperation makes accept throw a
						// SocketException, which the flag turns into 5004 rather than 5002.
						status.setCode(mCancelled ? kListenCancelled : kSocketError);
					}
					status.setMessage(e.getLocalizedMessage());
					status.setDomain(TAG);
				}

				Logger.d(TAG, "Listen ended with status " + status.getCode() + ", camera IP: " + cameraIp);
				// Runs on the listen thread, not the main thread. The completion is called without
				// a null check, so it must not be null.
				completion.processResponse(status, cameraIp);
			}
		}).start();
	}

	/**
	 * Stops a pending listen (its completion gets 5004) and closes the socket.
	 */
	public synchronized void cancelSocketOperation() {
		mCancelled = true;
		if (mServerSocket != null) {
			try {
				// Closing makes any accept blocked on this socket throw, which ends a running
				// listen.
				mServerSocket.close();
			} catch (IOException e) {
				Logger.e(TAG, "Unable to close the socket: " + e.getMessage());
			}
			// Dropped so that the next listen binds a new socket.
			mServerSocket = null;
		}
	}
}
