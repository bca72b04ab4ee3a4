/*
 * Stand-in for the TIBCO EMS client's queue connection factory (see Tibjms), built on ActiveMQ's.
 */
package com.tibco.tibjms;

import java.util.Map;

public class TibjmsQueueConnectionFactory extends TibjmsConnectionFactory {

	public TibjmsQueueConnectionFactory(String url, String clientId, Map ssl) {
		super(url, clientId, ssl);
	}
}
