package com.peldavan.mi.decorator.jms;

import java.util.Collections;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

/**
 * Plays a JMS application: starts a local broker and directory, looks up the factory and the
 * destination named on the command line, sends the remaining arguments as text messages,
 * receives them back through the decorator and prints each.
 *
 * Usage: JmsExample fxClientUID=... fxClientDestinationUID=... text...
 */
public class JmsExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: JmsExample fxClientUID=<client> fxClientDestinationUID=<destination> [text ...]");
			return;
		}
		TestServers servers = new TestServers();
		try {
			String broker = servers.startBroker(0);
			String providerUrl = servers.startLdap("example.ldif", Collections.singletonMap("BROKER1", broker));

			InitialContext context = TestServers.context(providerUrl);
			ConnectionFactory factory = (ConnectionFactory) context.lookup(args[0]);
			Destination destination = (Destination) context.lookup(args[1]);
			System.out.println("Looked up " + factory.getClass().getSimpleName() + " and " + destination.getClass().getSimpleName());

			Connection connection = factory.createConnection();
			try {
				connection.start();
				Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				MessageProducer producer = session.createProducer(destination);
				MessageConsumer consumer = session.createConsumer(destination);
				for (int i = 2; i < args.length; i++)
					producer.send(session.createTextMessage(args[i]));
				for (int i = 2; i < args.length; i++) {
					TextMessage message = (TextMessage) consumer.receive(5000);
					System.out.println("Received: " + (message == null ? "nothing" : message.getText()));
				}
			} finally {
				connection.close();
			}
		} finally {
			servers.stop();
		}
	}
}
