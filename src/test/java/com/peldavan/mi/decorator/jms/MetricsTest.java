/*
 * Checks the client-info row the library sends to the fedexjms.metrics.clientinfo queue on broker
 * 1 when a connection is created from a looked-up factory. Two brokers and an LDAP directory are
 * started once for the class, and the directory's BROKER1 and BROKER2 tokens are replaced by the
 * broker URLs. A plain ActiveMQ consumer on broker 1 reads the rows, and each test checks XML
 * elements in a row's text. The tests share the directory, so one test that redirects the metrics
 * client's server URL puts it back before reading its own row.
 */
package com.peldavan.mi.decorator.jms;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQConnectionMetaData;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * The client-info row sent to the metrics destination by the first connection per lookup name.
 */
public class MetricsTest {

	static TestServers servers = new TestServers();
	static Map<String, String> tokens = new HashMap<String, String>();
	static String providerUrl;
	static InitialContext context;
	static Connection metricsReader;
	static MessageConsumer metrics;

	@BeforeClass
	public static void start() throws Exception {
		tokens.put("BROKER1", servers.startBroker(0));
		tokens.put("BROKER2", servers.startBroker(0));
		providerUrl = servers.startLdap("example.ldif", tokens);
		context = TestServers.context(providerUrl);
		metricsReader = new ActiveMQConnectionFactory(tokens.get("BROKER1")).createConnection();
		metricsReader.start();
		Session session = metricsReader.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// The reader connection is started before the consumer is used, because receive delivers
		// nothing on a stopped connection.
		metrics = session.createConsumer(session.createQueue("fedexjms.metrics.clientinfo"));
	}

	@AfterClass
	public static void stop() throws Exception {
		metricsReader.close();
		servers.stop();
	}

	/** Opens two connections for the client and returns the one row they sent. */
	static String rowFor(String client) throws Exception {
		ConnectionFactory factory = (ConnectionFactory) context.lookup("fxClientUID=" + client);
		Connection first = factory.createConnection();
		// This waits up to 10 s for the first connection's row. The second connection then gets
		// only 1 s, so a duplicate row that arrives later than that would go unnoticed.
		BytesMessage row = (BytesMessage) metrics.receive(10000);
		Connection second = factory.createConnection();
		assertNull("a second connection for the same lookup sent a row", metrics.receive(1000));
		first.close();
		second.close();
		// getBodyLength is a long, and the cast sizes the buffer to read the whole body. new
		// String decodes it with the platform default charset.
		byte[] bytes = new byte[(int) row.getBodyLength()];
		row.readBytes(bytes);
		return new String(bytes);
	}

	@Test
	public void theFirstConnectionSendsTheClientInfoRowEvenAfterAFailedOne() throws Exception {
		String metricsClient = "fxClientUID=METRICS_CLIENT_INFO," + TestServers.BASE_DN;
		// This points the metrics client's server URL at a free port where nothing listens. The
		// row for MLOST_AMQ can then reach no broker, and no row is expected within 3 s.
		servers.getLdap().modify(metricsClient, new Modification(ModificationType.REPLACE, "fxJMSClientServerURL",
				"tcp://localhost:" + TestServers.freePort()));
		Connection lost = ((ConnectionFactory) context.lookup("fxClientUID=MLOST_AMQ")).createConnection();
		assertNull(metrics.receive(3000));
		lost.close();
		// The URL is restored to broker 1 before MORDERS_AMQ connects. Its row must still arrive,
		// which shows that the earlier failed send did not use up the send for a later lookup
		// name.
		servers.getLdap().modify(metricsClient, new Modification(ModificationType.REPLACE, "fxJMSClientServerURL", tokens.get("BROKER1")));

		String row = rowFor("MORDERS_AMQ");
		String version = ActiveMQConnectionMetaData.INSTANCE.getProviderVersion();
		// The brokers are embedded from the ActiveMQ library the client uses, so both version
		// elements are expected to equal that library's provider version.
		String[] expected = {
				"<Hostname>" + InetAddress.getLocalHost().getCanonicalHostName() + "</Hostname>",
				"<ServerVersion>" + version + "</ServerVersion>", "<ClientVersion>" + version + "</ClientVersion>",
				"<JMSServerURL>" + tokens.get("BROKER1") + "</JMSServerURL>",
				"<LDAPLookupKey>fxClientUID=MORDERS_AMQ</LDAPLookupKey>",
				"<LDAPProviderUrl>" + providerUrl + "</LDAPProviderUrl>",
				"<LDAPDataFromLocalCacheFlag>0</LDAPDataFromLocalCacheFlag>",
				"<UserId>orders-user</UserId>" };
		for (String element : expected)
			assertTrue(element + " in " + row, row.contains(element));
	}

	@Test
	public void aVirtualClientsRowNamesEveryServer() throws Exception {
		// A virtual client's row must hold one JMSServerURL element per broker, plus a connection
		// flag of 1.
		String row = rowFor("VMORDERS_AMQ");
		assertTrue(row, row.contains("<JMSServerURL>" + tokens.get("BROKER1") + "</JMSServerURL>"));
		assertTrue(row, row.contains("<JMSServerURL>" + tokens.get("BROKER2") + "</JMSServerURL>"));
		assertTrue(row, row.contains("<JMLDTypeConnectionFlag>1</JMLDTypeConnectionFlag>"));
	}

	@Test
	public void theStandInsVersionFormIsParsed() throws Exception {
		// An _EMS client's row is expected to carry the same ActiveMQ version in both version
		// elements and N/A as its user.
		String row = rowFor("MORDERS_EMS");
		String version = ActiveMQConnectionMetaData.INSTANCE.getProviderVersion();
		assertTrue(row, row.contains("<ServerVersion>" + version + "</ServerVersion>"));
		assertTrue(row, row.contains("<ClientVersion>" + version + "</ClientVersion>"));
		assertTrue(row, row.contains("<UserId>N/A</UserId>"));
	}
}
