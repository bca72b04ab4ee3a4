/*
 * Stand-in for the TIBCO EMS client's topic (see Tibjms): an ActiveMQ topic.
 */
package com.tibco.tibjms;

import org.apache.activemq.command.ActiveMQTopic;

public class TibjmsTopic extends ActiveMQTopic {

	public TibjmsTopic(String name) {
		super(name);
	}
}
