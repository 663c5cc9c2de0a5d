/*
 * Builds a TLS SSLSocketFactory from optional certificate streams and an optional BKS key store,
 * and can install it as the default for HttpsURLConnection. Certificate streams go through
 * loadTrustManagers and the key store through loadKeyManagers, and both results go into
 * SSLContext.init. When either input is absent, that side passes null and the platform's default
 * trust or no client keys are used. installDefaultSsl takes this path with an empty asset list.
 */
package com.privaria.net;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslConfig {

	/**
	 * An empty list, for which openAssets returns null.
	 */
	private static final String[] noAssets = {

	};

	/**
	 * Changes the default for every HttpsURLConnection created afterward in the process, not only
	 * for the calling code.
	 */
	public static void installDefaultSsl(Context context) {
		InputStream[] ins = openAssets(context, noAssets);

		HttpsURLConnection.setDefaultSSLSocketFactory(createSocketFactory(ins,
				null, null));
	}

	/**
	 * Returns null when context is null, no names are given, or any asset fails to open. Otherwise
	 * returns one open stream per name, in the same order.
	 */
	public static InputStream[] openAssets(Context context, String... assetNames) {
		if (context == null || assetNames == null || assetNames.length <= 0) {
			return null;
		}
		try {
			InputStream[] ins = new InputStream[assetNames.length];
			for (int i = 0; i < assetNames.length; i++) {
				ins[i] = context.getAssets().open(assetNames[i]);
			}
			return ins;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Trust failures from loadTrustManagers pass through as IllegalStateException. Key store
	 * failures only print and leave the context without client keys.
	 */
	public static SSLSocketFactory createSocketFactory(InputStream[] cers,
			InputStream bks, String password) {
		try {
			TrustManager[] tms = loadTrustManagers(cers);
			KeyManager[] kms = loadKeyManagers(bks, password);
			SSLContext sc = SSLContext.getInstance("TLS");
			// 没有自带证书时使用系统默认的证书校验
			sc.init(kms, tms == null || tms.length <= 0 ? null
					: tms, new SecureRandom());
			return sc.getSocketFactory();
		} catch (NoSuchAlgorithmException e) {
			throw new AssertionError(e);
		} catch (KeyManagementException e) {
			throw new AssertionError(e);
		}
	}

	private static TrustManager[] loadTrustManagers(InputStream... assets) {
		if (assets == null || assets.length <= 0) {
			return null;
		}
		try {
			CertificateFactory cerFactory = CertificateFactory
					.getInstance("X.509");
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null) creates an empty in-memory key store, which must be done before entries
			// can be added.
			ks.load(null);
			int index = 0;
			for (InputStream asset : assets) {
				// Entries are keyed "0", "1", ... in stream order; a bad certificate aborts the
				// loop and the method throws instead of falling back to platform trust.
				ks.setCertificateEntry(Integer.toString(index++),
						cerFactory.generateCertificate(asset));
				if (asset != null) {
					try {
						asset.close();
					} catch (IOException e) {
					}
				}
			}
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			return tmf.getTrustManagers();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A key store is loaded only when both stream and password are given. The same password opens
	 * the store and unlocks its keys.
	 */
	private static KeyManager[] loadKeyManagers(InputStream asset,
			String password) {
		if (asset == null || password == null) {
			return null;
		}
		try {
			KeyStore ks = KeyStore.getInstance("BKS");
			ks.load(asset, password.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password.toCharArray());
			return kmf.getKeyManagers();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The verifier delegates every check to the platform default verifier.
	 */
	public static AllowAllHostnameVerifier newHostnameVerifier() {
		return new SslConfig.AllowAllHostnameVerifier();
	}

	private static class AllowAllHostnameVerifier implements HostnameVerifier {

		/**
		 * Captured once when the class is initialized, so later changes to HttpsURLConnection's
		 * default verifier are not seen here.
		 */
		private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection
				.getDefaultHostnameVerifier();

		public AllowAllHostnameVerifier() {
		}

		@Override
		public boolean verify(String host, SSLSession session) {
			return PLATFORM_VERIFIER.verify(host, session);
		}

	}

}
