package com.peldavan.mi.decorator.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

public class FedexJmsQueueConnection extends FedexJmsConnection implements QueueConnection {
	
	private QueueConnection peerRef;
	
	public FedexJmsQueueConnection(QueueConnection delegate, FedexJmsConnectionFactory jmsConnectionFactory, fxJMSClient jmsClient, boolean decoratorSetClientID, String userName, String password) {		 
		super(delegate, jmsConnectionFactory, jmsClient, decoratorSetClientID, userName, password);
		peerRef = delegate;
	}

	
	/**
	 * Returns a free pooled session with a matching ack mode if there is one, otherwise a new one.
	 * Transacted requests are keyed as SESSION_TRANSACTED.
	 */
	public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException {

		// if we enabled pooling we will need an exception listener to detect when the connection is no longer valid and will need to be rebuilt
		if(jmsClient.getEnableConnectionAndSessionPoolingFlag())
			setPoolingConnectionExceptionListener();
		
		// if we are transacted, then the acknowledgement mode is SESSION_TRANSACTED, for matching purposes.
		int ackMode = transacted ? Session.SESSION_TRANSACTED : acknowledgeMode;
			
		// check pool list first if there is a free pooled instance, then we will use that instance
		FedexJmsSession session = getPooledSession(ackMode, FedexJmsQueueSession.class);
		if(session != null)
			return (QueueSession)session;  // return the session
		else {	// otherwise create a new session
			// The vendor session is opened with the acknowledge mode configured on jmsClient, not
			// the caller's acknowledgeMode. ackMode only tags the wrapper for pool matching.
			return new FedexJmsQueueSession(peerRef.createQueueSession(transacted, jmsClient.getFxJMSClientAckModeAsInt()), jmsClient, super.getServerName(), this, ackMode);
		}
	}
	

	/**
	 * Passes straight to the parent's Destination-based overload.
	 */
	public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		return super.createConnectionConsumer(queue, messageSelector, sessionPool, maxMessages);
	}



}
