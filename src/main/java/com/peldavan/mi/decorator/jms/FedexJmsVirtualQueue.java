/*
 * Presents one JMS Queue that is backed by delegateVector, which holds one real queue per index of
 * the distribution. getQueueName asks the delegates through a DistributionIterator subclass, and
 * getDelegateQueue hands out a single delegate by its index.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Queue;

public class FedexJmsVirtualQueue extends FedexJmsVirtualDestination implements
		Queue {
	
	public FedexJmsVirtualQueue(Vector delegateVector, String queueName, FedexJmsVirtualDistribution jmsClient, FedexJmsVirtualConnection connection, FedexJmsVirtualSession session) 
	{

		super( delegateVector, queueName, jmsClient.getFxJMSClientDestinationRef(),jmsClient, connection, session);
		
	}

	/* (non-Javadoc)
	 * @see javax.jms.Queue#getQueueName()
	 */
	public String getQueueName() throws JMSException {

		// The name comes from whichever delegate the iterator first reaches successfully. The
		// argument is null because onIteration ignores it.
		GetQueueNameIterator getQueueNameIterator = new GetQueueNameIterator(jmsClient);
		return (String) getQueueNameIterator.iterateUntilSuccess(null);
		
	}

	private class GetQueueNameIterator extends DistributionIterator
	{
		GetQueueNameIterator(FedexJmsVirtualDistribution jmsClient)
		{
			super(jmsClient, connection, session);
		}
			
		public Object onIteration(int i, Object junk) throws JMSException 
		{
			return ((Queue)delegateVector.get(i)).getQueueName();
		}

		/**
		 * Reading a name changes nothing on the provider, so there is nothing to undo for index i.
		 */
		public void rollback(int i, Object junk, Vector trash)
				throws JMSException 
		{			
		}

	}

	/**
	 * queueIndex must be a valid position in delegateVector, or Vector.get throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Queue getDelegateQueue(int queueIndex)
	{
		return (Queue)delegateVector.get(queueIndex);
	}
}
