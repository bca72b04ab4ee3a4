/*
 * Exercises the decorator the way an application does. One broker and an LDAP directory are
 * started once for the class, and the broker's URL is substituted into the directory entries.
 * Every test looks up factories and destinations by fxClientUID or fxClientDestinationUID names,
 * then checks classes, failures, sends, listeners, subscriptions and throttling against what those
 * entries configure. Several tests share ORDERS_QUEUE, so each one reads back every message it
 * sends.
 */
package com.peldavan.mi.decorator.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The basic jobs, through the lookup as an application makes it.
 */
public class BasicJobsTest {

	/**
	 * Shared by every test in the class; stop() tears down whatever it started.
	 */
	static TestServers servers = new TestServers();
	static InitialContext context;

	@BeforeClass
	public static void start() throws Exception {
		// The returned broker URL replaces the BROKER1 token in example.ldif before the directory
		// is loaded, so each client entry that names BROKER1 points at this broker.
		String broker = servers.startBroker(0);
		context = TestServers.context(servers.startLdap("example.ldif", Collections.singletonMap("BROKER1", broker)));
	}

	@AfterClass
	public static void stop() throws Exception {
		servers.stop();
	}

	@Test
	public void eachFactoryTypeAndDestinationComesBackAsItsDecorator() throws Exception {
		// assertSame compares the exact class rather than using instanceof, so a subclass or the
		// provider's own factory would fail the check.
		assertSame(FedexJmsConnectionFactory.class, context.lookup("fxClientUID=ORDERS_AMQ").getClass());
		assertSame(FedexJmsQueueConnectionFactory.class, context.lookup("fxClientUID=QORDERS_AMQ").getClass());
		assertSame(FedexJmsTopicConnectionFactory.class, context.lookup("fxClientUID=TORDERS_AMQ").getClass());
		assertSame(FedexJmsXAConnectionFactory.class, context.lookup("fxClientUID=XORDERS_AMQ").getClass());
		assertSame(FedexJmsQueue.class, context.lookup("fxClientDestinationUID=ORDERS_QUEUE").getClass());
		assertSame(FedexJmsTopic.class, context.lookup("fxClientDestinationUID=ORDERS_TOPIC").getClass());
	}

	@Test
	public void badLookupsGiveNamingExceptions() throws Exception {
		// Each name is expected to fail. If one resolves, fail() throws an AssertionError, and
		// neither handler below catches it.
		String[] names = { "cn=ORDERS_AMQ", "fxClientUID=UNKNOWN_AMQ", "fxClientUID=NOSERVER_AMQ", "fxClientUID=BADTYPE_AMQ" };
		for (String name : names) {
			try {
				context.lookup(name);
				fail(name + " was looked up");
			} catch (NamingException expected) {
			} catch (IllegalArgumentException expected) {
				// an invalid fxJMSClientFactoryType is refused by the client's verification
				assertTrue(name, name.contains("BADTYPE"));
			}
		}
	}

