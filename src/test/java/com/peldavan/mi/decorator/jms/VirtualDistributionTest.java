/*
 * Checks virtual clients, which spread one logical connection over two brokers. Two brokers are
 * started, and the directory is seeded with their URLs as BROKER1 and BROKER2. For each broker a
 * plain ActiveMQ connection and session are kept, to put messages straight onto orders.queue or to
 * count what reached it. After every test, drain empties orders.queue on both brokers, so each
 * test's counts start at zero. The tests cover round-robin sends, receiving and listening across
 * both brokers, client acknowledgement, topics, browsing, temporary queues, session close and
 * transacted sends with their affinity timer.
 */
package com.peldavan.mi.decorator.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Virtual distribution over two brokers, counted with plain ActiveMQ clients on each broker.
 */
public class VirtualDistributionTest {

	static TestServers servers = new TestServers();
	static InitialContext context;
	/**
	 * brokers, plain and plainSessions share an index, and index 0 is the broker behind the
	 * BROKER1 token.
	 */
	static String[] brokers = new String[2];
	static Connection[] plain = new Connection[2];
	static Session[] plainSessions = new Session[2];

	@BeforeClass
	public static void start() throws Exception {
		Map<String, String> tokens = new HashMap<String, String>();
		for (int i = 0; i < 2; i++) {
			brokers[i] = servers.startBroker(0);
			tokens.put("BROKER" + (i + 1), brokers[i]);
			plain[i] = new ActiveMQConnectionFactory(brokers[i]).createConnection();
			plain[i].start();
			// The plain sessions use AUTO_ACKNOWLEDGE so that each receive in drainQueue removes
			// its message from the broker.
			plainSessions[i] = plain[i].createSession(false, Session.AUTO_ACKNOWLEDGE);
		}
		context = TestServers.context(servers.startLdap("example.ldif", tokens));
	}

	@AfterClass
	public static void stop() throws Exception {
		for (Connection connection : plain)
			connection.close();
		servers.stop();
	}

	@After
	public void drain() throws Exception {
		drainQueue(0);
		drainQueue(1);
	}

	/** Reads off and counts what waits on the broker's orders.queue. */
	static int drainQueue(int broker) throws Exception {
		// A new consumer is made and closed on every call. A plain consumer left open would
		// compete with the virtual consumers for the same queue.
		MessageConsumer consumer = plainSessions[broker].createConsumer(plainSessions[broker].createQueue("orders.queue"));
		int count = 0;
		// Each receive waits 300 ms, so the loop stops once the queue has stayed empty that long.
		// Two waiting messages return 2.
		while (consumer.receive(300) != null)
			count++;
		consumer.close();
		return count;
	}

	/**
	 * Puts one message on each broker, suffixed with the broker's index, so "receive " becomes
	 * "receive 0" on broker 0 and "receive 1" on broker 1.
	 */
	static void putOnEachBroker(String text) throws Exception {
		for (int i = 0; i < 2; i++) {
			MessageProducer producer = plainSessions[i].createProducer(plainSessions[i].createQueue("orders.queue"));
			producer.send(plainSessions[i].createTextMessage(text + i));
			producer.close();
		}
	}

	@Test
	public void sendsAreSpreadRoundRobinAndCountedPerServer() throws Exception {
		Queue queue = (Queue) context.lookup("fxClientDestinationUID=ORDERS_QUEUE");
		ConnectionFactory factory = (ConnectionFactory) context.lookup("fxClientUID=VORDERS_AMQ");
		assertTrue(factory instanceof FedexJmsVirtualConnectionFactory);
		Connection connection = factory.createConnection();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The MBean name carries the connection's hashCode, so it names this connection's
		// registration. Closing the connection must remove it.
		ObjectName name = new ObjectName("com.peldavan.mi.decorator.Monitor:type=VirtualConnectionInfo,hash=" + connection.hashCode());
		try {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			FedexJmsVirtualMessageProducer producer = (FedexJmsVirtualMessageProducer) session.createProducer(queue);
			for (int i = 0; i < 4; i++)
				producer.send(session.createTextMessage("spread " + i));
			// Four round-robin sends over two servers give a count of 2 for each. The counts are
			// Longs, hence 2L.
			assertEquals(Arrays.asList(2L, 2L), producer.getMessageSentCounts());
			assertTrue(((String) server.invoke(name, "showConnectionInfo", null, null)).contains("[2, 2]"));
		} finally {
			connection.close();
		}
		assertFalse(server.isRegistered(name));
		// No consumer was open, so every message sent waits on its broker, two on each.
		assertEquals(2, drainQueue(0));
		assertEquals(2, drainQueue(1));

		FedexJmsVirtualQueueConnectionFactory queueFactory = (FedexJmsVirtualQueueConnectionFactory) context.lookup("fxClientUID=VQORDERS_AMQ");
		QueueConnection queueConnection = queueFactory.createQueueConnection();
		// joined to the LDAP refresh like the plain virtual factory's connections
		assertTrue(queueFactory.createdVirtualConnectionVector.contains(queueConnection));
		try {
			QueueSession session = queueConnection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
			QueueSender sender = session.createSender(queue);
			for (int i = 0; i < 4; i++)
				sender.send(session.createTextMessage("sender " + i));
		} finally {
			queueConnection.close();
		}
		// The queue sender of the queue factory spreads its four sends the same way, two on each
		// broker.
		assertEquals(2, drainQueue(0));
		assertEquals(2, drainQueue(1));
	}

