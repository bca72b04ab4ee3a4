/*
 * Wraps a provider JMS Connection and forwards most calls to it, adding optional connection and
 * session pooling, a JMX info bean and a derived server name. When the client's pooling flag is
 * on, createSession first takes a session from availableSessionHashMap, keyed by ack mode plus
 * class name, and only then asks the delegate. close hands the connection back to its factory
 * instead of closing the delegate. In pooling mode this object becomes the delegate's
 * ExceptionListener, so a provider failure marks it invalid before the client's own listener sees
 * the exception. The constructor registers an MBean named by hashCode(), and a non-pooled close
 * unregisters the same name.
 */
package com.peldavan.mi.decorator.jms;

import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The pool maps and vectors are raw types, so unchecked casts and calls are silenced for the whole
 * class.
 */
@SuppressWarnings("unchecked")
public class FedexJmsConnection extends FedexJmsCommon implements Connection, ExceptionListener
{
	public static Logger logger = LogManager.getLogger(FedexJmsConnection.class);

	/**
	 * The provider connection; sessions, client ID, metadata, start, stop and close all go to it.
	 */
	Connection delegate;

    protected String serverName;

    // Did the decorator set the ClientID on this Connection?
    boolean decoratorSetClientID = false;
    /**
     * Owning factory; close passes this connection back to it when pooling is enabled.
     */
    FedexJmsConnectionFactory factory;
    
    // The following variables are used when Connection Pooling is enabled.
    public static final int POOLED_STATUS_AVAILABLE = 0;
    public static final int POOLED_STATUS_IN_USE = 1;
    public static final int POOLED_STATUS_INVALID = 2;
    /**
     * Starts IN_USE because a new connection is handed straight to a caller. The factory sets
     * AVAILABLE on close, and onException sets INVALID, which makes the factory drop it from the
     * pool on the next close.
     */
    public int pooledStatus = POOLED_STATUS_IN_USE;
    
    /**
     * Each key is the ack mode followed by the class name, e.g. ack mode 1 with FedexJmsSession
     * gives "1com.peldavan.mi.decorator.jms.FedexJmsSession". Values are Vectors of sessions. All
     * access synchronizes on this map.
     */
    public HashMap availableSessionHashMap  = new HashMap(); // Sessions available for reuse, keyed by ack mode and class name.
    
    /**
     * Guarded by the synchronized methods below, which lock this connection rather than the
     * session map.
     */
    private int pooledSessionUseCount  = 0;                  // Number of times a Session was taken from a Pool
    
    /**
     * userName and password form part of the factory's pool key, so they must equal the values
     * used when the connection was looked up; createConnection() with empty factory credentials
     * stores null here.
     */
    String userName;
    String password;

    /**
     * Kept here rather than only on the delegate, because in pooling mode the delegate's listener
     * is this connection and onException forwards to this field.
     */
    ExceptionListener clientSpecifiedExceptionListener = null;
    
    private boolean standardExceptionListenerSetFlag = false;
    
    /**
     * Constructor
     * @param delegate
     * @param factory
     * @param jmsClient
     * @param decoratorSetClientID
     * @param userName
     * @param password
     */
    public FedexJmsConnection (
            Connection delegate, 
            FedexJmsConnectionFactory factory, 
            fxJMSClient jmsClient, 
            boolean decoratorSetClientID,
            String userName,
            String password) 
    {
        // The shared base class receives the delegate; the third argument is passed as null.
        super(delegate, jmsClient, null);
        
        this.userName = userName;
        this.password = password;

        try 
        {
            // A metadata failure is only logged so that construction still completes.
            jmsClient.setTibcoVersion( delegate.getMetaData().getProviderVersion() );
        }
        catch (JMSException e)
        {
            // We should almost never get here.
            logger.warn(e.toString());
        }
        
        this.delegate = delegate;
        this.factory  = factory;
        this.decoratorSetClientID = decoratorSetClientID;

        try
        {
        	// Determine if we are running with Java 1.5 or higher.  If we are then get jmx instrumentation.
            String javaVersion = System.getProperty("java.class.version");
            // java.class.version is the class-file major version, e.g. "52.0" parses to 52.0, and
            // 49 is the Java 5 format that first has the platform MBeanServer.
            float version = Float.parseFloat(javaVersion);
            if (version >= 49)	// Instrumentation for Connection is available as of 1.5
            {
                FedexJmsConnectionInfo fedexJmsConnectionInfo = new FedexJmsConnectionInfo(this);

                // Register the connection info MBean with the platform MBeanServer, via reflection.
                Class  managementFactoryClass = Class.forName("java.lang.management.ManagementFactory");
                Object mBeanServer            = managementFactoryClass.getDeclaredMethod("getPlatformMBeanServer",(Class[])null).invoke(null,(Object[])null);
                Class  objectNameClass        = Class.forName("javax.management.ObjectName");
                
                // close() rebuilds this exact name from hashCode() to unregister the bean, so both
                // calls must produce the same string.
                Object[]  stringObjectArray   = new Object[]{"com.peldavan.mi.decorator.Monitor:type=ConnectionInfo,hash=" + this.hashCode()};
                Class[]   stringClassArray    = {Class.forName("java.lang.String")};
                
                Object objectNameObject = objectNameClass.getConstructor(stringClassArray).newInstance(stringObjectArray);
                Class[] parameterTypesClassArray = {Class.forName("java.lang.Object"), Class.forName("javax.management.ObjectName")};
                Object[] objectNameArray         = {fedexJmsConnectionInfo, objectNameObject};
                
                Class.forName("javax.management.MBeanServer").getMethod("registerMBean", parameterTypesClassArray).invoke(mBeanServer,objectNameArray);
            }
        }
        catch (Exception e)
        {
            // Any failure here, such as a name already registered, is only logged; the connection
            // works without the bean.
            logger.warn(e.toString());
        }
    }
    
