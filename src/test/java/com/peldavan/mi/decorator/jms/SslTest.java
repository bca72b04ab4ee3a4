package com.peldavan.mi.decorator.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SSL for both providers, against a broker with an ssl:// connector.
 */
public class SslTest {

	static TestServers servers = new TestServers();
	static InitialContext context;
	static SSLContext jvmDefault;
	/**
	 * getPath of a classpath URL gives a usable file path only while the resources sit on the file
	 * system rather than inside a jar.
	 */
	static String trustStore = SslTest.class.getResource("/com/peldavan/mi/decorator/jms/client.ts").getPath();
	static String keyStore = SslTest.class.getResource("/com/peldavan/mi/decorator/jms/client.ks").getPath();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// The default is saved before any test runs, so reset can restore it after a test installs
		// its own.
		jvmDefault = SSLContext.getDefault();
		Map<String, String> tokens = new HashMap<String, String>();
		tokens.put("SSLBROKER", servers.startBroker("ssl://localhost:" + TestServers.freePort()));
		tokens.put("SSLBROKER2", servers.startBroker("ssl://localhost:" + TestServers.freePort()));
		tokens.put("BROKER1", servers.startBroker(0));
		context = TestServers.context(servers.startLdap("example.ldif", tokens));
	}

	@AfterClass
	public static void stop() throws Exception {
		servers.stop();
	}

	@After
	public void reset() {
		System.clearProperty("FEDEXJMS_SSL_FILE");
		System.clearProperty("javax.net.ssl.keyStore");
		System.clearProperty("javax.net.ssl.keyStorePassword");
		System.clearProperty("javax.net.ssl.trustStore");
		SSLContext.setDefault(jvmDefault);
	}

	@Test
	public void activeMQUsesTheStoresTheSslFileNames() throws Exception {
		// The file keys the stores by the server URL that ORDERS_SSL_AMQ really resolves to, read
		// back through sslUrl. This keeps the file in line with whatever the directory holds.
		File ssl = write("activemq-ssl.xml", "<activeMQSSL><connections><connection>"
				+ "<serverUrl>" + sslUrl() + "</serverUrl>"
				+ "<javaxNetSslKeyStore>" + keyStore + "</javaxNetSslKeyStore>"
				+ "<javaxNetSslKeyStorePassword>password</javaxNetSslKeyStorePassword>"
				+ "<javaxNetSslTrustStore>" + trustStore + "</javaxNetSslTrustStore>"
				+ "</connection></connections></activeMQSSL>");
		System.setProperty("FEDEXJMS_SSL_FILE", ssl.getPath());
		assertSendsAndReceives("fxClientUID=ORDERS_SSL_AMQ");
	}

	@Test
	public void activeMQFallsBackToTheBundledStores() throws Exception {
		// reset has already cleared FEDEXJMS_SSL_FILE, so this connection must succeed with stores
		// the library finds without any file.
		assertSendsAndReceives("fxClientUID=ORDERS_SSL_AMQ");
	}

	@Test
	public void aVirtualClientsSslServersAreSetUp() throws Exception {
		assertSendsAndReceives("fxClientUID=VORDERS_SSL_AMQ");
	}

	@Test
	public void activeMQLeavesTheJavaxNetSslPropertiesToTheJvm() throws Exception {
		// The test installs its own javax.net.ssl properties and its own default SSLContext.
		// assertSame then requires the lookup to leave that exact default object in place.
		System.setProperty("javax.net.ssl.keyStore", keyStore);
		System.setProperty("javax.net.ssl.keyStorePassword", "password");
		System.setProperty("javax.net.ssl.trustStore", trustStore);
		SSLContext mine = SSLContext.getInstance("TLS");
		mine.init(null, null, null);
		SSLContext.setDefault(mine);
		context.lookup("fxClientUID=ORDERS_SSL_AMQ");
		assertSame(mine, SSLContext.getDefault());
	}

	@Test
	public void tibcoHandsTheSslFilesPropertiesToTheFactory() throws Exception {
		// The TIBCO file is keyed by client name, and three cases run in order against the same
		// lookup name. A matching entry lets the message through. A file path that does not exist
		// makes the lookup fail. A file holding only another client's entry fails with a message
		// that names that entry.
		File ssl = write("tibco-ssl.xml", "<?xml version=\"1.0\"?><SSL><ORDERS_SSL_EMS>"
				+ "<SSL_TRUSTED_CERTIFICATES>" + trustStore + "</SSL_TRUSTED_CERTIFICATES>"
				+ "<SSL_IDENTITY>" + keyStore + "</SSL_IDENTITY>"
				+ "<SSL_PASSWORD>password</SSL_PASSWORD>"
				+ "</ORDERS_SSL_EMS></SSL>");
		System.setProperty("FEDEXJMS_SSL_FILE", ssl.getPath());
		assertSendsAndReceives("fxClientUID=ORDERS_SSL_EMS");

		// TemporaryFolder does not create this file, so the path points at nothing.
		System.setProperty("FEDEXJMS_SSL_FILE", new File(folder.getRoot(), "missing.xml").getPath());
		try {
			context.lookup("fxClientUID=ORDERS_SSL_EMS");
			fail("looked up with a missing SSL file");
		} catch (NamingException expected) {
		}

		System.setProperty("FEDEXJMS_SSL_FILE", write("other-ssl.xml", "<?xml version=\"1.0\"?><SSL><OTHER_EMS>"
				+ "<SSL_PASSWORD>other-secret</SSL_PASSWORD></OTHER_EMS></SSL>").getPath());
		try {
			context.lookup("fxClientUID=ORDERS_SSL_EMS");
			fail("looked up without an SSL entry of its own");
		} catch (NamingException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("OTHER_EMS"));
			// The error may name the entries it found, but it must not show any password value
			// from the file.
			assertFalse("the error shows a password", expected.getMessage().contains("other-secret"));
		}
	}

	private static String sslUrl() throws Exception {
		// This reads the factory's jmsClient field directly, which this test can do only because
		// it sits in the library's package.
		return ((FedexJmsConnectionFactory) context.lookup("fxClientUID=ORDERS_SSL_AMQ")).jmsClient.getFxJMSClientServerURL();
	}

	private File write(String name, String text) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static void assertSendsAndReceives(String client) throws Exception {
		Queue queue = (Queue) context.lookup("fxClientDestinationUID=ORDERS_QUEUE");
		// Both lookups run again on every call, and the lookup step fails when the SSL file is
		// absent. The SSL file set at the moment of the call is therefore the one used.
		assertEquals("over ssl", TestServers.sendAndReceive((ConnectionFactory) context.lookup(client), queue, "over ssl").getText());
	}
}