	@Test
	public void queueMessagesCarryTheDirectorysDeliverySettings() throws Exception {
		ConnectionFactory factory = (ConnectionFactory) context.lookup("fxClientUID=ORDERS_AMQ");
		Queue queue = (Queue) context.lookup("fxClientDestinationUID=ORDERS_QUEUE");
		Connection connection = factory.createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(queue);
			// The producer asks for persistent delivery with no expiry, yet the checks below
			// expect a non-persistent message with a future expiration. The directory entry's
			// delivery mode and time to live are therefore expected to override what the
			// application sets.
			producer.setDeliveryMode(DeliveryMode.PERSISTENT);
			producer.setTimeToLive(0);
			producer.send(session.createTextMessage("one"));
			// This send passes priority 4 explicitly. The priority check below applies only to
			// "one", which used the producer default and is expected to arrive with 7.
			producer.send(session.createTextMessage("two"), DeliveryMode.PERSISTENT, 4, 0);

			MessageConsumer consumer = session.createConsumer(queue);
			for (String text : new String[] { "one", "two" }) {
				// Messages are read in send order. A null after the 5 second timeout makes the
				// cast-and-getText line throw a NullPointerException, so the test errors.
				Message message = consumer.receive(5000);
				assertEquals(text, ((TextMessage) message).getText());
				assertEquals(DeliveryMode.NON_PERSISTENT, message.getJMSDeliveryMode());
				assertTrue("time to live applied", message.getJMSExpiration() > System.currentTimeMillis());
				if (text.equals("one"))
					assertEquals(7, message.getJMSPriority());
			}
		} finally {
			connection.close();
		}
	}

	@Test
	public void aListenerGetsAMessageThatWasAlreadyWaiting() throws Exception {
		ConnectionFactory factory = (ConnectionFactory) context.lookup("fxClientUID=QORDERS_AMQ");
		Queue queue = (Queue) context.lookup("fxClientDestinationUID=ORDERS_QUEUE");
		Connection connection = factory.createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Sending works before start(); only delivery waits for it, so the message is already
			// on the queue when the listener is set.
			session.createProducer(queue).send(session.createTextMessage("waiting"));
			connection.start();
			final BlockingQueue<Message> received = new ArrayBlockingQueue<Message>(10);
			MessageConsumer consumer = session.createConsumer(queue);
			consumer.setMessageListener(received::add);
			Message message = received.poll(5, TimeUnit.SECONDS);
			assertEquals("waiting", ((TextMessage) message).getText());
			// JMS does not allow receive() on a consumer that has a listener, so the listener is
			// cleared before the synchronous receive below.
			consumer.setMessageListener(null);
			session.createProducer(queue).send(session.createTextMessage("by receive"));
			assertEquals("by receive", ((TextMessage) consumer.receive(5000)).getText());
		} finally {
			connection.close();
		}
	}

	@Test
	public void aPublishReachesASubscriberAndADurableSubscriber() throws Exception {
		TopicConnectionFactory factory = (TopicConnectionFactory) context.lookup("fxClientUID=TORDERS_AMQ");
		Topic topic = (Topic) context.lookup("fxClientDestinationUID=ORDERS_TOPIC");
		TopicConnection connection = factory.createTopicConnection();
		try {
			connection.start();
			TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			TopicSubscriber subscriber = session.createSubscriber(topic);
			// Both subscribers exist before the publish, so each is expected to get its own copy
			// of "news".
			TopicSubscriber durable = session.createDurableSubscriber(topic, "orders-durable");
			TopicPublisher publisher = session.createPublisher(topic);
			assertSame(topic, publisher.getTopic());
			publisher.publish(session.createTextMessage("news"));
			assertEquals("news", ((TextMessage) subscriber.receive(5000)).getText());
			assertEquals("news", ((TextMessage) durable.receive(5000)).getText());
			// The durable subscriber is closed first because JMS refuses to unsubscribe a name
			// that still has an active consumer. Without the unsubscribe, the subscription would
			// stay on the broker.
			durable.close();
			session.unsubscribe("orders-durable");
		} finally {
			connection.close();
		}
	}

	@Test
	public void maxSendTPSThrottlesSends() throws Exception {
		// Both runs use the same queue and count, so the only difference is what the THROTTLED_AMQ
		// entry configures.
		long free = timeSends("fxClientUID=ORDERS_AMQ", 30);
		// For example, if the free run takes 50 ms, the bound is 4 × max(50, 200) = 800 ms. The
		// 200 ms floor keeps a very fast free run from making the threshold tiny.
		long throttled = timeSends("fxClientUID=THROTTLED_AMQ", 30);
		// 30 sends at 10 a second wait out three seconds
		assertTrue("throttled " + throttled + " ms against " + free + " ms", throttled > 4 * Math.max(free, 200));
	}

	private long timeSends(String client, int count) throws Exception {
		ConnectionFactory factory = (ConnectionFactory) context.lookup(client);
		Queue queue = (Queue) context.lookup("fxClientDestinationUID=ORDERS_QUEUE");
		Connection connection = factory.createConnection();
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(queue);
			// The timing covers only the sends. The connection is not started until afterwards, so
			// no delivery overlaps the measurement.
			long start = System.currentTimeMillis();
			for (int i = 0; i < count; i++)
				producer.send(session.createTextMessage("m" + i));
			long elapsed = System.currentTimeMillis() - start;
			// Draining every message after the timing leaves ORDERS_QUEUE empty. The other tests
			// rely on that when they expect their own messages to arrive first.
			connection.start();
			MessageConsumer consumer = session.createConsumer(queue);
			for (int i = 0; i < count; i++) {
				Message message = consumer.receive(5000);
				assertNotNull(message);
				// this client acknowledges each message itself (the single-message ack mode)
				message.acknowledge();
			}
			// Milliseconds spent in the send loop alone.
			return elapsed;
		} finally {
			connection.close();
		}
	}
}
