/*
 * A temporary queue spread over delegate temporary queues, one per index. delete deletes every
 * delegate through DeleteIterator, then removes this queue from the session's list of created
 * temporary queues.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

public class FedexJmsVirtualTemporaryQueue extends FedexJmsVirtualQueue implements
		TemporaryQueue {

	FedexJmsVirtualTemporaryQueue(Vector delegateVector, FedexJmsVirtualDistribution jmsClient, FedexJmsVirtualConnection connection, FedexJmsVirtualSession session) 
	{

		// A temporary queue has no configured name, so null is passed as queueName.
		super(delegateVector,null, jmsClient, connection, session);
	}

	public void delete() throws JMSException 
	{
		try
		{
			DeleteIterator deleteIterator = new DeleteIterator(jmsClient);
			// The finally block removes this queue from the session's list even when a delegate
			// delete throws.
			deleteIterator.iterateFullDistroIgnoreThreshold(null);
		}
		finally
		{
			session.createdVirtualTemporaryQueueVector.remove(this);
		}
	}

	private class DeleteIterator extends DistributionIterator
	{
		DeleteIterator(FedexJmsVirtualDistribution jmsClient)
		{
			super(jmsClient, connection, session);
		}

		public Object onIteration(int i, Object junk) throws JMSException 
		{
			((TemporaryQueue)delegateVector.get(i)).delete();
			return null;
		}

		/**
		 * A deleted delegate cannot be restored, so there is nothing to undo.
		 */
		public void rollback(int i, Object junk, Vector trash)
		throws JMSException 
		{			
		}
	}

}
