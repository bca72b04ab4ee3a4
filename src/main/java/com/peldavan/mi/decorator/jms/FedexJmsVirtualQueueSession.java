/*
 * A queue session that builds virtual receivers and senders. Each create call checks the queue
 * against the client, maps it to its virtual queue, and builds one real receiver or sender per
 * delegate session through an iterator. It then wraps that vector and registers the wrapper in
 * batchMessageHandlerHashSet and in the created-consumer or created-producer list. The receiver
 * selector reaches the iterator through the messageSelector and useSelector fields, not through
 * the iterator argument.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

public class FedexJmsVirtualQueueSession extends FedexJmsVirtualSession implements
		QueueSession {

	private boolean batchSessionFlag;
	private boolean transacted;
	private String messageSelector;
	/**
	 * messageSelector and useSelector are set by the createReceiver overloads just before
	 * iterating, and CreateReceiverIterator.onIteration reads them. Setting them after the
	 * iteration starts would let earlier indexes use stale values.
	 */
	boolean useSelector = false;

	public FedexJmsVirtualQueueSession(
			Vector                 delegateVector, 
			FedexJmsVirtualDistribution jmsClient, 
			Vector serverNameVector, 
			FedexJmsVirtualConnection connection, 
			boolean batchSessionFlag, 
			boolean transacted,  
			int ackMode) {
		
		super(delegateVector, 
	    jmsClient,
		serverNameVector,
		connection, 
		batchSessionFlag,
		transacted,
		ackMode);
		this.batchSessionFlag = batchSessionFlag;
		this.transacted = transacted;
	}

	/* (non-Javadoc)
	 * @see javax.jms.QueueSession#createReceiver(javax.jms.Queue)
	 */
	public QueueReceiver createReceiver(Queue queue) throws JMSException 
	{
		//Enable JMLD Service Contract
		jmsClient.validateDestinationCorrelation(queue);

		FedexJmsVirtualQueue virtualQueue = (FedexJmsVirtualQueue)getVirtualDestination(queue);

		// This must be reset, because an earlier createReceiver with a selector leaves useSelector
		// true.
		useSelector = false;  //no selector for this method

		CreateReceiverIterator createReceiverIterator = new CreateReceiverIterator(jmsClient);
		// The virtual queue is the iterator argument, and onIteration maps it to each index's
		// delegate queue with getDelegateQueue.
		Vector receiverVector = createReceiverIterator.iterateFullDistroWithinThreshold(virtualQueue);

		//Get the Virtual Queue and mate it to the actual messageConsumers to from the Virtual Receiver	
		FedexJmsVirtualQueueReceiver virtualReceiver = new FedexJmsVirtualQueueReceiver
		(receiverVector, jmsClient, buildDestinationName(queue), virtualQueue, null, false, serverNameVector, this);	

		// Adds to the shared set only while holding its lock.
		synchronized(batchMessageHandlerHashSet)
		{		
			batchMessageHandlerHashSet.add(virtualReceiver);
		}

		createdVirtualConsumerVector.add(virtualReceiver);		
		return virtualReceiver;
	}

	private class CreateReceiverIterator extends DistributionIterator
	{
		CreateReceiverIterator(FedexJmsVirtualDistribution jmsClient)
		{
			super(jmsClient, connection, thisSessionReference);
		}

		public Object onIteration(int i, Object queue) throws JMSException 
		{

			if (useSelector)
			{
				return ((QueueSession)delegateVector.get(i)).createReceiver(getDelegateQueue((Queue)queue, i), messageSelector);
			}
			else
			{
				return ((QueueSession)delegateVector.get(i)).createReceiver(getDelegateQueue((Queue)queue, i));
			}
		}

		/**
		 * Closes the receiver already built at index i of the partial vector.
		 */
		public void rollback(int i, Object junk, Vector receiverVector)
		throws JMSException 
		{			
			((QueueReceiver)receiverVector.get(i)).close();
		}

	}

	public QueueReceiver createReceiver(Queue queue, String messageSelector)
			throws JMSException 
			{
		//Enable JMLD Service Contract
		jmsClient.validateDestinationCorrelation(queue);

		FedexJmsVirtualQueue virtualQueue = (FedexJmsVirtualQueue)getVirtualDestination(queue);

		// Both fields are set before the iterator is built, so every index sees this selector.
		this.messageSelector = messageSelector;
		useSelector = true;   //Selector will be used

		CreateReceiverIterator createReceiverIterator = new CreateReceiverIterator(jmsClient);
		Vector receiverVector = createReceiverIterator.iterateFullDistroWithinThreshold(virtualQueue);

		FedexJmsVirtualQueueReceiver virtualReceiver = new FedexJmsVirtualQueueReceiver
		(receiverVector, jmsClient, buildDestinationName(queue), virtualQueue, messageSelector, false, serverNameVector, this);


		synchronized(batchMessageHandlerHashSet)
		{
			batchMessageHandlerHashSet.add(virtualReceiver);
		}
		createdVirtualConsumerVector.add(virtualReceiver);

		return virtualReceiver;
			}

	/* (non-Javadoc)
	 * @see javax.jms.QueueSession#createSender(javax.jms.Queue)
	 */
	public QueueSender createSender(Queue queue) throws JMSException 
	{
		//Enable JMLD Service Contract
		jmsClient.validateDestinationCorrelation(queue);

		//Retrieve the FedexJmsVirtualQueue on Virtual Queue param  
		FedexJmsVirtualQueue virtualQueue = (FedexJmsVirtualQueue)getVirtualDestination(queue);

		CreateSenderIterator createSenderIterator = new CreateSenderIterator(jmsClient);
		// The virtual queue is the iterator argument and is mapped to each index's delegate queue
		// in onIteration.
		Vector senderVector = createSenderIterator.iterateFullDistroWithinThreshold(virtualQueue);

		//Get the Virtual Queue and mate it to the actual senders to form the Virtual Sender	
		FedexJmsVirtualQueueSender virtualSender = new FedexJmsVirtualQueueSender
		(senderVector, jmsClient, buildDestinationName(queue), virtualQueue, serverNameVector, this);	
		// Adds to the shared set only while holding its lock, as the receiver paths do.
		synchronized(batchMessageHandlerHashSet)
		{

			batchMessageHandlerHashSet.add(virtualSender);
		}
		createdVirtualProducerVector.add(virtualSender);		

		return virtualSender;
	}

	private class CreateSenderIterator extends DistributionIterator
	{
		CreateSenderIterator(FedexJmsVirtualDistribution jmsClient)
		{
			super(jmsClient, connection, thisSessionReference);
		}

		public Object onIteration(int i, Object queue) throws JMSException 
		{
			return ((QueueSession)delegateVector.get(i)).createSender(getDelegateQueue((Queue)queue, i));
		}

		/**
		 * Closes the sender already built at index i of the partial vector.
		 */
		public void rollback(int i, Object junk, Vector senderVector)
		throws JMSException 
		{			
			((QueueSender)senderVector.get(i)).close();
		}

	}


}
