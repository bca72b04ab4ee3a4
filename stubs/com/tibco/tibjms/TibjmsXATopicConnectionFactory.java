/*
 * Stand-in for the TIBCO EMS client's XA topic connection factory (see Tibjms), built on ActiveMQ's.
 */
package com.tibco.tibjms;

import java.util.Map;

public class TibjmsXATopicConnectionFactory extends TibjmsXAConnectionFactory {

	public TibjmsXATopicConnectionFactory(String url, String clientId, Map ssl) {
		super(url, clientId, ssl);
	}
}
