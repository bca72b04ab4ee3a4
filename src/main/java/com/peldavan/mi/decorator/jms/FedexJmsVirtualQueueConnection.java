/*
 * A queue-typed virtual connection. createQueueSession first tries to reuse a pooled virtual
 * session of the same class and ack mode. Failing that, it opens one QueueSession on each delegate
 * connection through CreateQueueSessionIterator, wraps the result in a
 * FedexJmsVirtualQueueSession, and registers that session with both the connection's
 * created-session list and the connection status. The ack mode of the real sessions comes from the
 * client configuration, not from the caller.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FedexJmsVirtualQueueConnection extends
		FedexJmsVirtualConnection implements QueueConnection 
{
	public static Logger logger = LogManager.getLogger(FedexJmsVirtualQueueConnection.class);
	public FedexJmsVirtualQueueConnection(
			Vector delegateVector, 
			FedexJmsVirtualDistribution jmsClient,
			boolean decoratorSetClientID,
			VirtualConnectionStatus connectionStatus,
			FedexJmsVirtualConnectionFactory factory, String user, String password) 
	{

		super(delegateVector, jmsClient,  decoratorSetClientID,connectionStatus, factory, user, password);
	}


	/* (non-Javadoc)
	 * @see javax.jms.QueueConnection#createQueueSession(boolean, int)
	 */
	public QueueSession createQueueSession(boolean transacted,
			int acknowledgeMode) throws JMSException 
	{
			
		//Enable JMLD Service Contract
		this.setJMLDExceptionListeners(false);
		
		// A transacted request forces SESSION_TRANSACTED whatever acknowledgeMode says. For
		// example, (true, AUTO_ACKNOWLEDGE) yields SESSION_TRANSACTED. This value is both the pool
		// lookup key and the new virtual session's mode.
		int ackMode = 0;
		if (transacted)
		{
			ackMode = Session.SESSION_TRANSACTED;
		}
		else
		{
			ackMode = acknowledgeMode;
		}	
		
		FedexJmsVirtualSession session = getPooledVirtualSession(ackMode, 
				FedexJmsVirtualQueueSession.class);
		
		if (session != null)
		{
			return (QueueSession)session;
		}
		
		
		CreateQueueSessionIterator createQueueSessionIterator = new CreateQueueSessionIterator(jmsClient);
		
		// transacted is boxed here because the iterator passes one Object argument, and
		// onIteration unboxes it.
		Vector sessionVector =
		createQueueSessionIterator.iterateFullDistroWithinThreshold(Boolean.valueOf(transacted));
		
		//Create new Virtual Session and return it
		
		boolean batchSessionFlag = false;
		
		// Batch handling is on for transacted sessions, for client acknowledge, and for dups-ok acknowledge in
		// the client configuration.
		if (transacted == true) batchSessionFlag = true;
		// Batching is decided by the configured mode, not by the caller's acknowledgeMode. A
		// caller asking for AUTO_ACKNOWLEDGE still gets batching if the configuration says
		// CLIENT_ACKNOWLEDGE.
		if (jmsClient.getFxJMSClientAckModeAsInt() == Session.CLIENT_ACKNOWLEDGE) batchSessionFlag = true;
		if (jmsClient.getFxJMSClientAckModeAsInt() == Session.DUPS_OK_ACKNOWLEDGE) batchSessionFlag = true;
		
		FedexJmsVirtualQueueSession virtualSession = new FedexJmsVirtualQueueSession(sessionVector, jmsClient, serverNameVector, this, batchSessionFlag, transacted, ackMode);		
		
		// The new session is recorded both here and in the status tracker, so later status changes
		// can reach it.
		createdVirtualSessionVector.add(virtualSession);
		
		virtualConnectionStatus.addNewSession(virtualSession);
			
		return virtualSession;
		
	}

	private class CreateQueueSessionIterator extends DistributionIterator
	{
		CreateQueueSessionIterator(FedexJmsVirtualDistribution jmsClient)
		{

			// No virtual session exists yet, so null is passed for the session.
			super(jmsClient, thisReference, null, true);
		}

		public Object onIteration(int i, Object transacted) throws JMSException 
		{
			// Each real session uses the configured ack mode. A configured AUTO_ACKNOWLEDGE is
			// swapped for the provider-specific single-message mode.
			int ackMode = jmsClient.getFxJMSClientAckModeAsInt();
			
				if (ackMode == Session.AUTO_ACKNOWLEDGE)
				{
			//Auto acknowledge is replaced by the provider-specific
			//single-message acknowledge mode.
						ackMode = jmsClient.jmsProviderSpecific_SingleAckMode;
						logger.info("Overrideing AUTO ACK.");
				}		
				else
				{
					logger.info("NOT Overrideing AUTO ACK.");
				}

			return ((QueueConnection)delegateVector.get(i)).createQueueSession(((Boolean)transacted).booleanValue(), ackMode);
		}

		/**
		 * Closes the real session already built at index i of the partial vector.
		 */
		public void rollback(int i, Object listener, Vector sessionVector)
				throws JMSException 
		{
			((QueueSession)sessionVector.get(i)).close();

		}

	}


	@Override
	public ConnectionConsumer createConnectionConsumer(Queue queue,
			String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException 
	{
		return super.createConnectionConsumer(queue, messageSelector, sessionPool, maxMessages);
	}
	
}