    //---------------------------------------------------------------------------------------- 
    public String getServerName ()
    {
        // The value is computed once and cached. The server URL is stored first as a fallback and
        // is replaced only if a name can be parsed from a temporary topic.
        if (serverName==null)
        {
            this.serverName = this.jmsClient.getFxJMSClientServerURL();
            
            Session session=null;
            TemporaryTopic topic = null;
            
            try
            {
                // A raw delegate session is used, so this probe never goes through the session
                // pool or the decorator.
                session = delegate.createSession(false, Session.AUTO_ACKNOWLEDGE);
                topic = session.createTemporaryTopic();
                logger.debug("Created TemporaryTopic: " + topic + " in order to parse JMS server name.");
                
                // Now try to parse the ServerName from the TemporaryTopic Name.
                StringTokenizer st = new StringTokenizer(topic.getTopicName(),".");
                
                // Toss the first element which should be "$TMP$".
                if (st.hasMoreTokens()) st.nextToken();
                
                // The next element should be the server name.
                if (st.hasMoreTokens()) 
                {
                    // For example, a temporary topic named "$TMP$.EMS1.5" gives the tokens "$TMP$"
                    // and "EMS1", so serverName becomes "EMS1".
                    serverName = st.nextToken();
                    logger.debug("Parsed ServerName: [" + serverName +"]");
                }
            }
            catch (Throwable t)
            {
                // Any failure leaves serverName at the URL fallback set above.
                logger.debug( t.toString() );
            }
            finally
            {
                // The topic is deleted before closing the session that created it, while the
                // session is still open.
                if (topic  !=null) {try{topic.delete();}  catch (JMSException e) {logger.debug(e.toString());}}
                if (session!=null) {try{session.close();} catch (JMSException e) {logger.debug(e.toString());}} 
            }
        }
        return serverName;
    }
    
    //----------------------------------------------------------------
    /**
     * The JMS Specification Says the ack mode is zero when transacted
     * is set to true.
     */
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        // The listener must be in place before sessions are used, so that a provider failure can
        // mark this connection INVALID for the pool.
        if (this.jmsClient.getEnableConnectionAndSessionPoolingFlag())
            setPoolingConnectionExceptionListener();
        
        // Transacted sessions are keyed as SESSION_TRANSACTED (0) whatever mode was passed, e.g.
        // transacted=true with mode 1 gives the key
        // "0com.peldavan.mi.decorator.jms.FedexJmsSession".
        int ackMode = transacted ? Session.SESSION_TRANSACTED : acknowledgeMode;
        
        FedexJmsSession session = getPooledSession(ackMode,FedexJmsSession.class);

