/*
 * Creates the provider ConnectionFactory by reflection, choosing ActiveMQ or Tibco from the
 * client's flag, and hands out FedexJmsConnection wrappers around the connections it makes. When
 * pooling is enabled, every new connection is stored in pooledConnectionHashMap under its class
 * name plus user and password. createConnection reuses any stored connection marked AVAILABLE
 * before asking the provider. FedexJmsConnection.close calls updateConnectionInPool, which marks
 * the connection AVAILABLE again or removes it once it is INVALID. A non-empty client ID from the
 * client settings is set on each new provider connection.
 */
package com.peldavan.mi.decorator.jms;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Raw HashMap and Vector are used for the pool, so unchecked warnings are silenced.
 */
@SuppressWarnings("unchecked")
public class FedexJmsConnectionFactory extends FedexJmsCommon implements ConnectionFactory
{
    public static Logger logger = LogManager.getLogger(FedexJmsConnectionFactory.class);
    
    /**
     * Filled by setupClientValues before the provider factory is built; the setters can change
     * them afterwards, and createConnection() reads them.
     */
    protected String user;
    protected String password;
    protected String clientId;

    /**
     * Stays null if the reflected object is not a ConnectionFactory.
     */
    protected ConnectionFactory delegate;
    
    // The following variables are used when Connection Pooling is enabled.
    public HashMap   pooledConnectionHashMap  = new HashMap(); // This hashtable is used store connections currently available and in use.
    
    /**
     * Guarded by the synchronized methods below, which lock the factory rather than the map.
     */
    private int pooledConnectionUseCount  = 0;  // Number of times a Connection was taken from a Pool

    //----------------------------------------------------------------
    protected FedexJmsConnectionFactory(fxJMSClient jmsClient, HashMap ssl, String factoryType)
    throws NamingException
    {
        super(jmsClient, jmsClient.getFxJMSClientServerURL(), jmsClient.getLookupName());
        
        // Must run before the ActiveMQ branch, whose constructor takes user and password.
        setupClientValues(jmsClient);
        try
        {
            if (jmsClient.getUseActiveMQFlag())
            {
            	String className;
            	// Any type beginning with "XA", such as "XAConnectionFactory", selects the XA
            	// variant.
            	if (factoryType.startsWith("XA"))
            		className = "org.apache.activemq.ActiveMQXAConnectionFactory";
            	else 
            		className = "org.apache.activemq.ActiveMQConnectionFactory";

                Class  connectionFactoryClass = Class.forName(className);
                Class[]  argsClassArray = {String.class, String.class, String.class};
                Object[] argsObjectArray = {user,password,jmsClient.getFxJMSClientServerURL()};
                
                Object delegate = connectionFactoryClass.getConstructor(argsClassArray).newInstance(argsObjectArray);
                this.setObjectDelegate(delegate);
                
                Class[]  parameterTypesClassArray = {boolean.class};
                
                // The Boolean from getFxJMSClientCompress is unboxed, so a null value fails here
                // and is reported as a NamingException below.
                delegate.getClass().getMethod("setUseCompression", parameterTypesClassArray).invoke(delegate,jmsClient.getFxJMSClientCompress().booleanValue());
            }
            else
            {
                // The class name is built from factoryType, e.g. "ConnectionFactory" gives
                // "com.tibco.tibjms.TibjmsConnectionFactory", constructed with the URL, a null
                // second argument and the SSL map.
                Class            connectionFactoryClass = Class.forName("com.tibco.tibjms.Tibjms" + factoryType);
                Class[]          argsClassArray = {String.class, String.class, Map.class};
                Object[]         argsObjectArray = {jmsClient.getFxJMSClientServerURL(), null, ssl};
                
                Object delegate = connectionFactoryClass.getConstructor(argsClassArray).newInstance(argsObjectArray);
                this.setObjectDelegate(delegate);
            }
        }
        catch (Exception e)
        {
            // Every reflection failure, including one thrown inside the provider constructor,
            // comes out as a NamingException with the cause appended.
            throw new NamingException(
                "Could not load ConnectionFactory.  " + 
                "Verify that " + (jmsClient.getUseActiveMQFlag() ? "ActiveMQ" : "Tibco") + " jars are in the classpath. " + 
                e.toString() + ":" + e.getCause());
        }

        if (this.objectDelegate instanceof ConnectionFactory) this.delegate = (ConnectionFactory)this.objectDelegate;
    }
    
    //----------------------------------------------------------------
    public FedexJmsConnectionFactory(fxJMSClient jmsClient, HashMap ssl)
    throws NamingException
    {
        // Defaults to the non-XA Tibco factory type, or the plain ActiveMQ class.
        this(jmsClient, ssl, "ConnectionFactory");
    }
    
