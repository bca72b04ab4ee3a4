/*
 * Checks the connection-level features of the decorator against two embedded brokers and one LDAP
 * directory shared by the class. Pooled connections and sessions are handed back after close, and
 * a pooled connection is invalidated when its broker stops. It also covers XA sends held until
 * commit, connection consumers feeding an application's ServerSessionPool, and a JMX bean
 * registered per open connection. Most clients use BROKER1; BROKER2 is kept in a field so one test
 * can stop it.
 */
package com.peldavan.mi.decorator.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XASession;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.activemq.TransactionContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pooling, XA, connection consumers and the JMX bean on the basic path.
 */
public class ConnectionFeaturesTest {

	static TestServers servers = new TestServers();
	static InitialContext context;
	/**
	 * Kept so aProviderExceptionInvalidatesAPooledConnection can stop this broker while BROKER1
	 * keeps serving the other tests.
	 */
	static String broker2;

	@BeforeClass
	public static void start() throws Exception {
		Map<String, String> tokens = new HashMap<String, String>();
		tokens.put("BROKER1", servers.startBroker(0));
		broker2 = servers.startBroker(0);
		tokens.put("BROKER2", broker2);
		context = TestServers.context(servers.startLdap("example.ldif", tokens));
	}

	@AfterClass
	public static void stop() throws Exception {
		servers.stop();
	}

	@Test
	public void closedConnectionsAndSessionsAreHandedOutAgain() throws Exception {
		// For POOLED_AMQ, closing a session or connection is expected to return it to a pool
		// instead of ending it.
		FedexJmsConnectionFactory plain = (FedexJmsConnectionFactory) context.lookup("fxClientUID=POOLED_AMQ");
		Connection connection = plain.createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.close();
		// The same transacted flag and ack mode after close yield the very same session object,
		// and the use count records one reuse.
		assertSame(session, connection.createSession(false, Session.AUTO_ACKNOWLEDGE));
		assertEquals(1, ((FedexJmsConnection) connection).getPooledSessionUseCount());
		// A transacted request does not match the pooled non-transacted session, so a different
		// session comes back.
		assertFalse(session == connection.createSession(true, Session.AUTO_ACKNOWLEDGE));
		connection.close();
		// After close, the factory hands out the same connection, and its use count records one
		// reuse.
		assertSame(connection, plain.createConnection());
		assertEquals(1, plain.getPooledConnectionUseCount());

		// The same checks are repeated for the queue and topic factory types.
		FedexJmsQueueConnectionFactory queues = (FedexJmsQueueConnectionFactory) context.lookup("fxClientUID=QPOOLED_AMQ");
		QueueConnection queueConnection = queues.createQueueConnection();
		QueueSession queueSession = queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		queueSession.close();
		assertSame(queueSession, queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE));
		queueConnection.close();
		assertSame(queueConnection, queues.createQueueConnection());
		assertEquals(1, queues.getPooledConnectionUseCount());

