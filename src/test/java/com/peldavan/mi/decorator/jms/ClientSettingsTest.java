/*
 * Builds fxJMSClient objects straight from directory attributes, with no LDAP server. It checks
 * how verifyAndSetAttributeValues turns attribute strings into session, delivery and tuning
 * values, including defaults and the fallbacks for empty, unknown and malformed input. Two further
 * tests use an in-memory ActiveMQ connection to check fxJMSClient.convertVendorMessage and how
 * JavaClientStatJMS reads a statistics MapMessage.
 */
package com.peldavan.mi.decorator.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.directory.BasicAttributes;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.command.ActiveMQMapMessage;
import org.junit.Test;

/**
 * The client settings read from a directory entry, message conversion between providers and the
 * statistics read from a MapMessage.
 */
public class ClientSettingsTest {

	/**
	 * Takes alternating attribute names and values on top of a fixed UID and the ActiveMQ
	 * transport. An odd number of arguments reads past the array end and throws
	 * ArrayIndexOutOfBoundsException. Verification runs here, so a refused value is thrown from
	 * this call.
	 */
	static fxJMSClient client(String... namesAndValues) throws Exception {
		BasicAttributes attributes = new BasicAttributes();
		attributes.put("fxClientUID", "SETTINGS");
		attributes.put("fxClientTransport", "ActiveMQ");
		for (int i = 0; i < namesAndValues.length; i += 2)
			attributes.put(namesAndValues[i], namesAndValues[i + 1]);
		fxJMSClient client = new fxJMSClient(attributes);
		client.verifyAndSetAttributeValues();
		return client;
	}

	@Test
	public void ackModeNamesMapToSessionModes() throws Exception {
		// The lowercase "client_acknowledge" shows that names match regardless of case. Each name
		// is paired with the int expected from getFxJMSClientAckModeAsInt.
		String[][] cases = { { "AUTO_ACKNOWLEDGE", "1" }, { "client_acknowledge", "2" }, { "DUPS_OK_ACKNOWLEDGE", "3" },
				{ "SESSION_TRANSACTED", "0" }, { "NO_ACKNOWLEDGE", "22" }, { "EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE", "24" } };
		for (String[] c : cases)
			assertEquals(c[0], Integer.parseInt(c[1]), client("fxJMSClientAckMode", c[0]).getFxJMSClientAckModeAsInt());
		// empty, unknown and the single-message names all give the provider's single-message mode
		for (String name : new String[] { "", "NOT_A_MODE", "EXPLICIT_CLIENT_ACKNOWLEDGE", "INDIVIDUAL_ACKNOWLEDGE" })
			assertEquals(name, ActiveMQSession.INDIVIDUAL_ACKNOWLEDGE, client("fxJMSClientAckMode", name).getFxJMSClientAckModeAsInt());
	}

	@Test
	public void deliveryModesAndDefaults() throws Exception {
		// Lowercase is accepted here too. An unrecognised name such as "SOMETIMES" falls back to
		// PERSISTENT rather than failing.
		assertEquals(DeliveryMode.NON_PERSISTENT, client("fxJMSClientDeliveryMode", "non_persistent").getFxJMSClientDeliveryModeAsInt());
		assertEquals(22, client("fxJMSClientDeliveryMode", "RELIABLE_DELIVERY").getFxJMSClientDeliveryModeAsInt());
		assertEquals(DeliveryMode.PERSISTENT, client("fxJMSClientDeliveryMode", "SOMETIMES").getFxJMSClientDeliveryModeAsInt());

		// No extra attributes are given, so every getter below returns its default.
		fxJMSClient defaults = client();
		assertEquals(DeliveryMode.PERSISTENT, defaults.getFxJMSClientDeliveryModeAsInt());
		assertEquals(Long.valueOf(0), defaults.getFxClientTimeToLive());
		// A value set after the getter has already returned the default must still take effect, so
		// the first read does not freeze the default.
		defaults.setFxClientTimeToLive(60000L);
		assertEquals("a time to live set after a read", Long.valueOf(60000), defaults.getFxClientTimeToLive());
		assertTrue(defaults.getFxJMSClientCompress());
		assertTrue(defaults.getFxJMSClientPreserveUndelivered());
		assertEquals(Integer.valueOf(4), defaults.getFxJMSClientPriority());
		assertEquals("ConnectionFactory", defaults.getFxJMSClientFactoryType());
		assertFalse(defaults.getEnableConnectionAndSessionPoolingFlag());
		assertTrue(defaults.getSetPropertiesOnSendFlag());
		assertNull(defaults.getFxClientMaxSendsPerSecond());
	}

	@Test
	public void clientPropertiesFollowTheParsingRules() throws Exception {
		// One property string covers several parser rules: comma-separated name=value pairs and a
		// boolean matched regardless of case. A repeated maxSendTPS keeps the earlier 10 because
		// the later 0 is refused. Entries with an extra '=', an empty name, an empty value or a
		// negative number must not stop construction.
		fxJMSClient client = client("fxJMSClientProperties",
				"enableConnectionAndSessionPooling=TRUE, setPropertiesOnSend=false, maxSendTPS=10, maxSendTPS=0, a=b=c, =5, Interval=, jmldHitMemoryMS=-3");
		assertTrue(client.getEnableConnectionAndSessionPoolingFlag());
		assertFalse(client.getSetPropertiesOnSendFlag());
		assertEquals("zero is refused, the last valid value stands", Long.valueOf(10), client.getFxClientMaxSendsPerSecond());
		// 3000000000 is above Integer.MAX_VALUE (2147483647). The limit is expected to stay unset
		// rather than wrap or be clamped.
		assertNull(client("fxJMSClientProperties", "maxSendTPS=3000000000").getFxClientMaxSendsPerSecond());
		// Only a true value switches pooling on; "yes" leaves the default false.
		assertFalse(client("fxJMSClientProperties", "enableConnectionAndSessionPooling=yes").getEnableConnectionAndSessionPoolingFlag());
	}

