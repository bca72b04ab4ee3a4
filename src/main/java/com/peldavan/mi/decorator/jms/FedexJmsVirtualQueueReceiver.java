/*
 * A queue receiver over delegate consumers. All receiving behaviour comes from
 * FedexJmsVirtualMessageConsumer. This class only keeps the virtual queue so that getQueue can
 * return it.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class FedexJmsVirtualQueueReceiver extends FedexJmsVirtualMessageConsumer implements
		QueueReceiver {

	private FedexJmsVirtualQueue queue;
	FedexJmsVirtualQueueReceiver(Vector delegateVector,
            FedexJmsVirtualDistribution jmsClient, 
            String destinationName,		
            FedexJmsVirtualQueue queue, 	
            String selectorText,
            boolean noLocal,
            Vector                 serverNameVector,
            FedexJmsVirtualSession session)
	{
		super( delegateVector, jmsClient, destinationName, queue, selectorText, noLocal, serverNameVector, session);
		this.queue = queue;
	}

	/* (non-Javadoc)
	 * @see javax.jms.QueueReceiver#getQueue()
	 */
	public Queue getQueue() throws JMSException 
	{

		// Returns the virtual wrapper given at construction, never one of the delegate queues.
		return queue;
	}

}