		FedexJmsTopicConnectionFactory topics = (FedexJmsTopicConnectionFactory) context.lookup("fxClientUID=TPOOLED_AMQ");
		TopicConnection topicConnection = topics.createTopicConnection();
		TopicSession topicSession = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		topicSession.close();
		assertSame(topicSession, topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE));
		assertEquals(1, ((FedexJmsConnection) topicConnection).getPooledSessionUseCount());
		topicConnection.close();
		assertSame(topicConnection, topics.createTopicConnection());
	}

	@Test
	public void withoutPoolingCloseReallyCloses() throws Exception {
		// ORDERS_AMQ has no pooling, so close ends the connection. A new connection is a different
		// object, and the closed one refuses sessions with JMSException.
		ConnectionFactory factory = (ConnectionFactory) context.lookup("fxClientUID=ORDERS_AMQ");
		Connection connection = factory.createConnection();
		connection.close();
		assertFalse(connection == factory.createConnection());
		try {
			connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			fail("a closed connection made a session");
		} catch (JMSException expected) {
		}
	}

	@Test
	public void aProviderExceptionInvalidatesAPooledConnection() throws Exception {
		// The test expects this connection to fail when broker2 stops, so the LOSTPOOL_AMQ entry
		// must point at BROKER2.
		FedexJmsConnectionFactory factory = (FedexJmsConnectionFactory) context.lookup("fxClientUID=LOSTPOOL_AMQ");
		FedexJmsConnection connection = (FedexJmsConnection) factory.createConnection();
		final BlockingQueue<JMSException> heard = new ArrayBlockingQueue<JMSException>(10);
		// The application's own listener is registered. It must still hear the provider's
		// exception while the decorator marks the connection invalid.
		connection.setExceptionListener(heard::add);
		connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		servers.stopBroker(broker2);
		// Allows up to 10 seconds for the broken connection to be reported; a null here means
		// nothing was heard.
		assertNotNull("the client's listener heard the failure", heard.poll(10, TimeUnit.SECONDS));
		assertEquals(FedexJmsConnection.POOLED_STATUS_INVALID, connection.pooledStatus);
		connection.close();
		// After close, an invalid connection must not be in any of the factory's pooled vectors,
		// so later createConnection calls cannot hand it out.
		for (Object pooled : factory.pooledConnectionHashMap.values())
			assertFalse(((Vector) pooled).contains(connection));
	}

	@Test
	public void xaSessionsSendOnCommitThroughTheProvidersXAResource() throws Exception {
		Queue queue = (Queue) context.lookup("fxClientDestinationUID=ORDERS_QUEUE");
		// A plain, non-XA reader on the same queue shows when committed messages become visible.
		ConnectionFactory reader = (ConnectionFactory) context.lookup("fxClientUID=ORDERS_AMQ");
		Connection readerConnection = reader.createConnection();
		readerConnection.start();
		Session readerSession = readerConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		javax.jms.MessageConsumer consumer = readerSession.createConsumer(queue);
		try {
			// One XA client per factory kind. The loop index also becomes the Xid branch, so each
			// pass uses its own transaction.
			String[] clients = { "XORDERS_AMQ", "XQORDERS_AMQ", "XTORDERS_AMQ" };
			for (int i = 0; i < clients.length; i++) {
				XAConnectionFactory factory = (XAConnectionFactory) context.lookup("fxClientUID=" + clients[i]);
				XAConnection connection = factory.createXAConnection();
				try {
					XASession session = connection.createXASession();
					XAResource resource = session.getXAResource();
					// The decorated XASession hands out ActiveMQ's own TransactionContext as its
					// XAResource.
					assertTrue(resource instanceof TransactionContext);
					Xid xid = new TestXid(i);
					resource.start(xid, XAResource.TMNOFLAGS);
					session.createProducer(queue).send(session.createTextMessage(clients[i]));
					resource.end(xid, XAResource.TMSUCCESS);
					// Between end and commit the message must stay invisible; 300 ms is a short
					// wait in which nothing should arrive.
					assertNull("held until commit", consumer.receive(300));
					// true requests a one-phase commit, so no prepare call is needed first.
					resource.commit(xid, true);
					assertEquals(clients[i], ((TextMessage) consumer.receive(5000)).getText());
				} finally {
					connection.close();
				}
			}
		} finally {
			readerConnection.close();
		}
	}

	@Test
	public void connectionConsumersDeliverToThePoolsSessions() throws Exception {
		Queue queue = (Queue) context.lookup("fxClientDestinationUID=ORDERS_QUEUE");
		QueueConnectionFactory factory = (QueueConnectionFactory) context.lookup("fxClientUID=QORDERS_AMQ");
		QueueConnection connection = factory.createQueueConnection();
		try {
			AppPool pool = new AppPool(connection);
			// No selector, and at most one message is loaded into a server session at a time.
			ConnectionConsumer consumer = connection.createConnectionConsumer(queue, null, pool, 1);
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createProducer(queue).send(session.createTextMessage("to the pool"));
			Message message = pool.received.poll(5, TimeUnit.SECONDS);
			assertEquals("to the pool", ((TextMessage) message).getText());
			message.acknowledge();
			consumer.close();
		} finally {
			connection.close();
		}

		Topic topic = (Topic) context.lookup("fxClientDestinationUID=ORDERS_TOPIC");
		TopicConnection topicConnection = ((TopicConnectionFactory) context.lookup("fxClientUID=TORDERS_AMQ")).createTopicConnection();
		try {
			AppPool pool = new AppPool(topicConnection);
			// The durable variant registers under the subscription name "orders-pool", which is
			// removed again below.
			ConnectionConsumer consumer = topicConnection.createDurableConnectionConsumer(topic, "orders-pool", null, pool, 1);
			topicConnection.start();
			TopicSession session = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createPublisher(topic).publish(session.createTextMessage("durable to the pool"));
			assertEquals("durable to the pool", ((TextMessage) pool.received.poll(5, TimeUnit.SECONDS)).getText());
			// The consumer is closed before unsubscribe, since JMS refuses to remove a durable
			// subscription that still has an active consumer.
			consumer.close();
			session.unsubscribe("orders-pool");
		} finally {
			topicConnection.close();
		}
	}

	@Test
	public void eachConnectionHasAJmxBeanUntilItCloses() throws Exception {
		ConnectionFactory factory = (ConnectionFactory) context.lookup("fxClientUID=ORDERS_AMQ");
		Connection connection = factory.createConnection();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The bean name is built from the connection's hashCode, so it finds the bean only if the
		// decorator registers under that same key.
		ObjectName name = new ObjectName("com.peldavan.mi.decorator.Monitor:type=ConnectionInfo,hash=" + connection.hashCode());
		assertTrue(server.isRegistered(name));
		// showConnectionInfo takes no parameters (both arrays null) and returns a String
		// describing the connection.
		String info = (String) server.invoke(name, "showConnectionInfo", null, null);
		assertTrue(info, info.contains("FedexJmsConnection"));
		connection.close();
		// Closing must also unregister the bean, so beans do not pile up per connection.
		assertFalse(server.isRegistered(name));
	}

	/** An application's pool: one session of the decorated connection, whose listener collects. */
	static class AppPool implements ServerSessionPool {
		/**
		 * Capacity is 10. add throws IllegalStateException when the queue is full, and that would
		 * happen on the delivering thread rather than in the test.
		 */
		final BlockingQueue<Message> received = new ArrayBlockingQueue<Message>(10);
		final Session session;

		AppPool(Connection connection) throws JMSException {
			// The session comes from the decorated connection, and its listener is set before the
			// pool is passed to createConnectionConsumer.
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.setMessageListener(received::add);
		}

		/**
		 * Each call returns a new ServerSession wrapper, but all of them wrap the one session.
		 */
		public ServerSession getServerSession() {
			return new ServerSession() {
				public Session getSession() {
					return session;
				}

				public void start() {
					// A JMS Session is Runnable. Its run() passes the messages the connection
					// consumer loaded into it to its listener, here on a fresh thread for each
					// start().
					new Thread(session).start();
				}
			};
		}
	}

	static class TestXid implements Xid {
		final int id;
		final byte[] global;

		TestXid(int id) {
			this.id = id;
			// The nanoTime suffix makes the global id differ on every construction, so reruns
			// against a broker that remembers an earlier transaction id do not collide.
			this.global = ("global-" + id + "-" + System.nanoTime()).getBytes();
		}

		public int getFormatId() {
			return 4660;
		}

		public byte[] getGlobalTransactionId() {
			return global;
		}

		public byte[] getBranchQualifier() {
			// The branch qualifier is the single byte of id, which is distinct for the ids 0 to 2
			// used here.
			return new byte[] { (byte) id };
		}
	}
}
