/*
 * Builds wrapper connections on top of an XA topic connection factory for XA topic, generic XA and
 * plain topic connections, with and without explicit credentials. Each create method checks the
 * inherited pool by wrapper class and credentials, and on a miss opens a peer on the delegate and
 * reports it through MetricsPublisherBasicClientInfo. It then sets the configured client ID, wraps
 * the peer and registers the wrapper with the pool. If setting the client ID fails, the peer is
 * closed and the exception rethrown, so no wrapper is created.
 */
package com.peldavan.mi.decorator.jms;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XAJMSContext;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a wrapper for XATopicConnectionFactory
 *
 */
public class FedexJmsXATopicConnectionFactory extends FedexJmsConnectionFactory implements XATopicConnectionFactory {
	public static Logger logger = LogManager.getLogger(FedexJmsXATopicConnectionFactory.class);

	private XATopicConnectionFactory xaTopicConnectionFactoryDelegate;

	/**
	 * The literal passed to the superclass names the kind of factory to set up; a NamingException
	 * from it aborts construction.
	 */
	public FedexJmsXATopicConnectionFactory(fxJMSClient jmsClient, HashMap ssl) throws NamingException {
		super(jmsClient, ssl, "XATopicConnectionFactory");

		// The inherited delegate must implement XATopicConnectionFactory, otherwise this cast
		// throws ClassCastException.
		this.xaTopicConnectionFactoryDelegate = (XATopicConnectionFactory) super.objectDelegate;
	}

