/*
 * Stand-in for the TIBCO EMS client's XA queue connection factory (see Tibjms), built on ActiveMQ's.
 */
package com.tibco.tibjms;

import java.util.Map;

public class TibjmsXAQueueConnectionFactory extends TibjmsXAConnectionFactory {

	public TibjmsXAQueueConnectionFactory(String url, String clientId, Map ssl) {
		super(url, clientId, ssl);
	}
}
