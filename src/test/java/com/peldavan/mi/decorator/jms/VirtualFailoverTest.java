/*
 * Runs the virtual JMS decorator against three local ActiveMQ brokers and an LDAP directory, all
 * started before each test and stopped after it. Each test looks up connection factories by
 * fxClientUID in the LDAP-backed context. It then stops, restarts or adds brokers and checks the
 * decorator through its own send counts and connection status. Static helpers use plain ActiveMQ
 * connections to a single broker, so messages are put or counted outside the decorator. Polling
 * loops are time-bounded so that recovery driven by timers can be awaited.
 */
package com.peldavan.mi.decorator.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

/**
 * Virtual distribution while servers come and go: failover, reconnection on the reconnect timer
 * and servers added in LDAP on the refresh timer (both at their smallest interval, 30 s).
 */
public class VirtualFailoverTest {

	/**
	 * 70 s in milliseconds, which leaves room for more than two passes of a 30 s timer.
	 */
	static final long RECONNECT_WAIT = 70000;

	TestServers servers = new TestServers();
	/**
	 * Maps BROKER1 to BROKER3 to tcp URLs on free ports; the same map starts the brokers and goes
	 * to the LDAP setup.
	 */
	Map<String, String> tokens = new HashMap<String, String>();
	InitialContext context;

	@Before
	public void start() throws Exception {
		for (int i = 1; i <= 3; i++)
			tokens.put("BROKER" + i, "tcp://localhost:" + TestServers.freePort());
		for (int i = 1; i <= 3; i++)
			servers.startBroker(tokens.get("BROKER" + i));
		// Every factory lookup in the tests goes through this context.
		context = TestServers.context(servers.startLdap("example.ldif", tokens));
	}

	@After
	public void stop() throws Exception {
		servers.stop();
	}

	static void waitUntilConnected(FedexJmsVirtualConnection connection, int index) throws Exception {
		long end = System.currentTimeMillis() + RECONNECT_WAIT;
		// The size test comes first, so getConnectionStatus is never asked for an index the list
		// does not yet have, as with a server that joins from LDAP later.
		while (!(connection.virtualConnectionStatus.size() > index && connection.virtualConnectionStatus.getConnectionStatus(index))) {
			assertTrue("server " + index + " joined in time", System.currentTimeMillis() < end);
			Thread.sleep(500);
		}
	}

	/** Sends until one message has gone through the given server, within a bound. */
	static void sendUntilServerUsed(Session session, FedexJmsVirtualMessageProducer producer, int index) throws Exception {
		// At most 10 sends. It returns after the first send that leaves a count above zero at the
		// index, and fails otherwise.
		for (int i = 0; i < 10; i++) {
			producer.send(session.createTextMessage("probe " + i));
			if (producer.getMessageSentCounts().size() > index && (Long) producer.getMessageSentCounts().get(index) > 0)
				return;
		}
		fail("no send reached server " + index + ": " + producer.getMessageSentCounts());
	}

