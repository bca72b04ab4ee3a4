/*
 * Wraps an XA topic connection so that its XA topic and XA sessions are returned as wrapper
 * sessions. Both create methods register the pooling exception listener when jmsClient has pooling
 * enabled and then look up a pooled session with key 0. Only on a miss do they open a session on
 * the wrapped connection, using 0 as its acknowledge mode.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.XASession;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

/**
 * This is a wrapper for XATopicConnection
 *
 */
public class FedexJmsXATopicConnection extends FedexJmsTopicConnection implements XATopicConnection {

	private XATopicConnection peerRef;

	public FedexJmsXATopicConnection(TopicConnection peer, FedexJmsConnectionFactory factory, fxJMSClient jmsClient, boolean decoratorSetClientID, String userName, String password) {
		super(peer, factory, jmsClient, decoratorSetClientID, userName, password);

		// Any TopicConnection is accepted, but it must be an XATopicConnection, or this cast
		// throws ClassCastException after the superclass is already set up.
		this.peerRef = (XATopicConnection) peer;
	}

	@Override
	public XATopicSession createXATopicSession() throws JMSException {
		if (jmsClient.getEnableConnectionAndSessionPoolingFlag()) {
			setPoolingConnectionExceptionListener();
		}

		// check for pooled sessions first
		FedexJmsSession session = this.getPooledSession(0, FedexJmsXATopicSession.class);
		if (session != null) {
			return (XATopicSession) session;
		}
		return new FedexJmsXATopicSession(peerRef.createXATopicSession(), jmsClient, getServerName(), this, 0);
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
		return new FedexJmsXASession(peerRef.createXASession(), jmsClient, getServerName(), this, 0);
	}
}
