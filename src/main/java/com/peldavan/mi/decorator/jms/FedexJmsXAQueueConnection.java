/*
 * Wraps an XA queue connection so that its XA queue and XA sessions come back as wrapper sessions.
 * Each create method first registers the pooling exception listener when jmsClient enables
 * pooling. It then asks the pool for a session of the matching wrapper class with key 0, and only
 * on a miss opens a session on the wrapped connection, passing 0 again as the acknowledge mode.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.jms.XASession;

/**
 * This is a wrapper for XAQueueConnection
 *
 */
public class FedexJmsXAQueueConnection extends FedexJmsQueueConnection implements XAQueueConnection {

	private XAQueueConnection peerRef;

	public FedexJmsXAQueueConnection(XAQueueConnection peer, FedexJmsConnectionFactory factory, fxJMSClient jmsClient, boolean decoratorSetClientID, String userName, String password) {
		super(peer, factory, jmsClient, decoratorSetClientID, userName, password);
		this.peerRef = peer;
	}

	@Override
	public XAQueueSession createXAQueueSession() throws JMSException {
		if (jmsClient.getEnableConnectionAndSessionPoolingFlag()) {
			setPoolingConnectionExceptionListener();
		}

		// check for pooled sessions first
		FedexJmsSession session = this.getPooledSession(0, FedexJmsXAQueueSession.class);
		if (session != null) {
			return (XAQueueSession)session;
		}

		// The server name is written to the inherited serverName field before the new session
		// wrapper is built from it.
		serverName = this.getServerName();
		return new FedexJmsXAQueueSession(peerRef.createXAQueueSession(), jmsClient, serverName, this, 0);
	}

	@Override
	public XASession createXASession() throws JMSException {
		if (jmsClient.getEnableConnectionAndSessionPoolingFlag()) {
			setPoolingConnectionExceptionListener();
		}

		// check for pooled sessions first
		FedexJmsSession session = this.getPooledSession(0, FedexJmsXASession.class);
		if (session != null) {
			return (XASession)session;
		}

		serverName = this.getServerName();
		return new FedexJmsXASession(peerRef.createXASession(), jmsClient, serverName, this, 0);
	}
}
