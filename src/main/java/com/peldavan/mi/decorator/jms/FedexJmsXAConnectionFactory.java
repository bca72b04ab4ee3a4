package com.peldavan.mi.decorator.jms;

import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAJMSContext;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
* XA connection factory applied via the FedexJMSDecorator.
**/
                           
public class FedexJmsXAConnectionFactory extends FedexJmsConnectionFactory implements XAConnectionFactory {
    
	public static Logger logger = LogManager.getLogger(FedexJmsXAConnectionFactory.class);
	/**
	 * Field initializers run after the super constructor returns, so objectDelegate must already
	 * be set by then, or this field stays null.
	 */
	private XAConnectionFactory xaConnectionFactoryDelegate = (XAConnectionFactory) objectDelegate;
	private Object connection;
	
    /** BEGIN CONSTRUCTORS */
    
    /** Simple Constructor. */
    public FedexJmsXAConnectionFactory(fxJMSClient jmsClient, HashMap ssl)
   	throws NamingException {
   	super(jmsClient, ssl, "XAConnectionFactory");
    }

    /** BEGIN INTERFACE *****************************************************/
    
    /**
    * Standard JMS Client Interface. Uses the configured user/password when both
    * are set, otherwise the provider's default identity. Returns a pooled
    * connection if one is available.
    */
    public XAConnection createXAConnection() throws JMSException {
   	XAConnection peer = null;
   	String userNameFromLDAP = null;
   	String passwordFromLDAP = null;
   	boolean decoratorSetClientID = false;
   	// The configured credentials are used only when both are non-empty. Only in that case are they
   	// passed on to the connection; otherwise the connection gets null for both.
   	if (user != null && user.length() > 0 && password != null && password.length() > 0) {
	    	FedexJmsConnection connection = getPooledConnection(FedexJmsXAConnection.class, user,  password);
	    	if (connection != null) return (FedexJmsXAConnection) connection;
	    	peer = xaConnectionFactoryDelegate.createXAConnection(user, password);
	        MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, user);
	        userNameFromLDAP = user;
	        passwordFromLDAP = password;

   	} else {
	    	FedexJmsConnection connection = getPooledConnection(FedexJmsXAConnection.class, null,  null);
	    	if (connection != null) return (FedexJmsXAConnection) connection;
	    	peer = xaConnectionFactoryDelegate.createXAConnection();
	        MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, "N/A");
   	}
   	// A client ID is applied only when one is configured. If setClientID throws, the new peer is
   	// closed and the exception is rethrown, so no unpooled peer is left open.
   	try {
   		  if( this.clientId != null && this.clientId.length() > 0) {
   			  peer.setClientID(this.clientId);
   			  // Recorded so the connection knows the decorator, not the caller, set the client ID.
   			  decoratorSetClientID = true;
   		  }
   	}
  	catch (JMSException ex) {
  		peer.close();
  		logger.error(ex);
  		throw ex;
  	}

   	// Bundle and return new compound connection.
   	XAConnection newConnection = new FedexJmsXAConnection(peer, this, jmsClient, decoratorSetClientID, userNameFromLDAP, passwordFromLDAP);
    // Pooled so later calls with the same credentials can reuse it.
    addConnectionToPool((FedexJmsConnection) newConnection);
   	return newConnection;
    }
    
    /**
     * Overloaded API using the user name and password passed as method
     * arguments. Returns a pooled connection if one is available.
     */
    public XAConnection createXAConnection(String userName, String password) throws JMSException {
   	// The pool is searched with exactly the given credentials, which may be null.
   	FedexJmsConnection connection = getPooledConnection(FedexJmsXAConnection.class, userName,  password);
   	if (connection != null) return (FedexJmsXAConnection) connection;
   	XAConnection peer = null;
   	boolean decoratorSetClientID = false;
   	peer = xaConnectionFactoryDelegate.createXAConnection(userName, password);
        MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, peer, userName);
   	// Same client ID rule as the no-argument form: on failure the peer is closed and the exception
   	// is rethrown.
   	try {
   		  if( this.clientId != null && this.clientId.length() > 0) {
   			  peer.setClientID(this.clientId);
   			  decoratorSetClientID = true;
   		  }
   	}
  	catch (JMSException ex) {
  		peer.close();
  		logger.error(ex);
  		throw ex;
  	}
   	XAConnection newConnection = new FedexJmsXAConnection(peer, this, jmsClient, decoratorSetClientID, userName, password);
        addConnectionToPool((FedexJmsConnection) newConnection);
    	return newConnection;
    }
    
    /**
     * JMS 2.0 Support
     * The FedexJMS Decorator does not yet support this API.
	 *@throws JMSRuntimeException if the method cannot execute
     */
	public XAJMSContext createXAContext() {
		// Always throws; no XA context is ever created.
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

    /**
     * JMS 2.0 Support
     * The FedexJMS Decorator does not yet support this API.
	 *@throws JMSRuntimeException if the method cannot execute
     */
	public XAJMSContext createXAContext(String arg0, String arg1) {
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

}