	@Test
	public void aConsumerReceivesFromBothServers() throws Exception {
		Queue queue = (Queue) context.lookup("fxClientDestinationUID=ORDERS_QUEUE");
		Connection connection = ((ConnectionFactory) context.lookup("fxClientUID=VORDERS_AMQ")).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(queue);
			putOnEachBroker("receive ");
			List<String> texts = new ArrayList<String>();
			for (int i = 0; i < 2; i++)
				texts.add(((TextMessage) consumer.receive(5000)).getText());
			// Messages from the two brokers can arrive in either order, so the texts are sorted
			// before comparing.
			Collections.sort(texts);
			assertEquals(Arrays.asList("receive 0", "receive 1"), texts);

			final BlockingQueue<Message> heard = new ArrayBlockingQueue<Message>(10);
			// The listener only adds each message to this queue. Its capacity of 10 is more than
			// the messages expected here.
			consumer.setMessageListener(heard::add);
			putOnEachBroker("listen ");
			assertNotNull(heard.poll(10, TimeUnit.SECONDS));
			assertNotNull(heard.poll(10, TimeUnit.SECONDS));
			consumer.setMessageListener(null);
			// a listener set after the first listener thread has ended is served too
			consumer.setMessageListener(heard::add);
			putOnEachBroker("again ");
			assertNotNull(heard.poll(10, TimeUnit.SECONDS));
			assertNotNull(heard.poll(10, TimeUnit.SECONDS));
			consumer.close();
		} finally {
			connection.close();
		}
		// A sum of zero shows that every message put on either broker was consumed.
		assertEquals(0, drainQueue(0) + drainQueue(1));
	}

	@Test
	public void clientAcknowledgeAcknowledgesOnEveryServer() throws Exception {
		Queue queue = (Queue) context.lookup("fxClientDestinationUID=ORDERS_QUEUE");
		QueueConnection connection = ((QueueConnectionFactory) context.lookup("fxClientUID=VQORDERS_AMQ")).createQueueConnection();
		try {
			connection.start();
			QueueSession session = connection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
			QueueReceiver receiver = session.createReceiver(queue);
			putOnEachBroker("ack ");
			Message first = receiver.receive(5000);
			Message second = receiver.receive(5000);
			assertNotNull(first);
			assertNotNull(second);
			// Only the second message is acknowledged, yet after close nothing is left on either
			// broker. One acknowledge in a CLIENT_ACKNOWLEDGE virtual session must reach the
			// messages from both servers.
			second.acknowledge();
		} finally {
			connection.close();
		}
		assertEquals(0, drainQueue(0) + drainQueue(1));
	}

	@Test
	public void topicsGoToAllOrOneServer() throws Exception {
		Topic topic = (Topic) context.lookup("fxClientDestinationUID=ORDERS_TOPIC");
		MessageConsumer[] plainSubscribers = new MessageConsumer[2];
		for (int i = 0; i < 2; i++)
			plainSubscribers[i] = plainSessions[i].createConsumer(plainSessions[i].createTopic("orders.topic"));

		TopicConnectionFactory allFactory = (TopicConnectionFactory) context.lookup("fxClientUID=VTORDERS_AMQ");
		// The factory's jmsClient is the virtual distribution, which exposes the client UID and
		// destination type read from the directory.
		FedexJmsVirtualDistribution distribution = (FedexJmsVirtualDistribution) ((FedexJmsVirtualConnectionFactory) allFactory).jmsClient;
		assertEquals("VTORDERS_AMQ", distribution.getFxVirtualClientUID());
		assertEquals("Topic", distribution.getFxClientDestinationType());
		TopicConnection all = allFactory.createTopicConnection();
		try {
			all.start();
			TopicSession session = all.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			TopicSubscriber subscriber = session.createSubscriber(topic);
			TopicPublisher publisher = session.createPublisher(topic);
			// A single publish must reach the plain subscriber on each broker, so this client
			// publishes to every server.
			publisher.publish(session.createTextMessage("to all"));
			for (int i = 0; i < 2; i++)
				assertNotNull("broker " + i, plainSubscribers[i].receive(5000));
			// the virtual subscriber hears it from both servers
			assertNotNull(subscriber.receive(5000));
			assertNotNull(subscriber.receive(5000));
		} finally {
			all.close();
		}

		// This client must publish to exactly one broker. Each plain subscriber waits 1 s, and
		// exactly one may receive the message.
		TopicConnection single = ((TopicConnectionFactory) context.lookup("fxClientUID=VTSINGLE_AMQ")).createTopicConnection();
		try {
			TopicSession session = single.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createPublisher(topic).publish(session.createTextMessage("to one"));
			int reached = 0;
			for (int i = 0; i < 2; i++)
				if (plainSubscribers[i].receive(1000) != null)
					reached++;
			assertEquals(1, reached);
		} finally {
			single.close();
		}
		for (MessageConsumer consumer : plainSubscribers)
			consumer.close();
	}

	@Test
	public void browsersListBothServersAndTemporaryQueuesCarryReplies() throws Exception {
		Queue queue = (Queue) context.lookup("fxClientDestinationUID=ORDERS_QUEUE");
		QueueConnection connection = ((QueueConnectionFactory) context.lookup("fxClientUID=VQORDERS_AMQ")).createQueueConnection();
		try {
			connection.start();
			QueueSession session = connection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
			putOnEachBroker("browse ");
			QueueBrowser browser = session.createBrowser(queue);
			int browsed = 0;
			// The loop only counts elements. A total of 2 means the browser enumerated
			// orders.queue on both brokers.
			for (Enumeration e = browser.getEnumeration(); e.hasMoreElements(); e.nextElement())
				browsed++;
			assertEquals(2, browsed);
			browser.close();

			// A temporary queue made by the virtual session must carry a message from its own
			// sender to its own receiver.
			TemporaryQueue replies = session.createTemporaryQueue();
			QueueSender sender = session.createSender(replies);
			sender.send(session.createTextMessage("reply"));
			Message reply = session.createReceiver(replies).receive(5000);
			assertEquals("reply", ((TextMessage) reply).getText());
			reply.acknowledge();

			// closing the session closes every child, none skipped
			session.createReceiver(queue);
			session.createReceiver(queue);
			session.createSender(queue);
			session.close();
			// The session's handler set must be empty after close, which shows every receiver and
			// sender was closed.
			assertTrue(((FedexJmsVirtualSession) session).batchMessageHandlerHashSet.isEmpty());
		} finally {
			connection.close();
		}
	}

	@Test
	public void transactedSendsWaitForCommitAndStayOnOneServer() throws Exception {
		Queue queue = (Queue) context.lookup("fxClientDestinationUID=ORDERS_QUEUE");
		Connection connection = ((ConnectionFactory) context.lookup("fxClientUID=VORDERS_AMQ")).createConnection();
		Session session = connection.createSession(true, Session.SESSION_TRANSACTED);
		try {
			FedexJmsVirtualMessageProducer producer = (FedexJmsVirtualMessageProducer) session.createProducer(queue);
			producer.send(session.createTextMessage("dropped"));
			// Sends in a transacted session are held until commit, so after rollback neither
			// broker has anything.
			session.rollback();
			assertEquals(0, drainQueue(0) + drainQueue(1));

			for (int i = 0; i < 3; i++)
				producer.send(session.createTextMessage("held " + i));
			// The three sends are still uncommitted and must not show on either broker yet.
			assertEquals(0, drainQueue(0) + drainQueue(1));

			// a timed receive cut short by the affinity timeout leaves the next one its own timeout
			MessageConsumer consumer = session.createConsumer(queue);
			((FedexJmsVirtualSession) session).setTimedOutOnTransactedSessionAffinityCommit(true);
			// With the timeout flag set, the next receive must throw a JMSException. The receive
			// after it must then wait its own 1000 ms, with at most 300 ms of slack, before
			// returning null.
			try {
				consumer.receive(1000);
				fail("the affinity timeout was not reported");
			} catch (JMSException expected) {
			}
			long start = System.currentTimeMillis();
			assertNull(consumer.receive(1000));
			long took = System.currentTimeMillis() - start;
			assertTrue(took + " ms", took < 1300);
			session.commit();
			Vector counts = producer.getMessageSentCounts();
			// The assertion accepts either 3 or 4 on one server, so it holds whether or not the
			// rolled-back send was counted.
			assertTrue("one server took the transaction: " + counts, counts.contains(3L) || counts.contains(4L));
		} finally {
			connection.close();
		}
		int first = drainQueue(0);
		int second = drainQueue(1);
		// The committed messages must all sit on one broker, 3 and 0 in either order.
		assertTrue(first + " and " + second, (first == 3 && second == 0) || (first == 0 && second == 3));

		// the affinity timer fires on the timer thread while commits clear it, and neither locks up
		final FedexJmsVirtualSession virtualSession = (FedexJmsVirtualSession) session;
		// One thread pairs set and clear 20000 times. join waits up to 30 s, and a thread still
		// alive after that is taken as a deadlock.
		Thread clearing = new Thread(() -> {
			for (int i = 0; i < 20000; i++) {
				virtualSession.setTimerReference(0);
				virtualSession.clearTimerReference();
			}
		});
		// As a daemon thread, a stuck loop does not keep the JVM running after the tests end.
		clearing.setDaemon(true);
		clearing.start();
		clearing.join(30000);
		assertFalse("deadlocked with the timer thread", clearing.isAlive());
	}
}