    //----------------------------------------------------------------
    public void setUser(String user)
    {
        this.user = user;
    }
    
    //----------------------------------------------------------------
    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }
    
    //----------------------------------------------------------------
    public void setPassword(String password)
    {
        this.password = password;
    }
    
    //----------------------------------------------------------------
    protected void setupClientValues(fxJMSClient jmsClient)
    {
        this.clientId = jmsClient.getFxJMSClientID();
        this.user     = jmsClient.getFxClientUser();
        this.password = jmsClient.getFxClientPassword();
    }

    //----------------------------------------------------------------
    /**
     * Returns the underlying provider ConnectionFactory.
     * 
     * @return
     */
    public ConnectionFactory getTibcoConnectionFactory() 
    {
        return this.delegate; 
    }
    
    //----------------------------------------------------------------
    /**
     * Returns an available pooled connection for the given user and password,
     * or creates a new one. When a clientId is configured on this factory it is
     * set on the new connection.
     */
    public Connection createConnection(String userName,String password)
    throws JMSException
    {
        // Looked up under the given credentials, so different users never share a pooled
        // connection.
        FedexJmsConnection connection = getPooledConnection(FedexJmsConnection.class,userName,password);

        if (connection!=null)
        {
            return connection;
        }
        else
        {
            Connection peer = null;
            boolean    decoratorSetClientID = false;
            
            peer = delegate.createConnection(userName,password);
            
            // Client info is sent before the client ID is applied.
            MetricsPublisherBasicClientInfo.SendClientInfo(this.jmsClient, peer, userName);
            
            try
            {
                // A null or empty clientId leaves the provider's ID untouched and
                // decoratorSetClientID false.
                if (clientId!=null && clientId.length()>0)
                { 
                    peer.setClientID(clientId);
                    decoratorSetClientID=true;
                    
                    // This overload also records the applied ID on the client object.
                    jmsClient.setFxJMSClientID(this.clientId);
                }
            }
            catch (JMSException ex) 
            {
                // The new provider connection is closed on failure so that it does not stay open,
                // and the exception is then rethrown.
                peer.close();
                throw ex;
            }
          
            FedexJmsConnection newConnection = new FedexJmsConnection(peer, this, jmsClient, decoratorSetClientID,userName,password);
            
            // Stored as IN_USE, so no other caller is given it until it is closed.
            addConnectionToPool( newConnection );
            
            return newConnection;
        }
    }
    
    //----------------------------------------------------------------
    public Connection createConnection()
    throws JMSException
    {
        Connection peer = null;
        
        String  userNameFromLDAP = null;
        String  passwordFromLDAP = null;
        boolean decoratorSetClientID = false;
        
        // If either credential is missing, the provider's default createConnection is used and the
        // connection stores null credentials, so its pool key is just the class name.
        if (user==null || user.length()<=0 || password==null || password.length()<=0) 
        {
            FedexJmsConnection connection = getPooledConnection(FedexJmsConnection.class,null,null);

            if (connection!=null) 
            {
                return connection;
            }
            else
            {
                peer = delegate.createConnection();
                
                MetricsPublisherBasicClientInfo.SendClientInfo(this.jmsClient, peer, "N/A");
            
            }
        }
        else
        {
            FedexJmsConnection connection = getPooledConnection(FedexJmsConnection.class,user,password);
            
            if (connection!=null) 
            {
                return connection;
            }
            else
            {
                peer = delegate.createConnection(user,password);
                
                MetricsPublisherBasicClientInfo.SendClientInfo(this.jmsClient, peer, user);

                // Stored on the connection so that its pool key matches the lookup made with user
                // and password.
                userNameFromLDAP = user;
                passwordFromLDAP = password;
            }
        }
        
        try
        {
            if (clientId!=null && clientId.length()>0)
            { 
                peer.setClientID(clientId);
                decoratorSetClientID=true;
            }
        }
        catch (JMSException ex) 
        {
            peer.close();
            logger.error(ex.toString());
            // Unlike the two-argument overload, this path logs the failure before rethrowing.
            throw ex;
        }
      
        FedexJmsConnection newConnection = new FedexJmsConnection(peer, this, jmsClient, decoratorSetClientID,userNameFromLDAP,passwordFromLDAP);
        
        addConnectionToPool( newConnection );
        
        return newConnection;
    }


