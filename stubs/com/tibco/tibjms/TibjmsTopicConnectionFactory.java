/*
 * Stand-in for the TIBCO EMS client's topic connection factory (see Tibjms), built on ActiveMQ's.
 */
package com.tibco.tibjms;

import java.util.Map;

public class TibjmsTopicConnectionFactory extends TibjmsConnectionFactory {

	public TibjmsTopicConnectionFactory(String url, String clientId, Map ssl) {
		super(url, clientId, ssl);
	}
}
