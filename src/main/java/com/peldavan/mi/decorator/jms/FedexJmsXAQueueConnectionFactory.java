/*
 * Builds wrapper connections on top of an XA queue connection factory, covering plain queue, XA
 * queue and generic XA connections, with and without explicit credentials. Each create method
 * first asks the inherited pool for a wrapper of the requested class and credentials. Only on a
 * miss does it open a peer on the delegate, report it through MetricsPublisherBasicClientInfo,
 * apply the configured client ID, wrap it and add the wrapper to the pool. The no-argument
 * variants choose between the factory's own user and password and an anonymous connection.
 */
package com.peldavan.mi.decorator.jms;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.QueueConnection;
import javax.jms.XAConnection;
import javax.jms.XAJMSContext;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is a wrapper for XAQueueConnectionFactory
 *
 */
public class FedexJmsXAQueueConnectionFactory extends FedexJmsConnectionFactory implements XAQueueConnectionFactory {
	public static Logger logger = LogManager.getLogger(FedexJmsXAQueueConnectionFactory.class);

	private XAQueueConnectionFactory xaQueueConnectionFactoryDelegate;

	/**
	 * The superclass is given the literal factory kind; a NamingException from that setup
	 * propagates and no instance is built.
	 */
	public FedexJmsXAQueueConnectionFactory(fxJMSClient jmsClient, HashMap ssl) throws NamingException {
		super(jmsClient, ssl, "XAQueueConnectionFactory");

		// The inherited delegate must implement XAQueueConnectionFactory, otherwise this cast
		// throws ClassCastException and construction fails.
		this.xaQueueConnectionFactoryDelegate = (XAQueueConnectionFactory) super.objectDelegate;
	}