//	----------------------------------------------------------------
    // Takes an available connection for the given class and credentials from the pool,
    // when pooling is enabled, and marks it in use.
    protected FedexJmsConnection getPooledConnection (Class connectionClass, String userName, String password)
    {
        if (this.jmsClient.getEnableConnectionAndSessionPoolingFlag())
        {
            // With user "app" and password "pw" the key is
            // "com.peldavan.mi.decorator.jms.FedexJmsConnection" + "apppw"; a non-null user with a
            // null password appends "appnull".
            String key = connectionClass.getName();
            if (userName!=null)
                key += userName + password;
        
            synchronized (this.pooledConnectionHashMap)
            {
                Vector pooledConnectionVector = (Vector)this.pooledConnectionHashMap.get( key );
                if (pooledConnectionVector == null || pooledConnectionVector.size()==0) return null;
                // Linear scan for the first AVAILABLE entry; IN_USE and INVALID entries are
                // skipped.
                for (Iterator iter = pooledConnectionVector.iterator(); iter.hasNext();)
                {
                    FedexJmsConnection pooledConnection = (FedexJmsConnection)iter.next();
                    if (pooledConnection.pooledStatus == FedexJmsConnection.POOLED_STATUS_AVAILABLE) 
                    {
                        pooledConnection.pooledStatus = FedexJmsConnection.POOLED_STATUS_IN_USE;
                        this.incrementPooledConnectionUseCount();
                        return pooledConnection;
                    }
                }
                return null;
            }
        }
        else
            return null;
    }
    
    //----------------------------------------------------------------
    protected void addConnectionToPool (FedexJmsConnection connection)
    {
        // With pooling off nothing is stored, and FedexJmsConnection.close closes the delegate
        // directly.
        if (this.jmsClient.getEnableConnectionAndSessionPoolingFlag())
        {
            synchronized (this.pooledConnectionHashMap)
            {
                String key = connection.getClass().getName();
                if (connection.userName!=null)
                    key += connection.userName + connection.password;
                
                Vector pooledConnectionVector = (Vector)this.pooledConnectionHashMap.get( key );
                if (pooledConnectionVector == null)
                {
                    pooledConnectionVector = new Vector();
                    pooledConnectionVector.add(connection);
                    pooledConnectionHashMap.put(key, pooledConnectionVector);
                }
                else
                    pooledConnectionVector.add(connection);
            }
        }
    }

    //----------------------------------------------------------------
	public void updateConnectionInPool (FedexJmsConnection connection) 
	{
		synchronized (this.pooledConnectionHashMap)
		{
            if (connection.pooledStatus==FedexJmsConnection.POOLED_STATUS_INVALID)
			{
                String key = connection.getClass().getName();
                // Same key rule as getPooledConnection and addConnectionToPool, so the right
                // vector is found.
                if (connection.userName!=null)
                    key += connection.userName + connection.password;
                
                Vector pooledConnectionVector = (Vector)this.pooledConnectionHashMap.get( key );
				// An INVALID connection is removed so that it is never handed out again.
				if (pooledConnectionVector != null) pooledConnectionVector.remove (connection);
			}
			else
				connection.pooledStatus = FedexJmsConnection.POOLED_STATUS_AVAILABLE;
		}
	}		 
    
	//----------------------------------------------------------------
	public synchronized int getPooledConnectionUseCount ()
	{
		return this.pooledConnectionUseCount;
	}

	//----------------------------------------------------------------
	public synchronized void incrementPooledConnectionUseCount ()
	{
		++this.pooledConnectionUseCount;
	}

//	----------------------------------------------------------------------------------------------------------------------------
    public String toString ()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append(this.getDecoratorDesc());
        sb.append(" FedexJmsVersion [" + getFedexjmsVersion() + ']');
        sb.append(" Decorator provided ClientID [" + this.clientId + ']');
        sb.append(" Factory LDAP Attributes [" + this.jmsClient.attributes + ']');
        // Metrics attributes are appended only when the client has metrics settings.
        if (this.jmsClient.getMetricsServerInfo() != null)
            sb.append(" Metrics LDAP Attributes [" + this.jmsClient.getMetricsServerInfo().attributes + ']');
        if (this.jmsClient.getMetricsDestination() != null)
            sb.append(" Metrics Destination LDAP Attributes [" + this.jmsClient.getMetricsDestination().attributes + ']');
        
        return sb.toString();
    }
// ---------------------------------------------------------
// JMS 2.0, NOT IMPLEMENTED by Decorator

	public JMSContext createContext() 
	{
		// A runtime exception is thrown for every JMSContext factory method.
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

	public JMSContext createContext(int arg0) 
	{
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

	public JMSContext createContext(String arg0, String arg1) 
	{
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

	public JMSContext createContext(String arg0, String arg1, int arg2) 
	{
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}
}
