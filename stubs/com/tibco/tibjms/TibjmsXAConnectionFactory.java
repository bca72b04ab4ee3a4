/*
 * Stand-in for the TIBCO EMS client's XA connection factory (see Tibjms), built on ActiveMQ's.
 */
package com.tibco.tibjms;

import java.util.Map;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQXASslConnectionFactory;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;
import org.apache.activemq.util.IdGenerator;

public class TibjmsXAConnectionFactory extends ActiveMQXASslConnectionFactory {

	public TibjmsXAConnectionFactory(String url, String clientId, Map ssl) {
		super(url);
		if (clientId != null)
			setClientID(clientId);
		TibjmsSSL.configure(this, ssl);
	}

	/**
	 * Returns ActiveMQ connections, unlike the TIBCO client, which connects to EMS servers.
	 */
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
