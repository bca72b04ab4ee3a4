/*
 * Hands out virtual queue connections. It reuses a pooled connection with the same class and
 * credentials before building a new one. Each newly built connection is added to the pool,
 * counted, recorded, and reported to MetricsPublisherBasicClientInfo along with a user label.
 */
package com.peldavan.mi.decorator.jms;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.naming.NamingException;

public class FedexJmsVirtualQueueConnectionFactory extends FedexJmsVirtualConnectionFactory implements
		QueueConnectionFactory {

	private QueueConnectionFactory queueConnectionFactoryDelegate;

	public FedexJmsVirtualQueueConnectionFactory(FedexJmsVirtualDistribution jmsClient,  HashMap ssl) 
	throws NamingException
	{
		super(jmsClient,  ssl,"QueueConnectionFactory");
	}

	/* (non-Javadoc)
	 * @see javax.jms.QueueConnectionFactory#createQueueConnection()
	 */
	public QueueConnection createQueueConnection() throws JMSException 
	{
	 
		// The factory's own credentials are used only when both user and password are non-empty.
		// For example, user "app" with an empty password falls through to the null-credential path
		// below.
		if (user != null && user.length() > 0 && password != null && password.length() > 0)
		{
			FedexJmsVirtualConnection connection = getPooledVirtualConnection(FedexJmsVirtualQueueConnection.class,
					user, password);
			// A pooled connection is returned as it is, without counting, recording or a metrics
			// report.
			if (connection != null)
				return  (FedexJmsVirtualQueueConnection) connection;
			
			// The casts assume createConnectionVariant returns a FedexJmsVirtualQueueConnection
			// for QUEUE_CONNECTION_VARIANT_TYPE.
			QueueConnection newConnection =  (QueueConnection) createConnectionVariant(user, password, QUEUE_CONNECTION_VARIANT_TYPE);
			addVirtualConnectionToPool((FedexJmsVirtualConnection) newConnection);
			incrementCreatedConnectionsCount();
			addCreatedConnection(newConnection);
		   	
			MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient,newConnection, user );
			
			return newConnection;
		}

		FedexJmsVirtualConnection connection = getPooledVirtualConnection(FedexJmsVirtualQueueConnection.class,
				null, null);
		if (connection != null)
			return  (FedexJmsVirtualQueueConnection) connection;
		
		QueueConnection newConnection =  (QueueConnection) createConnectionVariant(null,  null,QUEUE_CONNECTION_VARIANT_TYPE);
		
		addVirtualConnectionToPool((FedexJmsVirtualConnection) newConnection);
		incrementCreatedConnectionsCount();
		addCreatedConnection(newConnection);
	   	
		// With no credentials, the metrics label is the fixed text "N/A".
		MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient,newConnection, "N/A" );
		
		return newConnection;

	}

	/* (non-Javadoc)
	 * @see javax.jms.QueueConnectionFactory#createQueueConnection(java.lang.String, java.lang.String)
	 */
	public QueueConnection createQueueConnection(String userName,
			String password) throws JMSException 
	{
	 
		// The caller's credentials are used exactly as given, with no empty check, and userName
		// also becomes the metrics label.
		FedexJmsVirtualConnection connection = getPooledVirtualConnection(FedexJmsVirtualQueueConnection.class,
				userName, password);
		if (connection != null)
			return  (FedexJmsVirtualQueueConnection) connection;
		
		QueueConnection newConnection =  (QueueConnection) createConnectionVariant(userName,  password, QUEUE_CONNECTION_VARIANT_TYPE);

		addVirtualConnectionToPool((FedexJmsVirtualConnection) newConnection);
		incrementCreatedConnectionsCount();
		addCreatedConnection(newConnection);
   	
		MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient,newConnection, userName );
	
		return newConnection;
	}



}
