/*
 * A queue sender over delegate producers. Sending comes entirely from
 * FedexJmsVirtualMessageProducer, and this class adds only the queue-typed getQueue and send
 * overloads.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

public class FedexJmsVirtualQueueSender extends FedexJmsVirtualMessageProducer implements
		QueueSender {
	
	private FedexJmsVirtualQueue queue;
	
	public FedexJmsVirtualQueueSender(Vector                 delegateVector,
			                   FedexJmsVirtualDistribution jmsClient, 
			                   String destinationName,
			                   FedexJmsVirtualQueue queue,
			                   Vector                 serverNameVector,
			                   FedexJmsVirtualSession session) throws JMSException

	{
		super(delegateVector, jmsClient, destinationName, queue,  serverNameVector, session);
		this.queue = queue;

	}	

	
	/* (non-Javadoc)
	 * @see javax.jms.QueueSender#getQueue()
	 */
	public Queue getQueue() throws JMSException 
	{	
		// Returns the virtual queue given at construction, not a delegate queue.
		return queue;
	}

	/* (non-Javadoc)
	 * @see javax.jms.QueueSender#send(javax.jms.Queue, javax.jms.Message)
	 */
	public void send(Queue destination, Message message) throws JMSException 
	{

		// This forwards to the superclass's Destination-based send, so queue-typed sends take the
		// same path through the distribution as generic ones.
		super.send(destination, message);
		
	}

	
	/* (non-Javadoc)
	 * @see javax.jms.QueueSender#send(javax.jms.Queue, javax.jms.Message, int, int, long)
	 */
	public void send(Queue queue, Message message, int deliveryMode,
			int priority, long timeToLive) throws JMSException {
		// The delivery mode, priority and timeToLive reach the superclass unchanged.
		super.send(queue, message, deliveryMode, priority, timeToLive);
		
	}

}
