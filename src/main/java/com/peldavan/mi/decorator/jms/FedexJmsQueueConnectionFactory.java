package com.peldavan.mi.decorator.jms;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FedexJmsQueueConnectionFactory extends FedexJmsConnectionFactory implements QueueConnectionFactory {
    public static Logger logger = LogManager.getLogger(FedexJmsQueueConnectionFactory.class);
	private QueueConnectionFactory queueConnectionFactoryDelegate;

	public FedexJmsQueueConnectionFactory(fxJMSClient jmsClient, HashMap ssl) throws NamingException {
		super(jmsClient, ssl, "QueueConnectionFactory");
		// objectDelegate from parent is the QueueConnectionFactoryDelegate
		this.queueConnectionFactoryDelegate = (QueueConnectionFactory) super.objectDelegate;
	}

	/**
	 * Factory credentials are used only when both user and password are non-empty. Otherwise an
	 * anonymous connection is looked up or created. Pooled connections are returned as found,
	 * without reapplying the client ID.
	 */
	public QueueConnection createQueueConnection() throws JMSException {
		QueueConnection fedexQueueConnection;
		boolean decoratorSetClientID = false;
        QueueConnection peer = null;
        String userNameFromLDAP = null;
        String passwordFromLDAP = null;
		// check if a user name and password are configured for this factory
		if(super.user != null && user.length() > 0 && super.password != null && password.length() > 0) {
			FedexJmsConnection connection = super.getPooledConnection(FedexJmsQueueConnection.class, user, password);
			if(connection != null) {  // is there a pool list and have we already authenticated this session
				fedexQueueConnection = (FedexJmsQueueConnection)connection;  // assign this session and return the connection
				return fedexQueueConnection;
			}
			else {  // we need to authenticate the server and add the user name and password to the new connection we will create and add
				peer = queueConnectionFactoryDelegate.createQueueConnection(user, password);
				MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, user);
				userNameFromLDAP = user;
				passwordFromLDAP = password;
			}      		
		}    	
		else { // maybe we have a pooled connection without a user name or password
			FedexJmsConnection connection = super.getPooledConnection(FedexJmsQueueConnection.class, null, null);
			if(connection != null) {  // is there a pool list and have we already authenticated this session
				fedexQueueConnection = (FedexJmsQueueConnection) connection;  // assign this session and return the connection
				return fedexQueueConnection;
			}
			else {	// no authentication and none previously set - just create the peer
				peer = queueConnectionFactoryDelegate.createQueueConnection();
				// Anonymous connections are reported with "N/A" as the user name.
				MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, "N/A");
			}
		}
		try {
			// The client ID is set only on a newly created peer, before it is wrapped.
			if(clientId != null && clientId.length() > 0) {
				peer.setClientID(clientId);
				decoratorSetClientID = true;
			}
		} catch (JMSException ex) {
			// The peer is closed before rethrowing, so a connection that rejected the client ID is
			// never wrapped or pooled.
			peer.close();
			logger.error(ex.toString());
			throw ex;
		}
		// create a new connection, then add this new connection to the pool.
		fedexQueueConnection = new FedexJmsQueueConnection(peer, this, jmsClient, decoratorSetClientID, userNameFromLDAP, passwordFromLDAP);
		// Every newly created connection is pooled under the credentials it was opened with, or
		// null for anonymous.
		super.addConnectionToPool((FedexJmsConnection)fedexQueueConnection);
		return fedexQueueConnection;
	}
	

	/**
	 * The pool is checked first with the caller's credentials, even empty or null ones. Otherwise
	 * a new connection is opened and pooled under them.
	 */
	public QueueConnection createQueueConnection(String userName, String fxPassword) throws JMSException {
        // userID / password set at createQueueConnection level
		FedexJmsConnection connection = super.getPooledConnection(FedexJmsQueueConnection.class, userName, fxPassword);
		if(connection != null)  // is there a pool list and have we already authenticated this session
			return (FedexJmsQueueConnection)connection;  // assign this session and return the connection
		FedexJmsQueueConnection fedexQueueConnection;
		QueueConnection peer = null;
		boolean decoratorSetClientID = false;
		peer = queueConnectionFactoryDelegate.createQueueConnection(userName, fxPassword);
		MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, userName);
		try {
			if(clientId != null && clientId.length() > 0) {
				peer.setClientID(clientId);
				decoratorSetClientID = true;
			}
		} catch (JMSException ex) {
			peer.close();
			logger.error(ex.toString());
			throw ex;
		}
		// create a new connection, then add this new connection to the pool.
		fedexQueueConnection = new FedexJmsQueueConnection(peer, this, jmsClient, decoratorSetClientID, userName, fxPassword);
		super.addConnectionToPool((FedexJmsConnection)fedexQueueConnection);
		return fedexQueueConnection;
	}
	

}
