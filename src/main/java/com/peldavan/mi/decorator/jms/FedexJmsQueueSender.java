/*
 * Queue-typed producer decorator that adds the QueueSender overloads on top of the parent's
 * throttled, property-stamping sends. getQueue returns the queue object the session passed in,
 * unlike getDestination, which asks the peer.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

public class FedexJmsQueueSender extends FedexJmsMessageProducer implements QueueSender {

	private QueueSender peerRef;
	private Queue peerQueue;

	public FedexJmsQueueSender(QueueSender messageProducer, fxJMSClient jmsClient, String queueName, Queue queue, String serverName, FedexJmsSession session) throws JMSException {
		super(messageProducer, jmsClient, queueName, queue, serverName, session);  
		peerRef = messageProducer;
		peerQueue = queue;
	}

	public Queue getQueue() throws JMSException {
		return peerQueue;
	}

	/**
	 * Both queue overloads delegate to the Destination versions, so the same mapping and the same
	 * mode and time-to-live overrides apply.
	 */
	public void send(Queue destination, Message message) throws JMSException {
		super.send(destination, message);
	}

	public void send(Queue destination, Message message, int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		super.send(destination, message, deliveryMode, priority, timeToLive);
	}

}