	@Override
	public QueueConnection createQueueConnection() throws JMSException {
		QueueConnection peer = null;
		boolean decoratorSetClientID = false;
		String userNameFromLDAP = null;
		String passwordFromLDAP = null;

		// The factory's own credentials are used only when both are non-null and non-empty; for
		// example user "app" with an empty password fails this test, so the connection is opened
		// without credentials and looked up under null, null.
		if (this.user != null && this.user.length() > 0 && this.password != null && this.password.length() > 0) {
			// check for pooled QueueConnections first
			FedexJmsConnection connection = this.getPooledConnection(FedexJmsQueueConnection.class, this.user, this.password);
			if (connection != null) {
				return (FedexJmsQueueConnection)connection;
			}

			// Even on an XA factory this opens a non-XA queue connection, and it is wrapped below
			// as a plain queue connection.
			peer = this.xaQueueConnectionFactoryDelegate.createQueueConnection(this.user, this.password);
			// These copies are handed to the wrapper; in the anonymous branch they stay null.
			userNameFromLDAP = this.user;
			passwordFromLDAP = this.password;

			// The peer is reported with the user name here, while the anonymous branch reports
			// "N/A" instead.
			MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, this.user);

		} else {
			// check for pooled QueueConnections first
			FedexJmsConnection connection = this.getPooledConnection(FedexJmsQueueConnection.class, null, null);
			if (connection != null) {
				return (FedexJmsQueueConnection)connection;
			}

			peer = this.xaQueueConnectionFactoryDelegate.createQueueConnection();
			MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, "N/A");
		}

		// The client ID is applied right after the peer is created and before it is wrapped or
		// pooled; a null or empty clientId leaves the peer's ID untouched and the flag false.
		try {
			if (this.clientId != null && this.clientId.length() > 0) {
				peer.setClientID(this.clientId);
				decoratorSetClientID = true;
			}
		} catch (JMSException ex) {
			// The peer is closed because no wrapper will own it; the original exception is then
			// logged and rethrown unchanged, and nothing is added to the pool.
			peer.close();
			logger.error(ex);
			throw ex;
		}

		// decoratorSetClientID tells the wrapper whether this factory, rather than the caller,
		// assigned the client ID.
		QueueConnection newConnection = new FedexJmsQueueConnection(peer, this, jmsClient, decoratorSetClientID, userNameFromLDAP, passwordFromLDAP);
		// The new wrapper is registered with the pool before the caller receives it.
		this.addConnectionToPool((FedexJmsConnection)newConnection);

		return newConnection;
	}

	@Override
	public QueueConnection createQueueConnection(String userName, String password) throws JMSException {
		// check for pooled QueueConnections first
		FedexJmsConnection connection = this.getPooledConnection(FedexJmsQueueConnection.class, userName, password);
		if (connection != null) {
			return (FedexJmsQueueConnection)connection;
		}

		QueueConnection peer = null;
		boolean decoratorSetClientID = false;

		peer = this.xaQueueConnectionFactoryDelegate.createQueueConnection(userName, password);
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

		// The caller's credentials are stored in the wrapper, where the no-argument variant passes
		// the factory's own or null.
		QueueConnection newConnection = new FedexJmsQueueConnection(peer, this, jmsClient, decoratorSetClientID, userName, password);
		this.addConnectionToPool((FedexJmsConnection)newConnection);

		return newConnection;
	}

	@Override
	public XAQueueConnection createXAQueueConnection() throws JMSException {

		XAQueueConnection peer = null;
		boolean decoratorSetClientID = false;
		String userNameFromLDAP = null;
		String passwordFromLDAP = null;

		// Same credential rule as createQueueConnection, but the lookup and the wrapper use the XA
		// queue connection class.
		if (this.user != null && this.user.length() > 0 && this.password != null && this.password.length() > 0) {
			// check for pooled XAQueueConnections first
			FedexJmsConnection connection = this.getPooledConnection(FedexJmsXAQueueConnection.class, this.user, this.password);
			if (connection != null) {
				return (FedexJmsXAQueueConnection)connection;
			}

			peer = this.xaQueueConnectionFactoryDelegate.createXAQueueConnection(this.user, this.password);
			userNameFromLDAP = this.user;
			passwordFromLDAP = this.password;

			MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, this.user);

		} else {
			// check for pooled XAQueueConnections first
			FedexJmsConnection connection = this.getPooledConnection(FedexJmsXAQueueConnection.class, null, null);
			if (connection != null) {
				return (FedexJmsXAQueueConnection)connection;
			}

			peer = this.xaQueueConnectionFactoryDelegate.createXAQueueConnection();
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

		// This wrapper adds createXAQueueSession and createXASession on top of the plain queue
		// connection behaviour.
		XAQueueConnection newConnection = new FedexJmsXAQueueConnection(peer, this, jmsClient, decoratorSetClientID, userNameFromLDAP, passwordFromLDAP);
		this.addConnectionToPool((FedexJmsConnection)newConnection);

		return newConnection;
	}

	@Override
	public XAQueueConnection createXAQueueConnection(String userName, String password) throws JMSException {
		// check for pooled XAQueueConnections first
		FedexJmsConnection connection = this.getPooledConnection(FedexJmsXAQueueConnection.class, userName, password);
		if (connection != null) {
			return (FedexJmsXAQueueConnection) connection;
		}

		XAQueueConnection peer = null;
		boolean decoratorSetClientID = false;

		peer = this.xaQueueConnectionFactoryDelegate.createXAQueueConnection(userName, password);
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

		XAQueueConnection newConnection = new FedexJmsXAQueueConnection(peer, this, jmsClient, decoratorSetClientID, userName, password);
		this.addConnectionToPool((FedexJmsConnection)newConnection);

		return newConnection;
	}

	@Override
	public XAConnection createXAConnection() throws JMSException {
		XAConnection peer = null;
		boolean decoratorSetClientID = false;
		String userNameFromLDAP = null;
		String passwordFromLDAP = null;

		// Generic XA connections follow the same credential rule but are looked up and wrapped
		// under the XA connection wrapper class rather than the XA queue one.
		if (this.user != null && this.user.length() > 0 && this.password != null && this.password.length() > 0) {
			// check for pooled XAConnections first
			FedexJmsConnection connection = this.getPooledConnection(FedexJmsXAConnection.class, this.user, this.password);
			if (connection != null) {
				return (FedexJmsXAConnection)connection;
			}

			peer = this.xaQueueConnectionFactoryDelegate.createXAConnection(this.user, this.password);
			userNameFromLDAP = this.user;
			passwordFromLDAP = this.password;

			MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, this.user);

		} else {
			// check for pooled XAConnections first
			FedexJmsConnection connection = this.getPooledConnection(FedexJmsXAConnection.class, null, null);
			if (connection != null) {
				return (FedexJmsXAConnection)connection;
			}

			peer = this.xaQueueConnectionFactoryDelegate.createXAConnection();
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

		peer = this.xaQueueConnectionFactoryDelegate.createXAConnection(userName, password);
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

	/**
	 * JMS 2.0 XA contexts are not offered; both context methods throw the unchecked
	 * JMSRuntimeException instead of a checked JMSException.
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
