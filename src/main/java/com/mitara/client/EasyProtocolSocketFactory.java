/*
 * Builds TLS sockets for Commons HttpClient whose server check accepts what the JVM's default
 * trust store accepts and, failing that, a lone self-signed certificate. Each createSocket variant
 * goes through getFactory, which creates one SSLSocketFactory on first use and reuses it on later
 * calls. That factory's context holds a single SelfSignedTrustManager wrapping the default
 * X509TrustManager, so client checks and accepted issuers come from the default manager.
 */
package com.mitara.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Sockets SSL que, ademas de los certificados de confianza de la JVM, aceptan el certificado
 * auto-firmado de un servidor.
 */
public class EasyProtocolSocketFactory implements SecureProtocolSocketFactory {

	/**
	 * Built lazily by getFactory and then shared by every socket this instance creates; null until
	 * first use.
	 */
	private SSLSocketFactory factory;

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return this.getFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		// Creates an unconnected socket so that the local binding and the connect timeout from
		// params apply before connecting; a timeout of zero waits without limit.
		Socket socket = this.getFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException {
		return this.getFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return this.getFactory().createSocket(socket, host, port, autoClose);
	}

	private synchronized SSLSocketFactory getFactory() throws IOException {
		if (this.factory == null) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the JVM's default trust store.
				tmf.init((KeyStore) null);
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new SelfSignedTrustManager((X509TrustManager) tmf.getTrustManagers()[0]) }, null);
				this.factory = context.getSocketFactory();
			} catch (GeneralSecurityException exc) {
				throw new IOException("No se pudo iniciar SSL: " + exc.getMessage(), exc);
			}
		}
		return this.factory;
	}

	private static class SelfSignedTrustManager implements X509TrustManager {

		private final X509TrustManager standard;

		SelfSignedTrustManager(X509TrustManager standard) {
			this.standard = standard;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			this.standard.checkClientTrusted(chain, authType);
		}

		/**
		 * Tries the default check first. If it fails, the chain is accepted only when it is one
		 * certificate whose subject equals its issuer, whose signature verifies with its own
		 * public key, and which is within its validity dates. Any other chain, or a bad signature,
		 * rethrows the original exception, and an expired or not-yet-valid certificate throws from
		 * checkValidity.
		 */
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			try {
				this.standard.checkServerTrusted(chain, authType);
			} catch (CertificateException exc) {
				if (chain.length != 1 || !chain[0].getSubjectX500Principal().equals(chain[0].getIssuerX500Principal())) {
					throw exc;
				}
				try {
					chain[0].verify(chain[0].getPublicKey());
				} catch (GeneralSecurityException invalid) {
					throw exc;
				}
				chain[0].checkValidity();
			}
		}

		public X509Certificate[] getAcceptedIssuers() {
			return this.standard.getAcceptedIssuers();
		}

	}

}
