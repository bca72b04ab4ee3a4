/*
 * Creates topic connections, first trying a pool keyed by wrapper class and credentials, then
 * falling back to a TopicConnectionFactory delegate taken from the superclass's objectDelegate.
 * Each new peer connection is reported to MetricsPublisherBasicClientInfo and given the configured
 * client ID if there is one. It is then wrapped and added to the pool before being returned. The
 * no-argument variant uses the factory's own user and password only when both are non-empty.
 * Otherwise it creates and pools an anonymous connection.
 */
package com.peldavan.mi.decorator.jms;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;

public class FedexJmsTopicConnectionFactory extends FedexJmsConnectionFactory implements TopicConnectionFactory {
    private TopicConnectionFactory topicConnectionFactoryDelegate;

    public FedexJmsTopicConnectionFactory(fxJMSClient jmsClient, HashMap ssl) throws NamingException
    {
    	super(jmsClient, ssl, "TopicConnectionFactory");
        // The superclass, given the name "TopicConnectionFactory", must leave objectDelegate
        // holding a TopicConnectionFactory, or this cast throws ClassCastException.
        topicConnectionFactoryDelegate = (TopicConnectionFactory) objectDelegate;
    }

    public TopicConnection createTopicConnection(String user, String password) throws JMSException
    {
        // A pooled match is returned as it is, skipping client-info reporting and client ID setup,
        // which were done when it was first made.
        FedexJmsConnection connection = getPooledConnection(FedexJmsTopicConnection.class, user, password );
        if(connection != null)
        	return((FedexJmsTopicConnection)connection);
       
        
        TopicConnection peer = null;
        boolean decoratorSetClientID = false;
        peer = topicConnectionFactoryDelegate.createTopicConnection(user, password);
        MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, user);
        try {
            // Client ID is set only for a non-null, non-empty clientId; decoratorSetClientID
            // records that the wrapper set it, not the caller.
            if (clientId != null && clientId.length() > 0) {
                peer.setClientID(clientId);
                decoratorSetClientID = true;
            }
        }
        catch (JMSException ex) {
            // The freshly created peer is closed before rethrowing, since no wrapper or pool entry
            // will ever own it.
            peer.close();
            logger.warn(ex);
            throw ex;
        }
        TopicConnection newConnection = new FedexJmsTopicConnection(peer, this, jmsClient,  decoratorSetClientID, user, password);
        // Added to the pool only after the client ID succeeded, so a failed connection never
        // enters the pool.
        addConnectionToPool((FedexJmsConnection)newConnection);
        return newConnection;
    }

    public TopicConnection createTopicConnection() throws JMSException
    {
        TopicConnection peer = null;
        String userNameFromLDAP = null;
        String passwordFromLDAP = null;
        boolean decoratorSetClientID = false;
        
        // Both values must be non-empty; e.g. user "app" with an empty password falls to the
        // anonymous branch.
        if (this.user != null && this.user.length() > 0 && this.password != null && this.password.length() > 0)
		{
			FedexJmsConnection connection = getPooledConnection(FedexJmsTopicConnection.class, user, password );
	        if(connection != null)
	        	return((FedexJmsTopicConnection)connection);
	        
			peer = topicConnectionFactoryDelegate.createTopicConnection(user, password);
			MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, this.user );
			userNameFromLDAP = user;
			passwordFromLDAP = password;
		}
		else
		{
			// Anonymous connections are pooled under null user and password, apart from
			// credentialed ones.
			FedexJmsConnection connection = getPooledConnection(FedexJmsTopicConnection.class, null, null );
	        if(connection != null)
	        	return((FedexJmsTopicConnection)connection);
	        
			peer = topicConnectionFactoryDelegate.createTopicConnection();
			// "N/A" is reported as the user for anonymous connections.
			MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, "N/A");
		}
        
		try {
            if (clientId != null && clientId.length() > 0) {
                peer.setClientID(clientId);
                decoratorSetClientID = true;
            }
        }
        catch (JMSException ex) {
            peer.close();
            logger.warn(ex);
            throw ex;
        }
        // In the anonymous branch both credentials stay null, so the wrapper holds no user or
        // password.
        TopicConnection newConnection = new FedexJmsTopicConnection(peer, this, jmsClient,  decoratorSetClientID, userNameFromLDAP, passwordFromLDAP);
        addConnectionToPool((FedexJmsConnection)newConnection);
        return newConnection;
    }
}
