/*
 * Checks clients whose factories wrap the tibjms API found on the test classpath, run against one
 * embedded ActiveMQ broker. Both tests share the broker and a directory seeded with its URL, and
 * both use ORDERS_QUEUE. One sends and receives through the wrapped factory. The other checks that
 * sessions take TIBCO's per-message acknowledge mode whatever mode is asked for.
 */
package com.peldavan.mi.decorator.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.tibco.tibjms.Tibjms;
import com.tibco.tibjms.TibjmsConnectionFactory;

/**
 * The default (TIBCO) transport, through the stand-in in stubs/.
 */
public class TibcoTransportTest {

	static TestServers servers = new TestServers();
	static InitialContext context;

	@BeforeClass
	public static void start() throws Exception {
		String broker = servers.startBroker(0);
		context = TestServers.context(servers.startLdap("example.ldif", Collections.singletonMap("BROKER1", broker)));
	}

	@AfterClass
	public static void stop() throws Exception {
		servers.stop();
	}

	@Test
	public void aClientWithoutTransportSendsThroughTheStandIn() throws Exception {
		FedexJmsConnectionFactory factory = (FedexJmsConnectionFactory) context.lookup("fxClientUID=ORDERS_EMS");
		// The lookup result must expose a wrapped factory of the tibjms type, showing that this
		// client went through the TIBCO path.
		assertTrue(factory.getTibcoConnectionFactory() instanceof TibjmsConnectionFactory);
		Queue queue = (Queue) context.lookup("fxClientDestinationUID=ORDERS_QUEUE");
		assertEquals("via ems", TestServers.sendAndReceive(factory, queue, "via ems").getText());
	}

	@Test
	public void sessionsGetTheStandInsSingleMessageAckMode() throws Exception {
		QueueConnectionFactory factory = (QueueConnectionFactory) context.lookup("fxClientUID=QORDERS_EMS");
		Queue queue = (Queue) context.lookup("fxClientDestinationUID=ORDERS_QUEUE");
		QueueConnection connection = factory.createQueueConnection();
		try {
			connection.start();
			QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			// The session was asked for AUTO_ACKNOWLEDGE but must report
			// Tibjms.EXPLICIT_CLIENT_ACKNOWLEDGE.
			assertEquals(Tibjms.EXPLICIT_CLIENT_ACKNOWLEDGE, session.getAcknowledgeMode());
			session.createSender(queue).send(session.createTextMessage("first"));
			session.createSender(queue).send(session.createTextMessage("second"));
			QueueReceiver receiver = session.createReceiver(queue);
			Message first = receiver.receive(5000);
			Message second = receiver.receive(5000);
			// only the second is acknowledged: the first comes back after recovery
			second.acknowledge();
			// Under plain CLIENT_ACKNOWLEDGE, acknowledging the second message would also
			// acknowledge the first, and recover would redeliver nothing. Getting "first" back
			// therefore shows that each message is acknowledged on its own.
			session.recover();
			Message again = receiver.receive(5000);
			assertEquals("first", ((TextMessage) again).getText());
			// Acknowledging the redelivered message leaves ORDERS_QUEUE empty for the other test
			// on the same broker.
			again.acknowledge();
		} finally {
			connection.close();
		}
	}
}