	@Test
	public void anInvalidFactoryTypeIsRefused() throws Exception {
		try {
			// Construction throws from verification, so fail() is reached only if the factory type
			// is accepted.
			client("fxJMSClientFactoryType", "SometimesConnectionFactory");
			fail("an invalid factory type was accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void textAndBytesMessagesConvertWithTheirProperties() throws Exception {
		// An in-memory broker, not persistent and without JMX, supplies real provider messages; no
		// directory is involved.
		Connection connection = new ActiveMQConnectionFactory("vm://settings?broker.persistent=false&broker.useJmx=false").createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			TextMessage text = session.createTextMessage("body");
			text.setStringProperty("s", "value");
			text.setIntProperty("i", 7);
			text.setBooleanProperty("b", true);
			// The converted copy must carry the body and each property with its Java type, which
			// getObjectProperty checks.
			TextMessage convertedText = (TextMessage) fxJMSClient.convertVendorMessage(text, true, session);
			assertEquals("body", convertedText.getText());
			assertEquals("value", convertedText.getStringProperty("s"));
			assertEquals(Integer.valueOf(7), convertedText.getObjectProperty("i"));
			assertEquals(Boolean.TRUE, convertedText.getObjectProperty("b"));

			BytesMessage bytes = session.createBytesMessage();
			bytes.writeBytes(new byte[] { 1, 2, 3 });
			bytes.setLongProperty("l", 9L);
			// reset() switches the written message into read mode at the start of the body, so the
			// conversion can read the bytes. The converted copy is reset again before its three
			// bytes are read back.
			bytes.reset();
			BytesMessage convertedBytes = (BytesMessage) fxJMSClient.convertVendorMessage(bytes, false, session);
			convertedBytes.reset();
			byte[] body = new byte[3];
			assertEquals(3, convertedBytes.readBytes(body));
			assertArrayEquals(new byte[] { 1, 2, 3 }, body);
			assertEquals(Long.valueOf(9), convertedBytes.getObjectProperty("l"));

			try {
				// Only text and bytes bodies are converted; a MapMessage must raise JMSException.
				fxJMSClient.convertVendorMessage(session.createMapMessage(), true, session);
				fail("a MapMessage was converted");
			} catch (JMSException expected) {
			}
		} finally {
			connection.close();
		}
	}

	@Test
	public void statisticsAreReadFromAMapMessage() throws Exception {
		// A provider MapMessage is filled by hand with every field JavaClientStatJMS reads.
		MapMessage map = new ActiveMQMapMessage();
		map.setString(JavaClientStatJMS.HostName, "host");
		map.setString(JavaClientStatJMS.ClientID, "");
		map.setInt(JavaClientStatJMS.Role, 20);
		map.setString(JavaClientStatJMS.Destination, "orders.queue");
		map.setInt(JavaClientStatJMS.DestinationType, 30);
		map.setString(JavaClientStatJMS.ServerURL, "tcp://localhost:61616");
		map.setString(JavaClientStatJMS.ApplicationID, "app");
		map.setLong(JavaClientStatJMS.Uptime, 1000L);
		map.setInt(JavaClientStatJMS.SubscriptionType, 1);
		map.setLong(JavaClientStatJMS.Interval, 300L);
		map.setString(JavaClientStatJMS.ServerName, "server");
		map.setString(JavaClientStatJMS.DestinationLookup, "fxClientDestinationUID=ORDERS_QUEUE");
		String[] counters = { JavaClientStatJMS.ByteCount, JavaClientStatJMS.MaxLatency, JavaClientStatJMS.MaxMessageSize,
				JavaClientStatJMS.MaxTripTime, JavaClientStatJMS.MessageCount, JavaClientStatJMS.MinLatency, JavaClientStatJMS.MinTripTime,
				JavaClientStatJMS.IntervalByteCount, JavaClientStatJMS.IntervalMsgCount, JavaClientStatJMS.LastMessageTime };
		// Counters get 1, 2, 3 and so on in array order: ByteCount is 1, MessageCount (fifth) is
		// 5, IntervalMsgCount (ninth) is 9 and LastMessageTime (tenth) is 10. MaxMessageSize is
		// then rewritten as an int with the same value 3, because JMS lets an int entry be read as
		// a long but not a long entry as an int.
		for (int i = 0; i < counters.length; i++)
			map.setLong(counters[i], i + 1);
		// read as an int by the constructor and as a long by setMapMessage
		map.setInt(JavaClientStatJMS.MaxMessageSize, 3);

		JavaClientStatJMS stat = new JavaClientStatJMS(map);
		assertEquals("host", stat.getHostName());
		assertEquals("", stat.getClientID());
		assertEquals(20, stat.getRole());
		assertEquals("orders.queue", stat.getDestination());
		assertEquals(300L, stat.getInterval());
		assertEquals(1L, stat.getByteCount());
		assertEquals(3L, stat.getMaxMessageSize());
		assertEquals(5L, stat.getMessageCount());
		assertEquals(9L, stat.getIntervalMsgCount());
		assertEquals("the constructor leaves LastMessageTime at 0", 0L, stat.getLastMessageTime());

		// Under JMS conversion rules, a string that is not a number cannot be read as a long, so
		// reading this map must throw. Any exception type is accepted.
		map.setString(JavaClientStatJMS.MessageCount, "many");
		try {
			new JavaClientStatJMS(map);
			fail("a message whose MessageCount is not a number was read");
		} catch (Exception expected) {
		}
	}
}