	@Override
	public XATopicConnection createXATopicConnection() throws JMSException {
		XATopicConnection peer = null;
		boolean decoratorSetClientID = false;
		String userNameFromLDAP = null;
		String passwordFromLDAP = null;

		// Both the factory's user and password must be non-null and non-empty to be used; for
		// example a null user sends the call to the else branch, which connects anonymously, looks
		// up under null, null and reports "N/A".
		if (this.user != null && this.user.length() > 0 && this.password != null && this.password.length() > 0) {
			// check for pooled XATopicConnections first
			FedexJmsConnection connection = this.getPooledConnection(FedexJmsXATopicConnection.class, this.user, this.password);
			if (connection != null) {
				return (FedexJmsXATopicConnection)connection;
			}

			peer = this.xaTopicConnectionFactoryDelegate.createXATopicConnection(this.user, this.password);
			// Kept so the wrapper receives the credentials it was opened with; they stay null for
			// anonymous connections.
			userNameFromLDAP = this.user;
			passwordFromLDAP = this.password;

			MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, this.user);

		} else {
			// check for pooled XATopicConnections first
			FedexJmsConnection connection = this.getPooledConnection(FedexJmsXATopicConnection.class, null, null);
			if (connection != null) {
				return (FedexJmsXATopicConnection)connection;
			}

			peer = this.xaTopicConnectionFactoryDelegate.createXATopicConnection();
			MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, "N/A");
		}

		// The client ID is set on the raw peer before wrapping and pooling; a null or empty
		// clientId skips it and leaves the flag false.
		try {
			if (this.clientId != null && this.clientId.length() > 0) {
				peer.setClientID(this.clientId);
				decoratorSetClientID = true;
			}
		} catch (JMSException ex) {
			// No wrapper will own the failed peer, so it is closed here before the exception is
			// logged and rethrown unchanged.
			peer.close();
			logger.error(ex);
			throw ex;
		}

		// The flag tells the wrapper whether the client ID was assigned by this factory.
		XATopicConnection newConnection = new FedexJmsXATopicConnection(peer, this, jmsClient, decoratorSetClientID, userNameFromLDAP, passwordFromLDAP);
		// The wrapper is added to the pool before it is returned to the caller.
		this.addConnectionToPool((FedexJmsConnection)newConnection);

		return newConnection;
	}

	@Override
	public XATopicConnection createXATopicConnection(String userName, String password) throws JMSException {
		// check for pooled XATopicConnections first
		FedexJmsConnection connection = this.getPooledConnection(FedexJmsXATopicConnection.class, userName, password);
		if (connection != null) {
			return (FedexJmsXATopicConnection)connection;
		}

		XATopicConnection peer = null;
		boolean decoratorSetClientID = false;

		peer = this.xaTopicConnectionFactoryDelegate.createXATopicConnection(userName, password);
		MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, userName);
		try {
			if (this.clientId != null && this.clientId.length() > 0) {
				peer.setClientID(this.clientId);
				decoratorSetClientID = true;
			}
		} catch (JMSException ex) {
			peer.close();
			logger.error(ex);
			throw ex;
		}

		// The wrapper keeps the caller's credentials rather than the factory's own.
		XATopicConnection newConnection = new FedexJmsXATopicConnection(peer, this, jmsClient, decoratorSetClientID, userName, password);
		this.addConnectionToPool((FedexJmsConnection)newConnection);

		return newConnection;
	}

	@Override
	public XAConnection createXAConnection() throws JMSException {
		XAConnection peer = null;
		boolean decoratorSetClientID = false;
		String userNameFromLDAP = null;
		String passwordFromLDAP = null;

		// Generic XA connections use the same credential rule, looked up and wrapped under the XA
		// connection wrapper class instead of the XA topic one.
		if (this.user != null && this.user.length() > 0 && this.password != null && this.password.length() > 0) {
			// check for pooled XAConnections first
			FedexJmsConnection connection = this.getPooledConnection(FedexJmsXAConnection.class, this.user, this.password);
			if (connection != null) {
				return (FedexJmsXAConnection)connection;
			}

			peer = this.xaTopicConnectionFactoryDelegate.createXAConnection(this.user, this.password);
			userNameFromLDAP = this.user;
			passwordFromLDAP = this.password;

			MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, this.user);

		} else {
			// check for pooled XAConnections first
			FedexJmsConnection connection = this.getPooledConnection(FedexJmsXAConnection.class, null, null);
			if (connection != null) {
				return (FedexJmsXAConnection)connection;
			}

			peer = this.xaTopicConnectionFactoryDelegate.createXAConnection();
			MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, "N/A");
		}

		try {
			if (this.clientId != null && this.clientId.length() > 0) {
				peer.setClientID(this.clientId);
				decoratorSetClientID = true;
			}
		} catch (JMSException ex) {
			peer.close();
			logger.error(ex);
			throw ex;
		}

		// This generic XA wrapper is returned through the XAConnection interface, not as a topic
		// connection.
		XAConnection newConnection = new FedexJmsXAConnection(peer, this, jmsClient, decoratorSetClientID, userNameFromLDAP, passwordFromLDAP);
		this.addConnectionToPool((FedexJmsConnection)newConnection);

		return newConnection;
	}

	@Override
	public XAConnection createXAConnection(String userName, String password) throws JMSException {
		// check for pooled XAConnections first
		FedexJmsConnection connection = this.getPooledConnection(FedexJmsXAConnection.class, userName, password);
		if (connection != null) {
			return (FedexJmsXAConnection)connection;
		}

		XAConnection peer = null;
		boolean decoratorSetClientID = false;

		peer = this.xaTopicConnectionFactoryDelegate.createXAConnection(userName, password);
		MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, userName);
		try {
			if (this.clientId != null && this.clientId.length() > 0) {
				peer.setClientID(this.clientId);
				decoratorSetClientID = true;
			}
		} catch (JMSException ex) {
			peer.close();
			logger.error(ex);
			throw ex;
		}

		XAConnection newConnection = new FedexJmsXAConnection(peer, this, jmsClient, decoratorSetClientID, userName, password);
		this.addConnectionToPool((FedexJmsConnection)newConnection);

		return newConnection;
	}

	@Override
	public TopicConnection createTopicConnection() throws JMSException {

		TopicConnection peer = null;
		boolean decoratorSetClientID = false;
		String userNameFromLDAP = null;
		String passwordFromLDAP = null;

		if (this.user != null && this.user.length() > 0 && this.password != null && this.password.length() > 0) {
			// check for pooled TopicConnections first
			FedexJmsConnection connection = this.getPooledConnection(FedexJmsTopicConnection.class, this.user, this.password);
			if (connection != null) {
				return (FedexJmsTopicConnection)connection;
			}

			// On this XA factory a non-XA topic connection is opened and later wrapped as a plain
			// topic connection.
			peer = this.xaTopicConnectionFactoryDelegate.createTopicConnection(this.user, this.password);
			userNameFromLDAP = this.user;
			passwordFromLDAP = this.password;

			MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, this.user);

		} else {
			// check for pooled TopicConnections first
			FedexJmsConnection connection = this.getPooledConnection(FedexJmsTopicConnection.class, null, null);
			if (connection != null) {
				return (FedexJmsTopicConnection)connection;
			}

			peer = this.xaTopicConnectionFactoryDelegate.createTopicConnection();
			MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, "N/A");
		}

		try {
			if (this.clientId != null && this.clientId.length() > 0) {
				peer.setClientID(this.clientId);
				decoratorSetClientID = true;
			}
		} catch (JMSException ex) {
			peer.close();
			logger.error(ex);
			throw ex;
		}

		// Plain topic connections are wrapped and pooled under the plain topic wrapper class, so
		// the lookup above uses that class too.
		TopicConnection newConnection = new FedexJmsTopicConnection(peer, this, jmsClient, decoratorSetClientID, userNameFromLDAP, passwordFromLDAP);
		this.addConnectionToPool((FedexJmsConnection)newConnection);

		return newConnection;
	}

	@Override
	public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
		// check for pooled TopicConnections first
		FedexJmsConnection connection = this.getPooledConnection(FedexJmsTopicConnection.class, userName, password);
		if (connection != null) {
			return (FedexJmsTopicConnection)connection;
		}

		TopicConnection peer = null;
		boolean decoratorSetClientID = false;

		peer = this.xaTopicConnectionFactoryDelegate.createTopicConnection(userName, password);
		MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, userName);
		try {
			if (this.clientId != null && this.clientId.length() > 0) {
				peer.setClientID(this.clientId);
				decoratorSetClientID = true;
			}
		} catch (JMSException ex) {
			peer.close();
			logger.error(ex);
			throw ex;
		}

		TopicConnection newConnection = new FedexJmsTopicConnection(peer, this, jmsClient, decoratorSetClientID, userName, password);
		this.addConnectionToPool((FedexJmsConnection)newConnection);

		return newConnection;
	}

	/**
	 * Neither JMS 2.0 XA context method is offered; both throw the unchecked JMSRuntimeException.
	 */
	@Override
	public XAJMSContext createXAContext() {
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

	@Override
	public XAJMSContext createXAContext(String userName, String password) {
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}
}
