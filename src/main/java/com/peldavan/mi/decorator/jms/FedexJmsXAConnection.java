package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.XAConnection;
import javax.jms.XASession;

/**
 * A Fedex JMS XAConnection is an active connection to a JMS Provider.
 */
public class FedexJmsXAConnection extends FedexJmsConnection implements
		XAConnection {

	/**
	 * Kept as XAConnection so createXASession() can be called on the peer without a cast.
	 */
	private XAConnection peerRef;

	/** BEGIN CONSTRUCTORS */

	/**
	 * Simple Constructor.
	 */
	public FedexJmsXAConnection(XAConnection peer,
			FedexJmsConnectionFactory fcf, fxJMSClient jmsClient,
			boolean decoratorSetClientID, String userName, String password) {
		super(peer, fcf, jmsClient, decoratorSetClientID, userName, password);
		peerRef = peer;
	}

	/** BEGIN INTERFACE ************************************************/

	/**
	 * Standard JMS Client Interface. Returns a pooled XA session if one is
	 * available, otherwise creates a new one on the underlying connection.
	 */
	public XASession createXASession() throws JMSException {
		// The pooling exception listener is installed only when pooling is enabled.
		if (jmsClient.getEnableConnectionAndSessionPoolingFlag())
			setPoolingConnectionExceptionListener();
		// 0 is the ack mode used both as the pool key and for the new XA session below.
		FedexJmsSession session = getPooledSession(0,
				FedexJmsXASession.class);
		if (session != null)
			return (XASession) session;
		// serverName is refreshed before it is handed to the new session.
		serverName = getServerName();
		return new FedexJmsXASession(peerRef.createXASession(), jmsClient, 
				serverName, this, 0);
	}

}
