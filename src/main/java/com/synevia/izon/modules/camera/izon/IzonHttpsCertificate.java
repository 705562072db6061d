package com.synevia.izon.modules.camera.izon;

import com.synevia.izon.utils.Logger;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Trust for the cameras' https webservice (used once a camera is switched to https).
 *
 * A camera is reached by its IP address and presents a certificate it signed itself; the app ships
 * no certificate and there is no authority to check it against, so the trust manager here accepts
 * the certificate the camera presents, and host names are not verified (there is no name, only an
 * IP). TLS then keeps the traffic private but does not prove which device answered; that is
 * checked afterwards by the camera's MAC address, which must match the one stored in the account.
 * Only camera requests (IzonCommManagerRequest) use this; other servers keep the default trust.
 */
public class IzonHttpsCertificate {

	private final String TAG = getClass().getSimpleName();

	private static IzonHttpsCertificate sInstance = null;

	private TrustManagerFactory mTrustManagerFactory;
	private Scheme mHttpsScheme;

	public static synchronized IzonHttpsCertificate getInstance() {
		if (sInstance == null) {
			sInstance = new IzonHttpsCertificate();
		}
		return sInstance;
	}

	/**
	 * Null until generateTrustManagerFactory has run.
	 */
	public TrustManagerFactory getTrustManagerFactory() {
		return mTrustManagerFactory;
	}

	/**
	 * The "https" scheme on port 443 whose sockets trust the camera's certificate; null until
	 * generateTrustManagerFactory has run, or if it failed.
	 */
	public Scheme getHttpsScheme() {
		return mHttpsScheme;
	}

	public synchronized void generateTrustManagerFactory() {
		final TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			// Accepts the camera's self-signed certificate (see the class comment).
			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} };

		mTrustManagerFactory = new TrustManagerFactory(new TrustManagerFactorySpi() {
			@Override
			protected void engineInit(KeyStore keyStore) {
			}

			@Override
			protected void engineInit(ManagerFactoryParameters spec) {
			}

			@Override
			protected TrustManager[] engineGetTrustManagers() {
				return trustManagers;
			}
		}, null, "IzonCamera") { };

		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, mTrustManagerFactory.getTrustManagers(), null);
			mHttpsScheme = new Scheme("https", 443, new CameraSocketFactory(sslContext.getSocketFactory()));
		} catch (GeneralSecurityException e) {
			Logger.e(TAG, "Unable to create the https scheme: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Opens TLS sockets from the given factory. No host name verifier is applied, since cameras
	 * are reached by IP. Being layered makes the scheme's routes secure, as the sockets are.
	 */
	private static class CameraSocketFactory implements SchemeLayeredSocketFactory {

		private final SSLSocketFactory mSocketFactory;

		CameraSocketFactory(SSLSocketFactory socketFactory) {
			mSocketFactory = socketFactory;
		}

		@Override
		public Socket createSocket(HttpParams params) throws IOException {
			return mSocketFactory.createSocket();
		}

		@Override
		public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
				HttpParams params) throws IOException {
			Socket sslSocket = (socket != null) ? socket : createSocket(params);
			if (localAddress != null) {
				sslSocket.bind(localAddress);
			}
			sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			sslSocket.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
			return sslSocket;
		}

		@Override
		public boolean isSecure(Socket socket) {
			return true;
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
			return mSocketFactory.createSocket(socket, target, port, true);
		}
	}
}