        if (session!=null) 
        {
            return session;
        }
        else
        {
            serverName = getServerName();
            
            // The delegate session gets the ack mode configured on the client, while ackMode goes
            // to the wrapper and is read back as its acknowledgeMode when the session is returned
            // to the pool.
            return new FedexJmsSession(delegate.createSession(transacted, this.jmsClient.getFxJMSClientAckModeAsInt() ),this.jmsClient, this.serverName, this, ackMode);
        }
    }
    
	//----------------------------------------------------------------
	protected void setPoolingConnectionExceptionListener () throws JMSException
	{
		// Once the flag is set the provider's listener is left as it is.
		if (this.standardExceptionListenerSetFlag) return;

		// Provider exceptions now reach onException on this connection instead of going straight
		// to the client's listener.
		delegate.setExceptionListener(this);	
	}	 
    
    //----------------------------------------------------------------
    // Takes a session of the given ack mode and class from the pool, when pooling is enabled.
    protected FedexJmsSession getPooledSession (int sessionType, Class sessionClass)
    {
        if (this.jmsClient.getEnableConnectionAndSessionPoolingFlag())
        {
            // Must be built exactly as in addSessionToPool, or pooled sessions are never found.
            String key = Integer.toString(sessionType) + sessionClass.getName();
            
            synchronized (this.availableSessionHashMap)
            {
                logger.debug("Searching for session with key " + key + " in session pool.");

                Vector availableSessionVector = (Vector)this.availableSessionHashMap.get( key );
                // A missing or empty vector returns null, and createSession then builds a new
                // session.
                if (availableSessionVector == null || availableSessionVector.size()==0) return null;
                // Takes the oldest entry; addSessionToPool appends at the end, so reuse is first
                // in, first out.
                FedexJmsSession pooledSession = (FedexJmsSession)availableSessionVector.get(0);
                availableSessionVector.remove(pooledSession);
                // The counter lock on this connection is taken while the map lock is held.
                incrementPooledSessionUseCount();
                logger.debug("Returning session of type " + key + " from session pool.");
                return pooledSession;
            }
        }
        else return null;
    }
    
    //----------------------------------------------------------------
    /**
     * Puts a session back in the session pool.
     * 
     * @param session
     */
    protected void addSessionToPool (FedexJmsSession session)
    {
        synchronized (this.availableSessionHashMap)
        {
            // Using the mode stored at creation makes the key match the one getPooledSession
            // builds for the same createSession arguments.
            int sessionType = session.acknowledgeMode;

            // Nothing checks for duplicates, so adding the same session twice lets two callers
            // receive it.
            String key = Integer.toString(sessionType) + session.getClass().getName();
            
            logger.debug("Adding session of type " + key + " to session pool.");
            
            Vector pooledSessionVector = (Vector)this.availableSessionHashMap.get( key );
            if (pooledSessionVector == null)
            {
                pooledSessionVector = new Vector();
                pooledSessionVector.add(session);
                availableSessionHashMap.put(key, pooledSessionVector);
            }
            else
                pooledSessionVector.add(session);
        }
    }
    
    /**
     * Count of sessions taken from the pool, not of sessions created.
     */
    public synchronized int getPooledSessionUseCount()
    {
        return this.pooledSessionUseCount;
    }

    public synchronized void incrementPooledSessionUseCount()
    {
        ++this.pooledSessionUseCount;
    }
    
    //----------------------------------------------------------------
    @Override
    public String getClientID() throws JMSException
    {
        return delegate.getClientID();
    }

    @Override
	public void setClientID(String clientID) throws JMSException
    {
        try 
        {
            delegate.setClientID(clientID);
        } 
        catch (javax.jms.IllegalStateException e)
        {
            // Only when the decorator itself set the ID is the provider's IllegalStateException
            // replaced by a JMSException that names the existing ID. Any other caller gets the
            // original exception.
            if (decoratorSetClientID)
            {
                logger.error(e.toString());
                String clientid = null;
                
                // If the current ID cannot be read, the error text takes its place in the message.
                try   {clientid = delegate.getClientID();}
                catch (JMSException e2) {clientid = e2.toString();}
     
                throw new JMSException(
                    e.toString()  
                    + " FedexJms has already set clientID based on the" 
                    + " value: " 
                    + clientid 
                    + " found in LDAP attribute: " 
                    + "fxJMSClientID");
            }
            else 
                throw e;
        }
    }

    @Override
    public ConnectionMetaData getMetaData() throws JMSException
    {
        return delegate.getMetaData();
    }

    @Override
    public ExceptionListener getExceptionListener() throws JMSException 
    {
        // Returns the caller's listener, even when the delegate holds this connection as its
        // listener.
        return this.clientSpecifiedExceptionListener;
    }

    @Override
    public void setExceptionListener(ExceptionListener listener) throws JMSException 
    {
        this.clientSpecifiedExceptionListener = listener;
        // In pooling mode the listener is only stored, and onException relays to it once
        // createSession has installed this connection on the delegate.
        if (this.jmsClient.getEnableConnectionAndSessionPoolingFlag()) 
        	return;
        else
            delegate.setExceptionListener(listener);
    }

    @Override
    public void start() throws JMSException 
    {
        delegate.start();
    }

    @Override
    public void stop() throws JMSException 
    {
        // Null check so stop can run on a connection whose delegate is absent.
        if (delegate!=null)
            delegate.stop();
    }

    @Override
    public void close() throws JMSException
    {
        // Put the connection back in the pool.
        if (this.jmsClient.getEnableConnectionAndSessionPoolingFlag())
            factory.updateConnectionInPool(this);
        else
        {
            try 
            {
                // Determine if we are running with Java 1.5 or higher.  If we are then unregister the jmx mbean instrumentation.
                String javaVersion = System.getProperty("java.class.version");
                float version = Float.parseFloat(javaVersion);
                
                if (version >= 49)	// unregister the mbean is available in and after 1.5
                {
                    // Unregister the connection info MBean from the platform MBeanServer, via reflection.
                    Class  managementFactoryClass = Class.forName("java.lang.management.ManagementFactory");
                    Object mBeanServer            = managementFactoryClass.getDeclaredMethod("getPlatformMBeanServer",(Class[])null).invoke(null,(Object[])null);
                    Class  objectNameClass        = Class.forName("javax.management.ObjectName");
                    
                    Object[]  stringObjectArray   = new Object[]{"com.peldavan.mi.decorator.Monitor:type=ConnectionInfo,hash=" + this.hashCode()};
                    Class[]   stringClassArray    = {Class.forName("java.lang.String")};
                    
                    Object    objectNameObject    = objectNameClass.getConstructor(stringClassArray).newInstance(stringObjectArray);
                    // unregisterMBean takes only the ObjectName, unlike registerMBean, which also
                    // takes the bean.
                    Class[]   parameterTypesClassArray = {Class.forName("javax.management.ObjectName")};
                    Object[]  objectNameArray     = {objectNameObject};
                    
                    Class.forName("javax.management.MBeanServer").getMethod("unregisterMBean", parameterTypesClassArray).invoke(mBeanServer,objectNameArray);
                }
            }
            catch (Exception e)
            {
                logger.warn(e.toString());
            }

            // Runs even if unregistration failed, because that exception was caught and logged.
            delegate.close();
        }
    }

    //----------------------------------------------------------------
    @Override
    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        // The caller's pool is wrapped, and the destination is passed to the provider in its
        // delegate form.
        ServerSessionPool fedexJmsSessionPool = new FedexJmsServerSessionPool(sessionPool);

        return new FedexJmsConnectionConsumer(
            delegate.createConnectionConsumer(getDelegateDestination(destination), messageSelector, fedexJmsSessionPool, maxMessages), 
            this.jmsClient);
    }

    @Override
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriberName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        ServerSessionPool fedexJmsSessionPool = new FedexJmsServerSessionPool(sessionPool);

        return new FedexJmsConnectionConsumer(
            delegate.createDurableConnectionConsumer(getDelegateTopic(topic), subscriberName, messageSelector, fedexJmsSessionPool, maxMessages),
            this.jmsClient);
    }
    
    /**
     * Marks this connection invalid for pooling and passes the exception on
     * to the client's ExceptionListener, if one was registered.
     */
    public void onException(JMSException  jmse)
    {
        // Set even with no client listener, so a later close removes this connection from the
        // factory's pool.
        this.pooledStatus = FedexJmsConnection.POOLED_STATUS_INVALID;
        
        if (this.clientSpecifiedExceptionListener != null) 
            this.clientSpecifiedExceptionListener.onException( jmse );
    }
    
    /**
     * This text is what the MBean's showConnectionInfo returns.
     */
    public String toString ()
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append(this.getDecoratorDesc());

        try
        {
            sb.append(FedexJmsCommon.getNewLine()); 
            sb.append(this.getMetaData().getJMSProviderName()); 
            sb.append(" [");
            sb.append(this.getMetaData().getProviderVersion()); 
            sb.append("] JMS Specification:[" + this.getMetaData().getJMSVersion() + ']');
        }
        catch (JMSException e)
        {
            sb.append("Unable to get Connection MetaData: " + e.getMessage());
        }

        // The first call may create and delete a temporary topic; after that the cached name is
        // used.
        if (this.getServerName() != null)
        {
            sb.append(FedexJmsCommon.getNewLine()); 
            sb.append(" JMS Server Name: [" + this.getServerName() + ']');
        }

        return sb.toString();
    }

// ---------------------------------------------------------
// JMS 2.0, NOT IMPLEMENTED by Decorator

    public Session createSession()
    throws JMSException
    {
        // A runtime exception is thrown, so callers catching only JMSException will not intercept
        // it.
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }

    public Session createSession(int arg0) throws JMSException 
    {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }

	public ConnectionConsumer createSharedConnectionConsumer(Topic arg0,
			String arg1, String arg2, ServerSessionPool arg3, int arg4)
			throws JMSException 
	{
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

	public ConnectionConsumer createSharedDurableConnectionConsumer(
			Topic arg0, String arg1, String arg2, ServerSessionPool arg3,
			int arg4) throws JMSException 
	{
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}
}