	static int countOn(String broker, boolean fromQueue) throws Exception {
		// Connects straight to one broker, bypassing the decorator, so the count covers only that
		// server.
		Connection plain = new ActiveMQConnectionFactory(broker).createConnection();
		try {
			// Without start the consumer would receive nothing, and the count would be 0.
			plain.start();
			Session session = plain.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue("orders.queue"));
			int count = 0;
			// Drains the queue; the first receive that waits 500 ms with nothing ends the count.
			while (consumer.receive(500) != null)
				count++;
			return count;
		} finally {
			plain.close();
		}
	}

	static void putOn(String broker, boolean topic) throws Exception {
		Connection plain = new ActiveMQConnectionFactory(broker).createConnection();
		try {
			Session session = plain.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The flag chooses orders.topic over orders.queue; the text ends with the broker URL,
			// which is how readers tell where a message came from.
			MessageProducer producer = session.createProducer(topic ? session.createTopic("orders.topic") : session.createQueue("orders.queue"));
			producer.send(session.createTextMessage("put on " + broker));
		} finally {
			plain.close();
		}
	}

	/**
	 * Up to 10 rounds: it publishes on broker 2's topic, then waits 1 s for a message. Only a
	 * message whose text ends with broker 2's URL counts, so leftovers from earlier rounds or
	 * other servers are skipped.
	 */
	boolean hearsWhatIsPutOnServerTwo(TopicSubscriber subscriber) throws Exception {
		for (int i = 0; i < 10; i++) {
			putOn(tokens.get("BROKER2"), true);
			Message message = subscriber.receive(1000);
			if (message != null && ((javax.jms.TextMessage) message).getText().endsWith(tokens.get("BROKER2")))
				return true;
		}
		return false;
	}

	@Test
	public void sendsAndReceivesGoOnWhileAServerIsDown() throws Exception {
		// Broker 2 is stopped before the connection exists, so server 1 is down from the start.
		servers.stopBroker(tokens.get("BROKER2"));
		ConnectionFactory factory = (ConnectionFactory) context.lookup("fxClientUID=VFAIL_AMQ");
		Connection connection = factory.createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = session.createQueue("orders.queue");
			// The browser's text reports the server that could not be reached.
			assertTrue(session.createBrowser(queue).toString().contains("NOT CONNECTED"));
			FedexJmsVirtualMessageProducer producer = (FedexJmsVirtualMessageProducer) session.createProducer(queue);
			MessageConsumer consumer = session.createConsumer(queue);
			for (int i = 0; i < 4; i++)
				producer.send(session.createTextMessage("failover " + i));
			// With only server 0 up, all 4 sends are counted at index 0.
			assertEquals(4L, producer.getMessageSentCounts().get(0));
			for (int i = 0; i < 4; i++)
				assertNotNull(consumer.receive(5000));

			// With both servers down, any of the 3 sends may be the one that throws.
			servers.stopBroker(tokens.get("BROKER1"));
			try {
				for (int i = 0; i < 3; i++)
					producer.send(session.createTextMessage("refused"));
				fail("sent with no server up");
			} catch (JMSException expected) {
			}
		} finally {
			connection.close();
		}
		// The connection is closed, so this exercises the factory itself with no server reachable.
		try {
			factory.createConnection();
			fail("connected with no server up");
		} catch (JMSException expected) {
		}
	}

	@Test
	public void aServerThatComesBackIsRestoredWithEverythingOnIt() throws Exception {
		Connection connection = ((ConnectionFactory) context.lookup("fxClientUID=VFAIL_AMQ")).createConnection();
		TopicConnection topics = ((TopicConnectionFactory) context.lookup("fxClientUID=VTFAIL_AMQ")).createTopicConnection();
		TopicConnection durables = ((TopicConnectionFactory) context.lookup("fxClientUID=VDFAIL_AMQ")).createTopicConnection();
		try {
			connection.start();
			topics.start();
			durables.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = session.createQueue("orders.queue");
			FedexJmsVirtualMessageProducer producer = (FedexJmsVirtualMessageProducer) session.createProducer(queue);
			MessageConsumer consumer = session.createConsumer(queue);
			TopicSession topicSession = topics.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic topic = topicSession.createTopic("orders.topic");
			TopicSubscriber subscriber = topicSession.createSubscriber(topic);
			TopicSession durableSession = durables.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			TopicSubscriber durable = durableSession.createDurableSubscriber(durableSession.createTopic("orders.topic"), "vf-durable");

			// Broker 2 stops only after every consumer and subscriber exists, so their server-1
			// parts are lost mid-use.
			servers.stopBroker(tokens.get("BROKER2"));
			for (int i = 0; i < 4; i++)
				producer.send(session.createTextMessage("while down " + i));
			for (int i = 0; i < 4; i++)
				assertNotNull(consumer.receive(5000));
			// Results are unchecked; the reads only exercise the subscribers while server 1 is
			// down.
			subscriber.receive(1000);
			durable.receive(1000);

			servers.startBroker(tokens.get("BROKER2"));
			waitUntilConnected((FedexJmsVirtualConnection) connection, 1);
			waitUntilConnected((FedexJmsVirtualConnection) topics, 1);
			waitUntilConnected((FedexJmsVirtualConnection) durables, 1);

			// Ensures the producer's session has a delegate at index 1 before that delegate is
			// inspected below.
			sendUntilServerUsed(session, producer, 1);
			// the restored session acknowledges as the original ones do
			assertEquals(ActiveMQSession.INDIVIDUAL_ACKNOWLEDGE,
					((Session) ((FedexJmsVirtualSession) session).delegateVector.get(1)).getAcknowledgeMode());
			// Empties the queue, so the next message read must be the one put on broker 2.
			while (consumer.receive(2000) != null)
				;
			putOn(tokens.get("BROKER2"), false);
			assertNotNull("the consumer reads the restored server", consumer.receive(10000));

			// subscriptions are restored on the subscribers' next reads, so publish until heard
			assertTrue("the subscriber is restored", hearsWhatIsPutOnServerTwo(subscriber));
			assertTrue("the durable subscriber is restored", hearsWhatIsPutOnServerTwo(durable));

			// Closing removes the subscriber from its session's list of virtual durable
			// subscribers.
			durable.close();
			assertFalse(((FedexJmsVirtualSession) durableSession).createdVirtualDurableSubscriberVector.contains(durable));
			// the subscription was restored under its own name on every server
			durableSession.unsubscribe("vf-durable");
		} finally {
			connection.close();
			topics.close();
			durables.close();
		}
	}

	@Test
	public void aServerAddedInLdapJoinsAndIsRestoredLikeTheOthers() throws Exception {
		FedexJmsVirtualConnection connection = (FedexJmsVirtualConnection) ((ConnectionFactory) context.lookup("fxClientUID=VFAIL_AMQ")).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The durable subscriber gets its own session on the same connection.
			Session other = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue queue = session.createQueue("orders.queue");
			FedexJmsVirtualMessageProducer producer = (FedexJmsVirtualMessageProducer) session.createProducer(queue);
			TopicSubscriber durable = other.createDurableSubscriber(other.createTopic("orders.queue"), "vf-refresh");
			// Adds a third server reference to the client's LDAP entry; the refresh timer should
			// then bring it in at index 2.
			servers.getLdap().modify("fxClientUID=VFAIL_AMQ," + TestServers.BASE_DN,
					new Modification(ModificationType.ADD, "fxJMSClientServerDestRef", "VFSRV_THREE"));

			waitUntilConnected(connection, 2);
			sendUntilServerUsed(session, producer, 2);
			durable.receive(1000);
			assertEquals("one server name per server", 3, connection.getServerNames().size());
			// Checked on broker 3 directly, to show that sends really land on the added server.
			assertTrue(countOn(tokens.get("BROKER3"), false) > 0);

			// the added server is restored after a failure like the others
			servers.stopBroker(tokens.get("BROKER3"));
			// Two sends while broker 3 is down give the producer the chance to meet the failure
			// before the restart.
			producer.send(session.createTextMessage("while down"));
			producer.send(session.createTextMessage("while down"));
			servers.startBroker(tokens.get("BROKER3"));
			// Baseline for index 2; the loop sends every 500 ms until that count rises, failing
			// after 70 s.
			long before = (Long) producer.getMessageSentCounts().get(2);
			long end = System.currentTimeMillis() + RECONNECT_WAIT;
			while ((Long) producer.getMessageSentCounts().get(2) == before) {
				assertTrue("the added server came back in time", System.currentTimeMillis() < end);
				producer.send(session.createTextMessage("after"));
				Thread.sleep(500);
			}
		} finally {
			connection.close();
		}
	}
}
