/*
 * Stand-in for the TIBCO EMS client's SSL property names (see Tibjms): FedexTibcoSSL reads these
 * constants by name and keys the factory's ssl map with their values.
 */
package com.tibco.tibjms;

import java.util.Map;

import org.apache.activemq.ActiveMQSslConnectionFactory;

public class TibjmsSSL {

	public static final String ENABLE_VERIFY_HOST_NAME = "ssl_enable_verify_host_name";
	public static final String ENABLE_VERIFY_HOST = "ssl_enable_verify_host";
	public static final String TRACE = "ssl_trace";
	public static final String DEBUG_TRACE = "ssl_debug_trace";
	public static final String VENDOR = "ssl_vendor";
	public static final String TRUSTED_CERTIFICATES = "ssl_trusted_certificates";
	public static final String EXPECTED_HOST_NAME = "ssl_expected_host_name";
	public static final String IDENTITY = "ssl_identity";
	public static final String IDENTITY_ENCODING = "ssl_identity_encoding";
	public static final String PRIVATE_KEY = "ssl_private_key";
	public static final String PRIVATE_KEY_ENCODING = "ssl_private_key_encoding";
	public static final String PASSWORD = "ssl_password";
	public static final String RENEGOTIATE_SIZE = "ssl_renegotiate_size";
	public static final String RENEGOTIATE_INTERVAL = "ssl_renegotiate_interval";
	public static final String CIPHER_SUITES = "ssl_cipher_suites";

	/**
	 * The trusted certificates become the trust store, the identity (a Java key store holding
	 * the private key) the key store; the password opens both.
	 */
	static void configure(ActiveMQSslConnectionFactory factory, Map ssl) {
		if (ssl == null)
			return;
		try {
			String password = blankToNull(ssl.get(PASSWORD));
			factory.setKeyStorePassword(password);
			factory.setTrustStorePassword(password);
			if (blankToNull(ssl.get(TRUSTED_CERTIFICATES)) != null)
				factory.setTrustStore(blankToNull(ssl.get(TRUSTED_CERTIFICATES)));
			if (blankToNull(ssl.get(IDENTITY)) != null)
				factory.setKeyStore(blankToNull(ssl.get(IDENTITY)));
		} catch (Exception e) {
			throw new IllegalArgumentException("SSL properties could not be applied: " + e, e);
		}
	}

	private static String blankToNull(Object value) {
		return (value == null || value.toString().trim().length() == 0) ? null : value.toString().trim();
	}
}
