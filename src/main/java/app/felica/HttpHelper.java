/*
 * Performs blocking HTTP GET and form-encoded POST requests and turns each outcome into an integer
 * code: 0 on success with the body left in response, -9 for a non-200 status, -7 for TLS failures,
 * and a device-state code from getNetworkErrorCode for any other exception. get, post and
 * postWithFixedTimeout pick a timeout and call doGet or doPost. Those build the connection in
 * openConnection and read the body with readBytes. On older devices, HTTPS connections go through
 * TlsSocketFactory so TLSv1.2 gets enabled.
 */
package app.felica;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import waon.app.App;

public class HttpHelper {
	/**
	 * Holds the body of the last successful request; a failed call leaves the previous value in
	 * place, so callers must check the returned code before reading it.
	 */
	public byte[] response;

	/**
	 * Classifies a failed request by device state: -6 when airplane mode is on, -8 when there is
	 * no connectivity service or no usable network, and -2 when a network is up. A missing
	 * airplane setting also falls through to -2.
	 */
	private int getNetworkErrorCode() {
		try{
			if(Settings.System.getInt(App.getAppContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) == 1 ){
				return-6;
			}

			ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return -8;
			}

			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				NetworkInfo info = cm.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					return -2;
				} else {
					return -8;
				}
			}
			else {
				Network network = cm.getActiveNetwork();
				if (network != null) {
 					NetworkCapabilities nc = cm.getNetworkCapabilities(network);
					if(nc != null) {
						// On API 23 and later only cellular or Wi-Fi transports count as
						// connected; any other transport yields -8.
						if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
							return -2;
						}
					}
				}
				return -8;
			}
		}catch(Settings.SettingNotFoundException ex) {}
		return -2;
	}

	private int doGet(String url, int timeout) {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url, false, timeout);
			conn.connect();
			int rcode = conn.getResponseCode();
			// Redirects are disabled in openConnection, so a 3xx status also lands here as -9.
			if (rcode != HttpURLConnection.HTTP_OK) {
				return -9;
			} else {
				response = readBytes(conn.getInputStream());
				return 0;
			}
		} catch (SSLException ex) {
			return -7;
		} catch (Exception ex) {
			return getNetworkErrorCode();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private int doPost(String url, List<IcCardClient.ParamPair> params, int timeout) {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url, true, timeout);
			conn.connect();
			OutputStream ostream = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(ostream));
			writer.write(buildQuery(params));
			// Closing the writer flushes the body before getResponseCode sends the request and
			// waits for the reply.
			writer.close();
			int rcode = conn.getResponseCode();
			if (rcode != HttpURLConnection.HTTP_OK) {
				return -9;
			} else {
				response = readBytes(conn.getInputStream());
				return 0;
			}
		} catch (SSLException ex) {
			return -7;
		} catch (Exception ex) {
			return getNetworkErrorCode();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Joins pairs as key=value separated by "&", encoding only the value in the MS932 charset; for
	 * example ("a","x y") and ("b","1") give "a=x+y&b=1". The list must not be empty, since
	 * removing the trailing separator would then call deleteCharAt(-1) and throw.
	 */
	private String buildQuery(List<IcCardClient.ParamPair> params) {
		StringBuilder sb = new StringBuilder();
		for (IcCardClient.ParamPair p : params) {
			try {
				sb.append(p.first);
				sb.append("=");
				sb.append(URLEncoder.encode(p.second, "MS932"));
				sb.append("&");
			} catch (UnsupportedEncodingException ignored){ }
		}
		sb.deleteCharAt(sb.length() - 1);

		return sb.toString();
	}

	private HttpURLConnection openConnection(String url, boolean isPost, int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		if (conn instanceof HttpsURLConnection) {
			// Below API 20 the default HTTPS socket factory is replaced so that new sockets get
			// TLSv1.2 enabled.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
				HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
				SSLSocketFactory sslSocketFactory = new TlsSocketFactory();
				httpsConn.setSSLSocketFactory(sslSocketFactory);
			}
		}

		String ua = "Android-WaonApp " + Build.MODEL + " Android-Version:" + Build.VERSION.RELEASE;
		if (isPost) {
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setDoOutput(true);
		} else {
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
		}
		conn.setRequestProperty("User-Agent", ua);
		// The same value in milliseconds bounds both connecting and each read.
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(false);

		return conn;
	}
	/**
	 * Copies the whole stream into memory in 1024-byte chunks until read returns -1 at end of
	 * stream.
	 */
	private byte[] readBytes(InputStream istream) throws IOException {
		BufferedInputStream bis = new BufferedInputStream(istream);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		byte[] work = new byte[1024];
		while (true) {
			int count = bis.read(work, 0, 1024);
			if (count == -1) {
				break;
			}
			bos.write(work, 0, count);
		}
		bos.flush();

		return bos.toByteArray();
	}

	public int get(String url) {
		// The timeout in milliseconds comes from the stored item TIMEOUT_POST.
		return doGet(url, AreaDataStore.readIntItem("TIMEOUT_POST"));
	}

	public int post(String url, List<IcCardClient.ParamPair> params) {
		return doPost(url, params, AreaDataStore.readIntItem("TIMEOUT_POST"));
	}

	public int postWithFixedTimeout(String url, List<IcCardClient.ParamPair> params) {
		return doPost(url, params, 5000); //タイムアウトは5秒固定
	}

	/**
	 * Wraps a default TLS socket factory and passes every created socket through enableTls12; each
	 * createSocket overload only delegates and then adjusts the result.
	 */
	private class TlsSocketFactory extends SSLSocketFactory {
		private SSLSocketFactory delegate;

		TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null arguments select the platform's default key managers, trust managers and random
			// source.
			context.init(null, null, null);
			this.delegate = context.getSocketFactory();
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return this.delegate.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return this.delegate.getSupportedCipherSuites();
		}

		/**
		 * If the socket supports TLSv1.2 but does not have it enabled, the enabled list is
		 * replaced by TLSv1.2 alone. A socket that already enables it or cannot support it is
		 * returned unchanged, and non-SSL sockets and null pass through.
		 */
		private Socket enableTls12(Socket socket) {
			if (null != socket && socket instanceof SSLSocket) {
				SSLSocket sslSocket = (SSLSocket) socket;
				String [] supportedProtocols = sslSocket.getSupportedProtocols();
				String [] enabledProtocols = sslSocket.getEnabledProtocols();
				if (Arrays.asList(supportedProtocols).contains("TLSv1.2")) {
					if (!Arrays.asList(enabledProtocols).contains("TLSv1.2")) {
						sslSocket.setEnabledProtocols(new String[]{"TLSv1.2"});
					}
				}
			}
			return socket;
		}

		@Override
		public Socket createSocket() throws IOException {
			return enableTls12(this.delegate.createSocket());
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return enableTls12(this.delegate.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
			return enableTls12(this.delegate.createSocket(host, port, localAddress, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return enableTls12(this.delegate.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return enableTls12(this.delegate.createSocket(address, port, localAddress, localPort));
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return enableTls12(this.delegate.createSocket(s, host, port, autoClose));
		}
	}
}
