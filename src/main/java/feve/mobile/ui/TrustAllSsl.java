/*
 * Replaces the default socket factory of HttpsURLConnection with one from a new TLS context.
 * Because init gets null key and trust managers, the context falls back to the platform's default
 * ones. The change is process-wide and applies to connections opened after the call. If the
 * context cannot be created or initialised, the error is only logged and the previous factory
 * stays in place.
 */
package feve.mobile.ui;

import android.util.Log;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TrustAllSsl {
	
	private static TrustManager[] trustManagers;
	public static class AllTrustingManager implements X509TrustManager
    {
        private static final X509Certificate[] acceptedIssuers = new X509Certificate[]{};

        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {}

        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {}

        public X509Certificate[] getAcceptedIssuers()
        {
            return acceptedIssuers;
        }
    }

	/**
	 * Call this method to set up the default SSL socket factory with the platform's certificate validation
	 */
	public static void trustAllCertificates() {
	
	// Each catch branch sets this, so it always has a value when the log line is reached.
	String message;
	try {
	SSLContext sc = SSLContext.getInstance("TLS");
	sc.init(null, null, new java.security.SecureRandom());
	HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	// Returning here skips the logging, which runs only after a failure.
	return;
	} catch(NoSuchAlgorithmException e) {
	message = e.toString();
	} catch(KeyManagementException e) {
	message = e.toString();
	}
	Log.e("allowAllSSL", message);
	}
}
