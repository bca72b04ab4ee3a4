/*
 * Wraps an XA queue session so it also acts as a plain queue session: receivers and senders are
 * created on the peer's queue session and returned inside wrappers that carry the client,
 * destination name, original queue, server name and this session.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.XAQueueSession;

/**
 * This is a wrapper for XAQueueSession
 *
 */
public class FedexJmsXAQueueSession extends FedexJmsXASession implements XAQueueSession, QueueSession {

	private XAQueueSession peerRef;

	public FedexJmsXAQueueSession(XAQueueSession peerRef, fxJMSClient jmsClient, String serverName, FedexJmsConnection parentConnection, int acknowledgeMode) {
		super(peerRef, jmsClient, serverName, parentConnection, acknowledgeMode);

		this.peerRef = peerRef;
	}

	@Override
	public QueueSession getQueueSession() throws JMSException {
		// Returns the wrapper itself rather than the peer's queue session, so objects made through
		// it stay wrapped.
		return this;
	}

	@Override
	public QueueReceiver createReceiver(Queue queue) throws JMSException {
		// The queue is mapped to its delegate form before it reaches the peer, while the caller's
		// queue object is kept in the wrapper.
		return new FedexJmsQueueReceiver(peerRef.getQueueSession().createReceiver(this.getDelegateQueue(queue)), jmsClient, this.buildDestinationName(queue), queue, serverName, this);
	}

	@Override
	public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException {
		return new FedexJmsQueueReceiver(peerRef.getQueueSession().createReceiver(this.getDelegateQueue(queue), messageSelector), jmsClient, this.buildDestinationName(queue), queue, serverName, this);
	}

	@Override
	public QueueSender createSender(Queue queue) throws JMSException {
		return new FedexJmsQueueSender(peerRef.getQueueSession().createSender(this.getDelegateQueue(queue)), jmsClient, this.buildDestinationName(queue), queue, serverName, this);
	}

}
