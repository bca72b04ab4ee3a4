/*
 * Stand-in for the TIBCO EMS client's queue (see Tibjms): an ActiveMQ queue.
 */
package com.tibco.tibjms;

import org.apache.activemq.command.ActiveMQQueue;

public class TibjmsQueue extends ActiveMQQueue {

	public TibjmsQueue(String name) {
		super(name);
	}
}
