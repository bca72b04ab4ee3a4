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

import javax.jms.Queue;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file:// provider and the LDAP cache fallback.
 */
public class DirectoryFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	TestServers servers = new TestServers();
	Map<String, String> tokens = new HashMap<String, String>();

	@Before
	public void start() throws Exception {
		tokens.put("BROKER1", servers.startBroker(0));
		tokens.put("BROKER2", servers.startBroker(0));
		// Points the cache directory at this test's own temporary folder, so one test's cached
		// entries are never seen by another.
		System.setProperty("FEDEXJMS_CACHE_FILE_DIR", folder.getRoot().getPath());
		System.setProperty("FEDEXJMS_METRICS_LDAP_URL", "ldap://localhost:1/" + TestServers.BASE_DN);
	}

	@After
	public void stop() throws Exception {
		// Clearing these stops the properties from leaking into other test classes running in the
		// same JVM.
		System.clearProperty("FEDEXJMS_CACHE_FILE_DIR");
		System.clearProperty("FEDEXJMS_METRICS_LDAP_URL");
		servers.stop();
	}

	@Test
	public void lookupsAreServedFromAnLdifFile() throws Exception {
		File ldif = folder.newFile("entries.ldif");
		// a record whose name merely contains the looked-up one comes first
		String text = "dn: fxClientUID=ORDERS_AMQ_OLD\nfxClientUID: ORDERS_AMQ_OLD\nfxClientTransport: ActiveMQ\n"
				+ "fxJMSClientServerURL: tcp://localhost:1\n\n" + TestServers.ldif("example.ldif", tokens);
		Files.write(ldif.toPath(), text.getBytes(StandardCharsets.UTF_8));
		InitialContext context = TestServers.context(ldif.toURI().toString().replace("file:/", "file:///"));

		FedexJmsConnectionFactory factory = (FedexJmsConnectionFactory) context.lookup("fxClientUID=ORDERS_AMQ");
		assertEquals(tokens.get("BROKER1"), factory.jmsClient.getFxJMSClientServerURL());
		assertSendsAndReceives(factory, (Queue) context.lookup("fxClientDestinationUID=ORDERS_QUEUE"));

		FedexJmsVirtualConnectionFactory virtual = (FedexJmsVirtualConnectionFactory) context.lookup("fxClientUID=VORDERS_AMQ");
		// A virtual factory's client is a FedexJmsVirtualDistribution that holds one server URL
		// per index, here BROKER1 at 0 and BROKER2 at 1.
		FedexJmsVirtualDistribution distribution = (FedexJmsVirtualDistribution) virtual.jmsClient;
		assertEquals(tokens.get("BROKER1"), distribution.getFxJMSClientServerURL(0));
		assertEquals(tokens.get("BROKER2"), distribution.getFxJMSClientServerURL(1));
		assertSame(FedexJmsTopic.class, context.lookup("fxClientDestinationUID=ORDERS_TOPIC").getClass());
	}

	@Test
	public void lookupsFallBackToTheCacheWhenLdapIsDown() throws Exception {
		InitialContext context = TestServers.context(servers.startLdap("example.ldif", tokens));
		// The first lookups go to the live LDAP server and must not be flagged as cache reads.
		// Looking up both names here puts them in the cache before the server stops.
		FedexJmsConnectionFactory fromLdap = (FedexJmsConnectionFactory) context.lookup("fxClientUID=ORDERS_AMQ");
		assertFalse(fromLdap.jmsClient.getLDAPDataFromLocalCacheFlag());
		context.lookup("fxClientDestinationUID=ORDERS_QUEUE");
		servers.stopLdap();

		// After stopLdap the same name is served from the cache, with the flag set, and the
		// factory must still reach the broker.
		FedexJmsConnectionFactory cached = (FedexJmsConnectionFactory) context.lookup("fxClientUID=ORDERS_AMQ");
		assertTrue(cached.jmsClient.getLDAPDataFromLocalCacheFlag());
		assertSendsAndReceives(cached, (Queue) context.lookup("fxClientDestinationUID=ORDERS_QUEUE"));
		// the second try finds no lock left over from the first
		for (int i = 0; i < 2; i++) {
			long start = System.currentTimeMillis();
			try {
				// Each failure must come back in under 10 seconds, so a lookup that hangs on the
				// stopped server fails the test.
				context.lookup("fxClientUID=QORDERS_AMQ");
				fail("a name never cached was looked up while LDAP was down");
			} catch (NamingException expected) {
				assertTrue(expected.getMessage(), System.currentTimeMillis() - start < 10000);
			}
		}
	}

	private void assertSendsAndReceives(FedexJmsConnectionFactory factory, Queue queue) throws Exception {
		// Sends one text message through the factory and expects the same text back from the
		// queue.
		assertEquals("from the file", TestServers.sendAndReceive(factory, queue, "from the file").getText());
	}
}
