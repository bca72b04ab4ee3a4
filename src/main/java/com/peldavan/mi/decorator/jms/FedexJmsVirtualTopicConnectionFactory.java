/*
 * Creates topic connections for the virtual distribution, reusing a pooled
 * FedexJmsVirtualTopicConnection for the same credentials when one exists and otherwise building a
 * new topic-variant connection. A new connection is added to the pool, counted, recorded as
 * created and reported to MetricsPublisherBasicClientInfo before it is returned. A pooled
 * connection skips all four of those steps.
 */
package com.peldavan.mi.decorator.jms;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;

public class FedexJmsVirtualTopicConnectionFactory extends FedexJmsVirtualConnectionFactory
implements TopicConnectionFactory {
		
	/** BEGIN CONSTRUCTORS */
	public FedexJmsVirtualTopicConnectionFactory(FedexJmsVirtualDistribution jmsClient, HashMap ssl) 
	throws NamingException {
	    super(jmsClient, ssl, "TopicConnectionFactory");
	}
	
	/** BEGIN INTERFACE */
	public TopicConnection createTopicConnection(String user, String password) throws JMSException {
    	// The pool is searched by connection class plus the caller's user and password, so a
    	// pooled connection only comes back for the same class and credentials.
    	FedexJmsVirtualConnection virtualConnection = getPooledVirtualConnection(FedexJmsVirtualTopicConnection.class,  user,  password);
    	if (virtualConnection != null) return (FedexJmsVirtualTopicConnection) virtualConnection;
    	TopicConnection newConnection = (TopicConnection) createConnectionVariant(user, password, TOPIC_CONNECTION_VARIANT_TYPE);
        addVirtualConnectionToPool((FedexJmsVirtualConnection) newConnection);
        incrementCreatedConnectionsCount();
        addCreatedConnection(newConnection);
        MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, newConnection, user);
        return newConnection;
	}
	
	
	public TopicConnection createTopicConnection() throws JMSException {
		// The no-argument form falls back to the factory's own user and password, but only when
		// both are non-empty. For example, a set user with an empty password takes the else branch
		// and connects with null credentials.
		if (user != null && user.length() > 0 && password != null && password.length() > 0) {
	    	FedexJmsVirtualConnection virtualConnection = getPooledVirtualConnection(FedexJmsVirtualTopicConnection.class,  user,  password);
	    	if (virtualConnection != null) return (FedexJmsVirtualTopicConnection) virtualConnection;
	    	TopicConnection newConnection = (TopicConnection) createConnectionVariant(user, password, TOPIC_CONNECTION_VARIANT_TYPE);
	        addVirtualConnectionToPool((FedexJmsVirtualConnection) newConnection);
	        incrementCreatedConnectionsCount();
	        addCreatedConnection(newConnection);
	        MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, newConnection, user);
	        return newConnection;
		} else {
	    	FedexJmsVirtualConnection virtualConnection = getPooledVirtualConnection(FedexJmsVirtualTopicConnection.class,  null, null);
	    	if (virtualConnection != null) return (FedexJmsVirtualTopicConnection) virtualConnection;
	    	TopicConnection newConnection = (TopicConnection) createConnectionVariant(null, null, TOPIC_CONNECTION_VARIANT_TYPE);
	        addVirtualConnectionToPool((FedexJmsVirtualConnection) newConnection);
	        incrementCreatedConnectionsCount();
	        addCreatedConnection(newConnection);
	        // No user name applies on this path, so metrics record N/A in its place.
	        MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, newConnection, "N/A");
	        return newConnection;
		}
	}
}
