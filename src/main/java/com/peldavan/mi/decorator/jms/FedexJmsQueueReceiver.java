/*
 * Queue-typed consumer decorator that takes all its consumer behaviour from the parent; getQueue
 * asks the vendor receiver, so it returns the vendor queue that the session mapped the caller's
 * queue to.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class FedexJmsQueueReceiver extends FedexJmsMessageConsumer implements QueueReceiver {

	FedexJmsQueueReceiver(QueueReceiver messageConsumer, fxJMSClient jmsClient,
			String destinationName, Queue queue, String serverName, FedexJmsSession session) {
		super(messageConsumer, jmsClient, destinationName, queue, serverName, session);
	}

    public Queue getQueue() throws JMSException {
    	// just pass through
		return ((QueueReceiver)peer).getQueue();
	}


}
