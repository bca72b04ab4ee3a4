package com.peldavan.mi.decorator.jms;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import javax.net.ssl.KeyManagerFactory;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.SslContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

/**
 * Starts, on localhost only, what the library talks to: ActiveMQ brokers and an in-memory LDAP
 * server seeded from example.ldif, whose @NAME@ tokens are replaced by the given values (broker
 * URLs). Whatever it starts, stop() stops.
 */
public class TestServers {

	public static final String BASE_DN = "ou=messaging,dc=example,dc=com";

	private final List<BrokerService> brokers = new ArrayList<BrokerService>();
	private InMemoryDirectoryServer ldap;

	/**
	 * A free port below the ephemeral range, so that no client socket takes it while its broker
	 * is stopped and started again.
	 */
	public static int freePort() throws Exception {
		for (int i = 0; i < 100; i++) {
			int port = 20000 + RANDOM.nextInt(10000);
			try {
				new ServerSocket(port, 0, InetAddress.getLoopbackAddress()).close();
				return port;
			} catch (java.io.IOException taken) {
			}
		}
		throw new IllegalStateException("no free port");
	}

	private static final java.util.Random RANDOM = new java.util.Random();

	/** Starts a broker on the given port (0 for a free one) and returns its tcp URL. */
	public String startBroker(int port) throws Exception {
		return startBroker("tcp://localhost:" + (port == 0 ? freePort() : port));
	}

	/**
	 * Starts a broker with the given connector URI (tcp:// or ssl://) and returns that URI. An
	 * ssl:// connector presents the sample broker key store, broker.ks.
	 */
	public String startBroker(String uri) throws Exception {
		BrokerService broker = new BrokerService();
		if (uri.startsWith("ssl:")) {
			KeyStore keyStore = KeyStore.getInstance("JKS");
			InputStream in = TestServers.class.getClassLoader().getResourceAsStream("broker.ks");
			keyStore.load(in, "password".toCharArray());
			in.close();
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, "password".toCharArray());
			broker.setSslContext(new SslContext(keys.getKeyManagers(), null, null));
		}
		broker.setBrokerName("broker" + uri.replaceAll("\\W", ""));
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.addConnector(uri);
		broker.start();
		broker.waitUntilStarted();
		brokers.add(broker);
		return uri;
	}

	/** Stops the broker started with this URI. */
	public void stopBroker(String uri) throws Exception {
		for (BrokerService broker : new ArrayList<BrokerService>(brokers)) {
			if (broker.getBrokerName().equals("broker" + uri.replaceAll("\\W", ""))) {
				broker.stop();
				broker.waitUntilStopped();
				brokers.remove(broker);
			}
		}
	}

	/** Starts the directory seeded from the classpath LDIF and returns its provider URL. */
	public String startLdap(String ldifResource, Map<String, String> tokens) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		ldap.importFromLDIF(true, new LDIFReader(new ByteArrayInputStream(ldif(ldifResource, tokens).getBytes(StandardCharsets.UTF_8))));
		ldap.startListening();
		return "ldap://localhost:" + ldap.getListenPort() + "/" + BASE_DN;
	}

	public InMemoryDirectoryServer getLdap() {
		return ldap;
	}

	/** The LDIF resource's text with its tokens replaced. */
	public static String ldif(String ldifResource, Map<String, String> tokens) throws Exception {
		InputStream in = TestServers.class.getClassLoader().getResourceAsStream(ldifResource);
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		for (Map.Entry<String, String> token : tokens.entrySet())
			text = text.replace("@" + token.getKey() + "@", token.getValue());
		return text;
	}

	public void stopLdap() {
		if (ldap != null)
			ldap.shutDown(true);
		ldap = null;
	}

	public void stop() throws Exception {
		stopLdap();
		for (BrokerService broker : brokers) {
			broker.stop();
			broker.waitUntilStopped();
		}
		brokers.clear();
	}

	/**
	 * Sends a text message to the queue through a connection of the factory and returns the
	 * message received back, acknowledged.
	 */
	public static javax.jms.TextMessage sendAndReceive(javax.jms.ConnectionFactory factory, javax.jms.Queue queue, String text) throws Exception {
		javax.jms.Connection connection = factory.createConnection();
		try {
			connection.start();
			javax.jms.Session session = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
			session.createProducer(queue).send(session.createTextMessage(text));
			javax.jms.TextMessage message = (javax.jms.TextMessage) session.createConsumer(queue).receive(5000);
			if (message != null)
				message.acknowledge();
			return message;
		} finally {
			connection.close();
		}
	}

	/** The context a JMS application builds to reach the library. */
	public static InitialContext context(String providerUrl) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, FedexTibcoInitialContext.class.getName());
		env.put(Context.PROVIDER_URL, providerUrl);
		return new InitialContext(env);
	}
}
