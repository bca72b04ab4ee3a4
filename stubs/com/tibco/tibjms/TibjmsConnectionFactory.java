/*
 * Stand-in for the TIBCO EMS client's connection factory (see Tibjms), built on ActiveMQ's.
 */
package com.tibco.tibjms;

import java.util.Map;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSslConnectionFactory;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.util.IdGenerator;

public class TibjmsConnectionFactory extends ActiveMQSslConnectionFactory {

	private int connAttemptDelay;

	public TibjmsConnectionFactory(String url, String clientId, Map ssl) {
		super(url);
		if (clientId != null)
			setClientID(clientId);
		TibjmsSSL.configure(this, ssl);
	}

	/**
	 * Kept only: ActiveMQ's tcp transport makes a single connection attempt, so there is no
	 * delay between attempts to apply.
	 */
	public void setConnAttemptDelay(int delay) {
		connAttemptDelay = delay;
	}

	protected ActiveMQConnection createActiveMQConnection(Transport transport, JMSStatsImpl stats) throws Exception {
		return Tibjms.connection(transport, this, stats);
	}

	IdGenerator clientIds() {
		return getClientIdGenerator();
	}

	IdGenerator connectionIds() {
		return getConnectionIdGenerator();
	}
}
