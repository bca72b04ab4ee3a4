/*
 * Stand-in for the TIBCO EMS client, which cannot be had here: it hands the real work on to
 * ActiveMQ. Only the members the decorator reaches by reflection are present.
 */
package com.tibco.tibjms;

import java.util.Enumeration;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionMetaData;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.ActiveMQXAConnection;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;

public class Tibjms {

	/** Acknowledges one message at a time: ActiveMQ's single-message mode. */
	public static final int EXPLICIT_CLIENT_ACKNOWLEDGE = ActiveMQSession.INDIVIDUAL_ACKNOWLEDGE;

	/**
	 * The connection's metadata, with the provider version in this client's form
	 * "Server=[...] Client=[...]"; both sides run the same ActiveMQ build.
	 */
	static ConnectionMetaData metaData() {
		final ConnectionMetaData activeMQ = ActiveMQConnectionMetaData.INSTANCE;
		return new ConnectionMetaData() {
			public String getJMSVersion() throws JMSException { return activeMQ.getJMSVersion(); }
			public int getJMSMajorVersion() throws JMSException { return activeMQ.getJMSMajorVersion(); }
			public int getJMSMinorVersion() throws JMSException { return activeMQ.getJMSMinorVersion(); }
			public String getJMSProviderName() throws JMSException { return "TIBCO EMS stand-in over " + activeMQ.getJMSProviderName(); }
			public String getProviderVersion() throws JMSException {
				return "Server=[" + activeMQ.getProviderVersion() + "] Client=[" + activeMQ.getProviderVersion() + "]";
			}
			public int getProviderMajorVersion() throws JMSException { return activeMQ.getProviderMajorVersion(); }
			public int getProviderMinorVersion() throws JMSException { return activeMQ.getProviderMinorVersion(); }
			public Enumeration getJMSXPropertyNames() throws JMSException { return activeMQ.getJMSXPropertyNames(); }
		};
	}

	static ActiveMQConnection connection(Transport transport, TibjmsConnectionFactory factory, JMSStatsImpl stats) throws Exception {
		return new ActiveMQConnection(transport, factory.clientIds(), factory.connectionIds(), stats) {
			public ConnectionMetaData getMetaData() { return metaData(); }
		};
	}

	static ActiveMQXAConnection connection(Transport transport, TibjmsXAConnectionFactory factory, JMSStatsImpl stats) throws Exception {
		return new ActiveMQXAConnection(transport, factory.clientIds(), factory.connectionIds(), stats) {
			public ConnectionMetaData getMetaData() { return metaData(); }
		};
	}
}
