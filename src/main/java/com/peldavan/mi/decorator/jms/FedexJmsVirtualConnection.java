package com.peldavan.mi.decorator.jms;

import com.peldavan.ess.util.CallbackTimer;
import com.peldavan.ess.util.TimeoutCallbackInterface;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FedexJmsVirtualConnection extends FedexJmsVirtualCommon implements Connection 
{
    public static Logger logger = LogManager.getLogger(FedexJmsVirtualConnection.class);
    
    /**
     * This is the private reference to the Vector containing references to the
     * actual Connection objects
     */
    Vector                   delegateVector;
    private boolean          decoratorSetClientID = false;
    ExceptionListener       clientSpecifiedExceptionListener = null;
    private Object          clientSpecifiedExceptionListenerMutex = new Object();
    boolean                 connectionStartedFlag = false;
    boolean                 connectionStoppingFlag = false;
    private boolean         connectionClosedFlag = false;
    
    public VirtualConnectionStatus virtualConnectionStatus;
    protected FedexJmsVirtualConnection thisReference;

    private FedexJmsVirtualConnectionFactory factory;
    String user;
    String password;
    
    /**
     * This is the list of all FedexJmsVirtualSession objects that have been
     * returned by this FedexJmsVirtualConnection.
     */
    public Vector createdVirtualSessionVector = new Vector();
    private CallbackTimer.TimeoutAndCallback timerReference = null;
    
    /**
     * Entry i listens on delegate i, and the array is null until listeners are first bound.
     */
    JMLDExceptionListener[] jmldExceptionListenerArray = null;
    private boolean JMLDExceptionListenerSetFlag = false;
    
    // Connection/Session Pooling members
    public int pooledStatus = FedexJmsConnection.POOLED_STATUS_IN_USE;  // our internal status within our FedexJmsVirtualConnectionFactory
    /**
     * Keys are the ack mode followed by the session class name, matching getPooledVirtualSession
     * and addVirtualSessionToPool.
     */
    public HashMap availableVirtualSessionHashMap = new HashMap(); // Key: Session type string, Object: Vector containing an VirtualSession of the given type
    private int pooledVirtualSessionUseCount = 0; // count of how many times a session has been taken from this connection's pool
    
    // ConnectionConsumer (MDB) members
    public Vector createdVirtualConnectionConsumerVector = new Vector();
    
    // Constructor -------------------------------------------------------------
    public FedexJmsVirtualConnection( Vector delegateVector
                                    , FedexJmsVirtualDistribution jmsClient
                                    , boolean decoratorSetClientID
                                    , VirtualConnectionStatus virtualConnectionStatus
                                    , FedexJmsVirtualConnectionFactory factory
                                    , String user
                                    , String password
    ) 
    {
        super(delegateVector,jmsClient);
        logger.info("Constructor called.");
        
        this.virtualConnectionStatus = virtualConnectionStatus;
        // Every DistributionIterator passes thisReference to its super constructor, so it must be
        // set before any iterator is built. getMetaData below builds one.
        thisReference = this;
        
        this.factory = factory;
        this.user = user;
        this.password = password;
        
        // Randomize the vector for more even distribution.
        String distroMethod = jmsClient.getLoadDistributionMethod();
        if ( distroMethod.equals("RoundRobinThruRandomOrder") )
        {
            // Shuffling reorders the caller's Vector in place, seeded with the current time in
            // milliseconds.
            Collections.shuffle(delegateVector,new Random(new Date().getTime()));
        } 
        // The iterators read this field, so it must be assigned before the getMetaData call below.
        this.delegateVector = delegateVector;
        
        this.decoratorSetClientID = decoratorSetClientID;

        try{
            // A metadata failure is only logged, so construction still succeeds when no delegate
            // answers.
            jmsClient.setTibcoVersion(getMetaData().getProviderVersion());
        }catch(JMSException e){
           logger.warn(e.toString());
        }
        
        // In this case there was at least one connection-creation problem.
        boolean allConnectedFlag = true;
        // A single down delegate at construction is enough to schedule the reconnect timer.
        for ( int i = 0; i < virtualConnectionStatus.size(); i++ )
        {
            if ( virtualConnectionStatus.getConnectionStatus(i) == false )
            {
                allConnectedFlag = false;
                break;
            }
        }
        
        if ( allConnectedFlag == false )
        {
            setReconnectTimer();
        }
        
        // For MBean support calulate the class version for this JVM then use reflection to call the
        // Java 5 registerMBean() call so we can still run on Java 1.4 and later JVMs.
        try 
        {
            String javaVersion = System.getProperty("java.class.version");
            float version = Float.parseFloat(javaVersion);
            if ( version >= (float)49.0 )
            {
                FedexJmsConnectionInfo fedexJmsConnectionInfo = new FedexJmsConnectionInfo(this);
                Class managementFactoryClass = Class.forName("java.lang.management.ManagementFactory");
                Object mBeanServer = managementFactoryClass.getDeclaredMethod("getPlatformMBeanServer", (Class[])null).invoke(null, (Object[])null);
                Class objectNameClass = Class.forName("javax.management.ObjectName");
                // The object name includes this instance's hash code, so each connection registers
                // separately. close() rebuilds exactly this name to unregister it.
                Object[] stringObjectArray = { "com.peldavan.mi.decorator.Monitor:type=VirtualConnectionInfo,hash=" + this.hashCode() };
                Class[] stringClassArray = { Class.forName("java.lang.String") };
                Object objectNameObject = objectNameClass.getConstructor(stringClassArray).newInstance(stringObjectArray);
                Class[] parameterTypesClassArray = { Class.forName("java.lang.Object"), Class.forName("javax.management.ObjectName") };
                Object[] objectNameArray = { fedexJmsConnectionInfo, objectNameObject };
                Class.forName("javax.management.MBeanServer").getMethod("registerMBean", parameterTypesClassArray).invoke(mBeanServer, objectNameArray);
            }
        }
        catch (Exception e)
        {
            // Registration failures of any kind are only logged and do not stop construction.
            logger.warn(e.toString());
        }
    } // end constructor --------------------------------------------------------

    // PUBLIC methods ---------------------------------------------------------
    /**
     * Returns the contents of the serverNameVector member or, if that member has not
     * been set yet, calls getServerName for each ldap entry and fills the serverNameVector.
     * @return A Vector of String objects, representing the server names.
     */
    public Vector getServerNames()
    {
        // Names are filled only while the Vector is empty. After that the same Vector is returned
        // without refresh.
        if ( serverNameVector.size() == 0 )
        {
            for ( int i = 0; i < jmsClient.getJmsServAndDestCollection().size(); i++ )
            {
                String name = getServerName(i);
                serverNameVector.add(name);
                logger.info("Added server name: " + name + " to serverNameVector.");
            }
        }
        
        return serverNameVector;
    }
    
    /**
     * Temporary topics can only be created on connections and sessions, so a temporary
     * topic is created on the actual Connection at the given index and the server name
     * is parsed from its name.  Falls back to the configured server URL.
     */
    String getServerName( int i )
    {
        String singleServerName = jmsClient.getFxJMSClientServerURL(i);
        
        // TODO: FIXME: Check getEnableConnectionAndSessionPoolingFlag() here and replace createTemporaryTopic parsing.
        
        Session session = null;
        TemporaryTopic topic = null;
        try 
        {
            // A throwaway session on delegate i is needed because temporary topics can only be
            // made on a session or connection.
            session = ((Connection) delegateVector.get(i)).createSession(false, Session.AUTO_ACKNOWLEDGE);
            topic = session.createTemporaryTopic();
            logger.debug("Created TemporaryTopic: " + topic + " in order to parse JMS server name.");
            
            // The server name is the second dot-separated token of the topic name.
            StringTokenizer st = new StringTokenizer(topic.getTopicName(), ".");
            // The first token is skipped. For a topic named "a.b.c" the result is "b". With
            // fewer than two tokens the configured URL is kept.
            if (st.hasMoreTokens()) st.nextToken();
            if (st.hasMoreTokens())
            {
                singleServerName = st.nextToken();
                logger.debug("Parsed ServerName: ["+ singleServerName + "]");
            } // end if two tokens 
            
        } catch (Throwable t) 
        {
            // Any failure, including a missing delegate at index i, leaves the configured
            // server URL as the result.
            logger.debug(t.toString());
        } 
        finally
        {
            // The topic is deleted before its session is closed, and each cleanup error is only
            // logged.
            if (topic != null)
            {
                try
                {
                     topic.delete();
                }
                catch (JMSException e)
                {
                    logger.debug(e.toString());
                }
            }
            if ( session != null )
            {
                try
                {
                    session.close();
                }
                catch (JMSException e)
                {
                    logger.debug(e.toString());
                }
            } // end if session not null
        } // end finally
        
        return singleServerName;
    } // end getServerName()
    
    /**
     * @see javax.jms.Connection#createSession(boolean, int) 
     * Returns a pooled VirtualSession of the matching type when one is available.
     */
    @Override
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException 
    {
        logger.info("createSession called.");
        
        // Listeners are bound on first session creation, so failures are tracked even if
        // setExceptionListener is never called.
        setJMLDExceptionListeners(false);
        
        int ackMode;
        
        // Per JMS spec, if transacted is true then ack mode is ignored
        if (transacted == true)
        {
            // Transacted sessions always use SESSION_TRANSACTED (0), so they pool under a key
            // starting with "0".
            ackMode = Session.SESSION_TRANSACTED;
        } 
        else 
        {
            ackMode = acknowledgeMode;
        }
        
        // Has a pooled VirtualSession of the correct type been created?
        FedexJmsVirtualSession session = getPooledVirtualSession(ackMode,FedexJmsVirtualSession.class);
        if ( session != null ) 
        { 
            // A pool session exists, no further work need be done.
            return session;
        } // else no pooled VirtualSession exists, create a VirtualSession of the correct type below ---
        
        // We're going to use the distribution iterator...
        Vector sessionVector;
        // Holding the delegate lock keeps the set of delegates fixed while one session is created
        // on each.
        synchronized( delegateVector )
        { 
            CreateSessionIterator createSessionIterator = new CreateSessionIterator(jmsClient);
            sessionVector = createSessionIterator.iterateFullDistroWithinThreshold(new Boolean(transacted));
        }
        
        // Sessions are batched when transacted or for CLIENT_ACKNOWLEDGE and DUPS_OK_ACKNOWLEDGE.
        boolean batchSessionFlag = false;
        if (transacted == true)
        {
            batchSessionFlag = true;
        }
        // The batch choice also depends on the configured client ack mode, not only on the
        // acknowledgeMode argument.
        if ( jmsClient.getFxJMSClientAckModeAsInt() == Session.CLIENT_ACKNOWLEDGE ||
                jmsClient.getFxJMSClientAckModeAsInt() == Session.DUPS_OK_ACKNOWLEDGE ) 
        {
            batchSessionFlag = true;
        }
        
        FedexJmsVirtualSession virtualSession = new FedexJmsVirtualSession( sessionVector
                                                            , jmsClient
                                                            , serverNameVector
                                                            , this
                                                            , batchSessionFlag
                                                            , transacted
                                                            , ackMode);
        // The new session is tracked in both places, so start, stop, close and reconnect all reach
        // it.
        createdVirtualSessionVector.add( virtualSession );
        virtualConnectionStatus.addNewSession(virtualSession);
        
        return virtualSession;
    } // end createSession
    
    /**
     * Use the DistributionIterator to create a Session on each actual Connection.
     * @see DistributionIterator
     */
    private class CreateSessionIterator extends DistributionIterator 
    {
        CreateSessionIterator(FedexJmsVirtualDistribution jmsClient) 
        {
            super(jmsClient, thisReference, null, true);
        }

        @Override
        public Object onIteration( int i, Object transacted ) throws JMSException 
        {
            // Delegates are created with the configured ack mode, not the caller's argument. A
            // configured AUTO_ACKNOWLEDGE is replaced by the provider-specific single-ack mode.
            int ackMode = FedexJmsVirtualConnection.this.jmsClient.getFxJMSClientAckModeAsInt();
                        
            if ( ackMode == Session.AUTO_ACKNOWLEDGE ) 
            {
                ackMode = FedexJmsVirtualConnection.this.jmsClient.jmsProviderSpecific_SingleAckMode;
                logger.info("Overrideing AUTO ACK.");
            }
            else
            {
                logger.info("NOT Overrideing AUTO ACK.");
            }
                        
            return ((Connection) FedexJmsVirtualConnection.this.delegateVector.get(i)).createSession(((Boolean)transacted).booleanValue(), ackMode);
        }

        @Override
        public void rollback(int i, Object listener, Vector sessionVector) throws JMSException 
        {
            ((Session) sessionVector.get(i)).close();
        }
    } // end private class CreateSessionIterator ---------------------------------
    
    /**
     * @see javax.jms.Connection#getClientID()
     */
    @Override
    public String getClientID() throws JMSException 
    {
        logger.info("getClientID called.");
        
        GetClientIDIterator getClientIDIterator = new GetClientIDIterator(jmsClient);
        String clientID = 
            (String) getClientIDIterator.iterateUntilSuccess(null);

        return clientID;
    }

    /**
     * Iterate until we we get the first success then return the first value.
     * @see DistributionIterator
     */
    private class GetClientIDIterator extends DistributionIterator 
    {
        GetClientIDIterator(FedexJmsVirtualDistribution jmsClient) 
        {
            super(jmsClient, thisReference, null, true);
        }

        @Override
        public Object onIteration(int i, Object junk) throws JMSException 
        {
            // The ID comes from the first delegate that answers, so it is assumed to be the same
            // on all delegates.
            return ((Connection) FedexJmsVirtualConnection.this.delegateVector.get(i)).getClientID();
        }

        @Override
        public void rollback(int i, Object junk, Vector trash)
                throws JMSException 
        {
            
        }
    } // end private class GetClientIDIterator ------------------------------------
    
    /**
     * @see javax.jms.Connection#setClientID(java.lang.String)
     */
    @Override
    public void setClientID(String clientID) throws JMSException 
    {
        logger.info("setClientID called.");
        
        synchronized( delegateVector )
        { 
            SetClientIDIterator setClientIDIterator = new SetClientIDIterator(jmsClient);
            // All-or-nothing: if any delegate refuses the ID, the delegates already set are rolled
            // back, and the exception skips the factory update below.
            setClientIDIterator.iterateActiveDistroAllOrNothing(clientID);
            factory.setClientID(clientID);
        }
    }

    /**
     * Use the DistributionIterator to all or nothing set the client ID on all
     * delegate Connection objects.
     * @see DistributionIterator
     */
    private class SetClientIDIterator extends DistributionIterator 
    {
    	boolean savedPreviousFlag = false;
        String previousClientID = null;
        
        SetClientIDIterator(FedexJmsVirtualDistribution jmsClient) 
        {
            super(jmsClient, thisReference, null, true);
        }

        @Override
        public Object onIteration(int i, Object clientID) throws JMSException {
            try 
            {
            	// Only the ID found on the first visited delegate is saved. Rollback writes that
            	// one value back to each rolled-back delegate.
            	if ( savedPreviousFlag == false )
            	{
            		previousClientID = ((Connection) FedexJmsVirtualConnection.this.delegateVector.get(i)).getClientID();
            		savedPreviousFlag = true;
            	}
                ((Connection) FedexJmsVirtualConnection.this.delegateVector.get(i)).setClientID((String) clientID);
                return null;
            } 
            catch (javax.jms.IllegalStateException e) 
            {
                // When the ID was set from configuration, the error includes the ID already
                // present to explain the refusal. Otherwise the original IllegalStateException is
                // thrown unchanged.
                if ( decoratorSetClientID )
                {
                    logger.error(e.toString());
                    String clientid = null;
                    
                    try {
                        clientid = ((Connection) FedexJmsVirtualConnection.this.delegateVector.get(i)).getClientID();
                    }
                    catch (JMSException e2) {
                        clientid = e2.toString();
                    }
                    
                    throw new JMSException(e.toString()+
                          " FedexJms has already set clientID based on the" +
                                  " value: " + clientid + " found in LDAP attribute: " +     
                                  "fxJMSClientID");
                } 
                else 
                {
                    throw e;
                }
            }
        }

        @Override
        public void rollback(int i, Object listener, Vector trash)
                throws JMSException 
        {
            ((Connection) FedexJmsVirtualConnection.this.delegateVector.get(i)).setClientID(previousClientID); 
        }
    } // end private class SetClientIDIterator ------------------------------------
    
    /**
     * @see javax.jms.Connection#getMetaData()
     */
    @Override
    public ConnectionMetaData getMetaData() throws JMSException 
    {
        logger.info("getMetaData called.");
        
        GetMetaDataIterator getMetaDataIterator = new GetMetaDataIterator(jmsClient);
        ConnectionMetaData metaData = 
            (ConnectionMetaData) getMetaDataIterator.iterateUntilSuccess(null);
        
        return metaData;
    } // end public  getMetaData()
    
    /**
     * Iterate until we we get the first success then return the first value.
     * @see DistributionIterator
     */
    private class GetMetaDataIterator extends DistributionIterator 
    {
        GetMetaDataIterator(FedexJmsVirtualDistribution jmsClient) 
        {
            super(jmsClient, thisReference, null, true);
        }

        @Override
        public Object onIteration(int i, Object junk) throws JMSException 
        {
            return ((Connection) FedexJmsVirtualConnection.this.delegateVector.get(i)).getMetaData();
        }

        @Override
        public void rollback(int i, Object junk, Vector trash) throws JMSException 
        {
            // There is no rollback here as it really doesn't matter that much
        }
    } // end private class GetMetaDataIterator ------------------------------------
    
    /**
     * @see javax.jms.Connection#getExceptionListener()
     */
    @Override
    public ExceptionListener getExceptionListener() throws JMSException 
    {
        logger.info("getExceptionListener called.");
        
        synchronized(clientSpecifiedExceptionListenerMutex)
        {
            return clientSpecifiedExceptionListener;
        }
    }

    /**
     * @see javax.jms.Connection#setExceptionListener(javax.jms.ExceptionListener)
     */
    @Override
    public void setExceptionListener(ExceptionListener listener) throws JMSException 
    {
        logger.info("setExceptionListener called.");
        
        synchronized (clientSpecifiedExceptionListenerMutex)
        {
            clientSpecifiedExceptionListener = listener;
        }
        
        // Bind the JMLD exception listeners to the actual connections.
        setJMLDExceptionListeners(false);
    }
    
    /**
     * Using the DistributionIterator to bind a JMLDExceptionListener class to each connection
     * in this distribution, so that exceptions may be forwarded to the client exception
     * listener based on failed connection threshold settings.
     * @see DistributionIterator
     */
    private class SetExceptionListenerIterator extends DistributionIterator 
    {
        boolean savedPreviousFlag = false;
        ExceptionListener previousListener = null;
        
        SetExceptionListenerIterator(FedexJmsVirtualDistribution jmsClient) 
        {
            super(jmsClient, thisReference, null, true);
        }

        @Override
        public Object onIteration(int i, Object jmldExceptionListenerArray)
                throws JMSException {
            if ( savedPreviousFlag == false )
            {
                // As with client IDs, only the first visited delegate's listener is saved, and it
                // is the one restored on rollback.
                previousListener = ((Connection) FedexJmsVirtualConnection.this.delegateVector.get(i)).getExceptionListener();
                savedPreviousFlag = true;
            }
            ((Connection) FedexJmsVirtualConnection.this.delegateVector.get(i)).setExceptionListener( ((ExceptionListener[])jmldExceptionListenerArray)[i]);
            return null;
        }

        @Override
        public void rollback(int i, Object listener, Vector trash)
                throws JMSException 
        {
            ((Connection) FedexJmsVirtualConnection.this.delegateVector.get(i)).setExceptionListener(previousListener);
        }
    } // end private class SetExceptionListenerIterator ------------------------------------
    
    
    /**
     * This objects keeps the index of the original Connection with which it's
     * associated and implements the ExceptionListener method to listen for
     * exceptions thrown by the Connection object.  If these exceptions are above
     * the failed connection threshold it will call the FedexJmsVirtualConnection's
     * close() method. 
     */
    private class JMLDExceptionListener implements ExceptionListener
    {
        private int index;
        
        public JMLDExceptionListener(int index)
        {
            this.index = index;
        }

        @Override
        public void onException(JMSException e) 
        {
        	// Listeners from every connection of the same factory run one at a time. So threshold
        	// checks, pooledStatus changes and close() calls from parallel connection failures
        	// never interleave.
        	synchronized(factory)
        	{
	            logger.debug("Caught ConnectionException: " + e);
	            // This connection and its sessions are marked invalid before the threshold check,
	            // so the check counts this failure.
	            virtualConnectionStatus.setConnectionAndSessionsStatusInvalid(index);
	            
	            // Check for FailedConnections threshold here...
	            if ( DistributionIterator.checkConnectionExceptionThreshold(thisReference, jmsClient) )
	            {
	        		// The connection is marked invalid before it is closed, so the pooling
	        		// factory will not hand it out again.
	        		pooledStatus = FedexJmsConnection.POOLED_STATUS_INVALID;
	        		// The client listener hears about the failure only if the connection was not
	        		// already closed. The close below still runs either way.
	        		if ( getConnectionClosedFlag() == false )
	            	{
		            	synchronized (clientSpecifiedExceptionListenerMutex)
		            	{
		            		logger.debug("Error over threshold, calling client specified exception listener: " + clientSpecifiedExceptionListener);
		            		if ( clientSpecifiedExceptionListener != null )
		            		{
		            			clientSpecifiedExceptionListener.onException(e);
		            		} // end if client specified exception listener is not null
				        } // end synchronized
	            	} // end if connection not closed.
	                
	            	logger.debug("Error over threshold(" + jmsClient.getHideFailedConnectionsThreshold() + "), calling virtual connection.close().");
	                try
	                {
	                    // Exceeding the threshold closes the whole virtual connection, not just
	                    // the failed delegate.
	                    close();
	                }
	                catch (JMSException ce)
	                {
	                    logger.debug("Caught exception during close after connection threashold exceeded: " + ce);
	                }
	            }
	            else
	            {
	                // Failures within the threshold are hidden from the client. Recovery is left
	                // to the reconnect timer.
	                logger.debug("Error within threshold(" + jmsClient.getHideFailedConnectionsThreshold() + "), not passing to client listener.");
	            }
        	} // end synchronized factory
        } // end onException
    } // end private class JMLDExceptionListener

    /**
     * Method can be called with replaceFlag == false when the FedexJmsVirtualConnection
     * is first created or after a client calls setExceptionListener.  It can also be called
     * with replaceFlag == true when an actual JMS Connection object is restored.
     */
    protected synchronized void setJMLDExceptionListeners(boolean replaceFlag)
    {
        // Listeners are bound only once per connection unless replaceFlag is set. This lets
        // createSession, start and setExceptionListener all call it cheaply.
        if ( JMLDExceptionListenerSetFlag == true && replaceFlag == false )
        {
            return;
        }
        
        JMLDExceptionListenerSetFlag = true;
        
        // There is one listener per configured server, and listener i reports failures on delegate
        // i. The array must stay index-aligned with delegateVector.
        jmldExceptionListenerArray = new JMLDExceptionListener[jmsClient.getJmsServAndDestCollection().size()];
        for ( int i = 0; i < jmsClient.getJmsServAndDestCollection().size(); i++ )
        {
            jmldExceptionListenerArray[i] = new JMLDExceptionListener(i);
        }
        
        synchronized( delegateVector )
        {
            SetExceptionListenerIterator setExceptionListenerIterator = new SetExceptionListenerIterator(jmsClient);
            try
            {
                // A failure to bind listeners is only logged, so sessions and start() still go
                // ahead.
                setExceptionListenerIterator.iterateFullDistroWithinThreshold(jmldExceptionListenerArray);
            }
            catch ( JMSException e )
            {
                logger.debug("Caught exception during setExceptionListener iteration: " + e);
            }
        }
    } // end setJMLDExceptionListeners

    /**
     * Iterate the distribution starting all Connections, then start any
     * ConnectionConsumers and any sessions with active MessageListeners.
     * 
     * @see javax.jms.Connection#start()
     */
    @Override
    public void start() throws JMSException 
    {
        logger.info("start called.");
        
        // JMLD
        setJMLDExceptionListeners(false);
        
        // Listeners are bound above before any delegate starts, so failures during start are
        // already tracked.
        synchronized( delegateVector )
        {
            ConnectionStartIterator connectionStartIterator = new ConnectionStartIterator(jmsClient);
            connectionStartIterator.iterateFullDistroWithinThreshold(null);
            // The started flag is set only after the start iteration returns without throwing.
            setConnectionStartedFlag(true);
        }
        
        // Begin any ConnectionConsumers that exist on the VirtualConnection.
        for ( int i = 0; i < createdVirtualConnectionConsumerVector.size(); i++ )
        {
            VirtualConnectionConsumer connectionConsumer = (VirtualConnectionConsumer)createdVirtualConnectionConsumerVector.get(i);
            // A consumer whose thread from an earlier start() still runs keeps that one thread.
            if ( connectionConsumer.getConnectionConsumerThreadStillActive() )
            {
                continue;
            }
            Thread thread = new Thread(connectionConsumer,"VirtualConnectionConsumerThread " + i);
            // One daemon thread per consumer not already running. Daemon threads do not keep the
            // JVM running.
            thread.setDaemon(true);
            thread.start(); // calls ConnectionConsumer run method 
        } // end for each ConnectionConsumers
        
        // Per JMS spec start all listeners as well.
        
        logger.info("Starting any listeners, size of session vector is " + createdVirtualSessionVector.size());
        
        // The lock order is createdVirtualSessionVector, then each session's listener set. stop()
        // takes the same order.
        synchronized( createdVirtualSessionVector )
        {
        	for ( int i = 0; i < createdVirtualSessionVector.size(); i++ )
        	{
        		FedexJmsVirtualSession session = (FedexJmsVirtualSession)createdVirtualSessionVector.get(i);
        		synchronized ( session.activeMessageListenerHashSet )
        		{
        			if ( session.activeMessageListenerHashSet.size() != 0 )
        			{
        				logger.info("Starting thread for session at index  " + i);
        				session.startListenerThread();
        			}
        		}
        	}
        }
    } // end start()

    /**
     * Use the DistributionIterator to start all Connections and,
     * If a start() call on an individual Connection fails, then we iterate the distribution
     * and stop any open connections to try to leave the methods restart-able.
     * @see DistributionIterator
     */
    private class ConnectionStartIterator extends DistributionIterator 
    {
        ConnectionStartIterator(FedexJmsVirtualDistribution jmsClient) 
        {
            super(jmsClient, thisReference, null, true);
        }

        @Override
        public Object onIteration(int i, Object junk) throws JMSException 
        {
            ((Connection) FedexJmsVirtualConnection.this.delegateVector.get(i)).start();
            return null;
        }

        @Override
        public void rollback(int i, Object junk, Vector trash) throws JMSException 
        {
            ((Connection) FedexJmsVirtualConnection.this.delegateVector.get(i)).stop();
        }
    } // end private class ConnectionStartIterator ------------------------------------
    
    /**
     * @see javax.jms.Connection#stop()
     */
    @Override
    public void stop() throws JMSException 
    {

        logger.info("stop called.");
        
        // Stop connection consumers first.
        for ( int i = 0; i < createdVirtualConnectionConsumerVector.size(); i++ )
        {
            VirtualConnectionConsumer connectionConsumer = (VirtualConnectionConsumer)createdVirtualConnectionConsumerVector.get(i);
            connectionConsumer.stopConnectionConsumerThread();
        }
        
        // Consumers are stopped before the flag is set. The flag is cleared in the finally block
        // below even if stopping fails.
        setConnectionStoppingFlag(true);
        try
        {
        	
        	// Stop any active message listeners
        	synchronized( createdVirtualSessionVector )
        	{
        		for ( int i = 0; i < createdVirtualSessionVector.size(); i++ )
        		{
        			FedexJmsVirtualSession session = (FedexJmsVirtualSession)createdVirtualSessionVector.get(i);
        			int size = -1;
        			synchronized ( session.activeMessageListenerHashSet )
        			{
        			   size = session.activeMessageListenerHashSet.size();
        			}
        			
        			// The listener count is read under the set's lock, but the listener thread is
        			// stopped outside it.
        			if ( size != 0 )
        			{
        				logger.info("Stopping thread for session at index  " + i);
        				session.stopListenerThread();
        			}
        		} // end for loop
        	} // end synchronized virtual session vector
        	
        	setConnectionStartedFlag(false); // regardless, to prevent any new consumers starting.
        	
            synchronized( delegateVector )
            {
                ConnectionStopIterator connectionStopIterator = new ConnectionStopIterator(jmsClient);
                connectionStopIterator.iterateFullDistroWithinThreshold(null);
            }
        }
        finally
        {
            setConnectionStoppingFlag(false);
        }
    } // end stop()

    /**
     * Use the DistributionIterator to stop all Connections
     * @see DistributionIterator
     */
    private class ConnectionStopIterator extends DistributionIterator 
    {
        ConnectionStopIterator(FedexJmsVirtualDistribution jmsClient) 
        {
            super(jmsClient, thisReference, null, true);
        }

        @Override
        public Object onIteration(int i, Object junk) throws JMSException 
        {
            ((Connection) FedexJmsVirtualConnection.this.delegateVector.get(i)).stop();
            return null;
        }

        @Override
        public void rollback(int i, Object junk, Vector trash) throws JMSException 
        {
            // There is no rollback here as it really doesn't matter that much.
        }
    } // end private class ConnectionStopIterator -----------------------------------

    /** Set to true once start is called from the JMS client. */
    public synchronized void setConnectionStartedFlag(boolean value)
    {
        connectionStartedFlag = value;
    }
    
    /** Set to true once start is called from the JMS client. */
    public synchronized boolean getConnectionStartedFlag()
    {
        return connectionStartedFlag;
    }
    
    /** Set to true when stop is called from the JMS client. */
    public synchronized void setConnectionStoppingFlag(boolean value)
    {
        connectionStoppingFlag = value;
    }
    
    /** set to true when stop is called from the JMS client. */
    public synchronized boolean getConnectionStoppingFlag()
    {
        return connectionStoppingFlag;
    }

    /**
     * Just close out all the delegate Session objects, then close the actual
     * delegate Connection objects.
     */
    @Override
    public void close() throws JMSException 
    {
        logger.info("close called.");
        
        // With pooling off, only the first close does any work. With pooling on, every close runs,
        // because the connection goes back to the factory instead of being torn down.
        if ( jmsClient.getEnableConnectionAndSessionPoolingFlag() == false )
        {
	        if ( getConnectionClosedFlag() == true )
	        {
	            return;
	        } // else first close on this connection
	        setConnectionClosedFlag(true);
        }
        
        synchronized( createdVirtualSessionVector )
        {   
            // Else it's okay to start the close.
            // Iterate down to zero rather than up to the end of the vector
            // so that we don't get a call within our close() method that
            // makes modifications while we're working on the vector,
            // leaving it in and inconsistent state.
            for ( int i = createdVirtualSessionVector.size()-1; i >= 0; i-- )
            {
                try
                {
                    FedexJmsVirtualSession session = (FedexJmsVirtualSession)createdVirtualSessionVector.get(i);
                    session.close();
                }
                catch ( Exception e )
                {
                    logger.info("Ignoring exception return from close of session: " + e);
                }
            } // end for each VirtualSession
        } // end sync v-session vector
        
        // do the following if pooling is enabled.
        if ( jmsClient.getEnableConnectionAndSessionPoolingFlag() == true )
        {
            // Pooled connections stop here, so their delegates, timer and MBean stay in place for
            // reuse.
            factory.updateVirtualConnectionInPool(this);
            return;
        }
        
        // A pending reconnect is cancelled so it cannot reopen delegates of a closed connection.
        if ( timerReference != null )
        {
            CallbackTimer.ClearTimeout(timerReference); 
        }
        
        factory.createdVirtualConnectionVector.remove(this);
        
        factory.decrementCreatedConnectionsCount();
        
        // The count is clamped at zero. When the last connection closes, the factory's refresh
        // timer is cancelled.
        if ( factory.getCreatedConnectionsCount() <= 0 )
        {
            factory.setCreatedConnectionsCount(0);
            if ( factory.getTimerReference() != null )
            {
                CallbackTimer.ClearTimeout(factory.getTimerReference()); 
                factory.setTimerReference(null);
                logger.info("Cleared LDAP refresh on last connection close.");
            }
        } // end if last virtual connection in factory list.
        
        // For MBean support calculate the class version for this JVM then use reflection to call the
        // Java 5 unregisterMBean() method so we can still run on Java 1.4 and later JVMs.
        try 
        {
            String javaVersion = System.getProperty("java.class.version");
            float version = Float.parseFloat(javaVersion);
            if ( version >= (float)49.0 )
            {
                Class managementFactoryClass = Class.forName("java.lang.management.ManagementFactory");
                Object mBeanServer = managementFactoryClass.getDeclaredMethod("getPlatformMBeanServer", (Class[])null).invoke(null, (Object[])null);
                Class objectNameClass = Class.forName("javax.management.ObjectName");
                Object[] stringObjectArray = { "com.peldavan.mi.decorator.Monitor:type=VirtualConnectionInfo,hash=" + this.hashCode() };
                Class[] stringClassArray = { Class.forName("java.lang.String") };
                Object objectNameObject = objectNameClass.getConstructor(stringClassArray).newInstance(stringObjectArray);
                Class[] parameterTypesClassArray = { Class.forName("javax.management.ObjectName") };
                Object[] objectNameArray = { objectNameObject };
                Class.forName("javax.management.MBeanServer").getMethod("unregisterMBean", parameterTypesClassArray).invoke(mBeanServer, objectNameArray);
            }
        }
        catch (Exception e)
        {
            logger.warn(e.toString());
        }
        
        // Now iterate the distribution, closing each Connection,
        // and not checking for "hid failed connection" failure.
        synchronized( delegateVector )
        { 
            ConnectionCloseIterator connectionCloseIterator = new ConnectionCloseIterator(jmsClient);
            // Every delegate gets a close attempt. Failures do not trigger threshold handling or
            // rollback.
            connectionCloseIterator.iterateFullDistroIgnoreThreshold(null);
        }
    } // end close()

    /**
     * Use the DistributionIterator to close all Connections
     * @see DistributionIterator
     */
    private class ConnectionCloseIterator extends DistributionIterator 
    {
        ConnectionCloseIterator(FedexJmsVirtualDistribution jmsClient) 
        {
            super(jmsClient, thisReference, null, true);
        }

        @Override
        public Object onIteration(int i, Object junk) throws JMSException 
        {
            ((Connection) FedexJmsVirtualConnection.this.delegateVector.get(i)).close();
            return null;
        }

        @Override
        public void rollback(int i, Object junk, Vector trash) throws JMSException 
        {
            // There is no rollback here as it really doesn't matter...
        }
    } // end private class ConnectionCloseIterator -----------------------------------
    
    // Connection/Session Pooling Methods -------------------------------------------------------------
    
    /**
     * Returns a previously pooled VirtualSession of the given type from our
     * availableVirtualSessionHashMap, or null if pooling is disabled or none is available.
     */
    protected FedexJmsVirtualSession getPooledVirtualSession(int sessionType, Class sessionClass)
    {
        if ( jmsClient.getEnableConnectionAndSessionPoolingFlag() == true )
        {
            // The key is the ack mode followed by the class name. For example, mode 1 with
            // FedexJmsVirtualSession gives "1com.fedex.mi.decorator.jms.FedexJmsVirtualSession".
            String key = Integer.toString(sessionType) + sessionClass.getName();
            FedexJmsVirtualSession pooledSession;
            
            synchronized( availableVirtualSessionHashMap ) 
            {
                Vector availableSessionVector = (Vector)availableVirtualSessionHashMap.get(key);
                if ( availableSessionVector == null || availableSessionVector.size() == 0 )
                {
                    return null;
                }
                // Sessions are reused oldest first, because they are added at the end and taken
                // from the front.
                pooledSession = (FedexJmsVirtualSession)availableSessionVector.get(0);  
                // A reused session is held by only one caller until it is closed and added back.
                availableSessionVector.remove(pooledSession); // pooled sessions are removed from all lists until returned on next close...
                incrementPooledVirtualSessionUseCount();
                logger.debug("Returning session of type " + key + " from session pool.");
            } // end synchronized on the session hash map
            
            return pooledSession;
        } // end if pooling enabled
        else
        {
            return null;
        }
    }
    
    /**
     * This method is called when a session is closed and attaches the virtual session
     * with the correct ack mode to our availableVirtualSessionHashMap so it
     * can be reused at a later time.
     */
    protected void addVirtualSessionToPool(FedexJmsVirtualSession session)
    {
        synchronized( availableVirtualSessionHashMap ) 
        {
            int sessionType = session.acknowledgeMode;
            // The key uses the session's runtime class. A subclass therefore pools under its own
            // key and is found only by lookups that pass that subclass.
            String key = Integer.toString(sessionType) + session.getClass().getName();
            logger.debug("Adding session of type " + key + " to session pool.");

            Vector pooledSessionVector = (Vector)availableVirtualSessionHashMap.get(key);
            if ( pooledSessionVector == null )
            {
                pooledSessionVector  = new Vector();
                pooledSessionVector.add(session);
                availableVirtualSessionHashMap.put(key,pooledSessionVector);
            }
            else
            {
                pooledSessionVector.add(session);
            } // end if session pool with given key don't exist in hash.  
        } // end synchronized availableVirtualSessionHashMap.
    } 
    
    public synchronized int getPooledVirtualSessionUseCount()
    {
        return pooledVirtualSessionUseCount;
    }
    
    public synchronized void incrementPooledVirtualSessionUseCount()
    {
        pooledVirtualSessionUseCount++;
    }
    
    private synchronized boolean getConnectionClosedFlag()
    {
        return connectionClosedFlag;
    }
    
    private synchronized void setConnectionClosedFlag(boolean value)
    {
        connectionClosedFlag = value;
    }
    
    // ConnectionConsumer for MDB --- BEGIN ----------------------------------------------
    
    /**
     * @see javax.jms.Connection#createConnectionConsumer(javax.jms.Destination, java.lang.String, javax.jms.ServerSessionPool, int)
     */
    @Override
    public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException 
    {
        // The consumer is only registered here. It starts receiving on the next start() of this
        // connection.
        ConnectionConsumer connectionConsumer = new VirtualConnectionConsumer(destination, messageSelector, sessionPool, maxMessages);
        createdVirtualConnectionConsumerVector.add(connectionConsumer);
        
        logger.info("Returning new connectionConsumer: " + connectionConsumer.hashCode());
        return connectionConsumer;
    }
    
    /**
     * Implements the API interface for ConnectionConsumers, but performed operations on a ServerSessionPool, which
     * forces this decorator to maintain a pool of available FedexJmsVirtualSessions.
     */
    class VirtualConnectionConsumer implements ConnectionConsumer, Runnable
    {
        Destination destination;
        String messageSelector;
        String subscriptionName = null;
        ServerSessionPool sessionPool;
        int maxMessages;
        boolean connectionConsumerStopFlag = false;
        boolean connectionConsumerStillActiveFlag = false;
        HashMap cachedConsumers = new HashMap();
        
        MyServerSessionPoolThread myServerSessionPoolThread;
        
        public Vector runningSessions = new Vector();
        
        Object poolMutex = new Object();
        
        // Constructor
        public VirtualConnectionConsumer(Destination destination, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
        {
            this.destination = destination;
            this.messageSelector = messageSelector;
            this.sessionPool = sessionPool;
            this.maxMessages = maxMessages;
            
            // The pool thread starts collecting ServerSessions as soon as the consumer exists.
            // Messages are only taken once start() runs this consumer.
            myServerSessionPoolThread =  new MyServerSessionPoolThread(sessionPool);
            myServerSessionPoolThread.start(); 
        }
        
        public VirtualConnectionConsumer(Destination destination, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages)
        {
            this.subscriptionName = subscriptionName;
            this.destination = destination;
            this.messageSelector = messageSelector;
            this.sessionPool = sessionPool;
            this.maxMessages = maxMessages;
            
            myServerSessionPoolThread =  new MyServerSessionPoolThread(sessionPool);
            myServerSessionPoolThread.start(); 
        }
        
        @Override
        public ServerSessionPool getServerSessionPool() throws JMSException
        {
            return myServerSessionPoolThread;
        }

        @Override
        public void close() throws JMSException
        {
            stopConnectionConsumerThread();
            
            FedexJmsVirtualConnection.this.createdVirtualConnectionConsumerVector.remove(this);
            // Cached consumers are keyed by ServerSession, so none of them apply once this
            // consumer is closed.
            cachedConsumers.clear();
        } // end close
        
        @Override
        public void run()                                        
        {
            int sequentialMisses = 0;
            int receivedMessageCount;

            try
            {
                // A pool thread that has finished, for example after an earlier stop, cannot be
                // restarted. A new one is created instead.
                if ( myServerSessionPoolThread.isAlive() == false )
                {
                    myServerSessionPoolThread =  new MyServerSessionPoolThread(sessionPool);
                    myServerSessionPoolThread.start(); 
                }
                // These flags are reset at the start of each run. That lets a stopped consumer run
                // again after the next start().
                setConnectionConsumerStopFlag(false);
                setConnectionConsumerThreadStillActive(true);
                ServerSession serverSession = null;
                FedexJmsVirtualMessageConsumer consumer = null;
                FedexJmsVirtualSession session = null;
                int maxSequentialMisses;
                boolean oneSecondElapsed;
                while ( getConnectionConsumerStopFlag() == false )
                {
                    receivedMessageCount = 0;

                    try
                    {
                        if ( serverSession == null)
                        {
                            logger.debug("Calling sessionPool.getSeverSession()...");
                            serverSession = myServerSessionPoolThread.getServerSession();
                            logger.debug("sessionPool.getSeverSession() returned serverSession: " + serverSession.hashCode());
                            consumer = getCachedConsumer( serverSession, destination, messageSelector, true );
                            session = (FedexJmsVirtualSession)serverSession.getSession();
                            session.distinguishedMessageCollection.clear(); // May possibly throw a JMSException, but revealing that before the serverSession.start() and thus will be caught below. 
                        }

                        synchronized(poolMutex)
                        {
                            // The miss limit scales with the number of sessions that have
                            // consumers times the number of servers. It is read under poolMutex
                            // because the pool thread changes that list.
                            maxSequentialMisses = myServerSessionPoolThread.sessionsWithConsumersList.size() * jmsClient.getJmsServAndDestCollection().size();
                        }

                        // The floor keeps the limit at 30 or more. With 4 sessions and 3 servers
                        // the product is 12, which is raised to 30. With 10 sessions and 5 servers
                        // it stays at 50.
                        if ( maxSequentialMisses < 30 )
                        {
                            maxSequentialMisses = 30;
                        }

                        oneSecondElapsed = false;
                        long startTicks = System.currentTimeMillis();
                        // One batch takes up to maxMessages messages. A batch also ends on the
                        // first receive after more than 1000 ms have passed since it began. For
                        // maxMessages 10 that is at most 10 receives.
                        while ( oneSecondElapsed == false && receivedMessageCount < maxMessages )
                        {
                            try
                            {
                                // A failed receive counts as a miss and ends the batch. One
                                // successful receive resets the miss count to zero.
                                if ( consumer.foragingReceiveNoWait(true) == false )
                                {
                                    sequentialMisses++; // TODO: FIXME: Check JMS Spec on ConnectionConsumer, vs provider specific issue.
                                    break;
                                }
                            } catch (JMSException e)
                            {
                                // An exception ends the batch but does not count as a miss, so it
                                // never triggers the back-off sleep.
                                logger.warn("foragingReceiveNoWait returned exception, ignoreing: " + e); 
                                break;
                            }

                            receivedMessageCount++;
                            sequentialMisses = 0;
                            long endTicks = System.currentTimeMillis();
                            if ( (endTicks - startTicks) > 1000 )
                            {
                                oneSecondElapsed = true;
                            }
                        }
                        // The session is tagged and tracked before start(), so it is already in
                        // runningSessions when its run begins.
                        session.connectionConsumerForThisRun = this; // For Appendix B stop
                        runningSessions.add(session);
                        
                        // Hand the session to the pool for processing.
                        serverSession.start();
                        // Clearing the reference means the next pass takes a fresh ServerSession.
                        // If start() threw, the reference stays set, and the catch below can tell
                        // that a session was taken but not started.
                        serverSession = null;

                        if ( sequentialMisses >= maxSequentialMisses )
                        {
                            try
                            {
                                // The back-off is a third of the hit-memory setting. For example,
                                // 3000 ms gives a 1000 ms pause before the next batch.
                                Thread.sleep(jmsClient.getFxClientJMLDHitMemoryMS().longValue() / 3);
                            }
                            catch (InterruptedException e)
                            {
                                logger.info("Be \"nice\" sleep interrrupted exception caught: " + e);
                            }
                        }
                    } 
                    catch (JMSException ex) 
                    {
                        // A stopped application pool is treated as temporary. The loop sleeps for
                        // the starved-consumer forage timeout and tries again. If that sleep is
                        // interrupted, control falls through and the error is treated as fatal
                        // below.
                        if ( ex.getMessage().indexOf("Cannot get a server session after the pool is stopped") != -1 )
                        {
                            try
                            {
                                Thread.sleep(jmsClient.getStarvedConsumerForageTimeout());
                                continue;
                            }
                            catch (InterruptedException e)
                            {
                                logger.info("Be \"nice\" pool stopped sleep interrrupted exception caught: " + e);
                            }
                        } // end if pool stopped exception
                        
                        if ( clientSpecifiedExceptionListener != null )
                        {
                            if ( serverSession != null ) // could be non null if get session succeeded but start session failed.
                            {
                                try
                                {
                                    session = (FedexJmsVirtualSession)serverSession.getSession();
                                    session.distinguishedMessageCollection.clear(); // May possibly throw a JMSException.
                                    session.connectionConsumerForThisRun = this; // For Appendix B stop
                                    runningSessions.add(session);
                                    serverSession.start();
                                } catch ( JMSException e )
                                {
                                }
                            } // end if serverSession not null
                            
                            // The flag is set before the listener runs, so a caller blocked in
                            // stopConnectionConsumerThread stops waiting even though no stop was
                            // requested.
                            setCalledClientSpecifiedExceptionListenerFlag(true);
                            clientSpecifiedExceptionListener.onException(ex);
                        } // end if client specified exceptionListener
                        // Any other JMSException ends this consumer thread, whether or not a
                        // client listener was told. Only a new start() runs it again.
                        return;
                    }
                } // end while None Stop Flag
            } // end try
            finally
            {
                // The pool thread is stopped before waiting on running sessions. Its shutdown
                // starts every session it still holds, so nothing stays checked out of the
                // application's pool.
                myServerSessionPoolThread.stopMySessionPoolThread();
                
                // The thread does not finish, and the still-active flag stays true, until every
                // session started by this consumer has been removed from runningSessions. Entries
                // are only ever added in this class. Polling is every 200 ms.
                while ( runningSessions.size() != 0 )
                {
                    logger.debug("runningSessions Vector size: " + runningSessions.size());
                    try
                    {
                        Thread.sleep(200);
                    } catch (InterruptedException e)
                    {
                    }
                } // end while running sessions size > 0
                
                setConnectionConsumerThreadStillActive(false);
            } // end finally
        } // end run
        
        class MyServerSessionPoolThread extends Thread implements ServerSessionPool
        {
            boolean runningFlag = false;
            boolean mySessionPoolStillActiveFlag = false;
            ServerSessionPool sessionPool;
            final List sessionsWithoutConsumersList = new Vector();
            final List sessionsWithConsumersList = new Vector();
            JMSException lastException;
            
            public MyServerSessionPoolThread(ServerSessionPool sessionPool)
            {
                super("FedexJMSDecorator ServerSessionPool Thread");
                this.sessionPool = sessionPool;
            }
            
            @Override
            public void run()
            {
                setMySessionPoolRunningFlag(true);
                setMySessionPoolStillActive(true);
                
                try
                {
                    while ( getMySessionPoolRunningFlag() )
                    {
                        ServerSession serverSession = null;
                        FedexJmsVirtualMessageConsumer consumer = null;
                        try 
                        {
                            serverSession = sessionPool.getServerSession();
                            // False means lookup only. A ServerSession that has never been used by
                            // the consumer thread lands in the without-consumers list.
                            consumer = getCachedConsumer(serverSession, destination, messageSelector, false);
                        } catch (JMSException e) 
                        {
                            // The error is kept for the next getServerSession() call. The 1000 ms
                            // pause keeps a failing application pool from being polled in a tight
                            // loop.
                            setLastException(e);
                            try 
                            {
                                Thread.sleep(1000);
                            } catch (InterruptedException ex) 
                            {

                            } // end try/catch InterruptedException during start delay.
                        } // end try/catch
                        
                        finally
                        {
                        	// In interest of more accurately supplying the consumers, align the 
                        	// serverSession list with the results of a getSession call regardless of
                        	// any exceptions that may have been thrown.
                            synchronized(poolMutex)
                            {
                                // Any session obtained is filed even when the consumer lookup
                                // threw, so a session taken from the application pool is never
                                // dropped.
                                if ( serverSession != null )
                                {
                                    if ( consumer == null )
                                    {
                                        sessionsWithoutConsumersList.add(serverSession);
                                    }
                                    else
                                    {
                                        sessionsWithConsumersList.add(serverSession);
                                    }
                                }
                            }
                        } // end finally block
                    } // end while
                } // end try 
                finally
                {
                    // clear all sessions prior to setting running to false.
                    synchronized (poolMutex) 
                    {
                    	ServerSession serverSession;
                    	FedexJmsVirtualSession virtualSession;
                    	
                    	// On shutdown every held session, with and without consumers, is started
                    	// with an empty distinguished collection. This returns each one to the
                    	// application pool. A failure on one is recorded, and the remaining
                    	// sessions are still processed.
                    	for ( Iterator iter = sessionsWithoutConsumersList.iterator(); iter.hasNext(); )
                    	{
                    		try
                    		{
	                    		serverSession = (ServerSession)iter.next();
	                    		virtualSession = (FedexJmsVirtualSession)serverSession.getSession();
	                    		virtualSession.distinguishedMessageCollection.clear();
	                    		serverSession.start();
                    		} catch ( JMSException ex )
                    		{
                    			setLastException(ex);
                    		} // end try/catch
                    	} // end for each session without consumers
                    		
                    	for ( Iterator iter = sessionsWithConsumersList.iterator(); iter.hasNext();  )
                    	{
                    		try
                    		{
	                    		serverSession = (ServerSession)iter.next();
	                    		virtualSession = (FedexJmsVirtualSession)serverSession.getSession();
	                    		virtualSession.distinguishedMessageCollection.clear();
	                    		serverSession.start();
                    		} catch ( JMSException ex )
                    		{
                    			setLastException(ex);
                    		} // end try/catch
                    	} // end for each session with consumers
                    	
                    } // end sync
                    // This is cleared only after all held sessions are started, so
                    // stopMySessionPoolThread's wait covers that work.
                    setMySessionPoolStillActive(false);
                }
                
            } // end run()

            @Override
            public ServerSession getServerSession() throws JMSException
            {
            	// This reads and clears the stored error in one step. Each pool error is thrown to
            	// exactly one caller, and later calls go on normally.
            	JMSException lastException = setLastException(null);
            	if ( lastException != null )
            	{
            		throw lastException;
            	}
            	
            	while(true)
            	{
	                synchronized(poolMutex)
	                {
	                    // Sessions that already have a cached consumer are handed out first. That
	                    // avoids creating new consumers while reusable ones exist.
	                    if ( sessionsWithConsumersList.size() > 0 )
	                    {
	                        return (ServerSession)sessionsWithConsumersList.remove(0);
	                    }
	                    if ( sessionsWithoutConsumersList.size() > 0 )
	                    {
	                    	return (ServerSession)sessionsWithoutConsumersList.remove(0);
	                    }
	                    
	                    try
	                    {
	                        // While a stop is in progress an empty pool throws instead of waiting.
	                        // Otherwise the thread polls every 100 ms.
	                        if ( getConnectionConsumerStopFlag() == true )
	                        {
	                            throw new JMSException("WARNING: FedexJMSDecorator: No internal sessions available during ConnectionConsumer stop.");
	                        }
	                        
	                        // wait() releases poolMutex, so the pool thread can add sessions while
	                        // this caller is waiting.
	                        poolMutex.wait(100);
	                    } 
	                    catch (InterruptedException e)
	                    {
	                    }
	                }
            	}
            } // end getServerSession()
            
            private synchronized JMSException setLastException(JMSException lastException)
            {
            	JMSException holdLastException = this.lastException;
            	this.lastException = lastException;
            	return holdLastException;
            }

            private synchronized boolean getMySessionPoolRunningFlag()
            {
                return runningFlag;
            }

            private synchronized void setMySessionPoolRunningFlag(boolean value)
            {
                runningFlag = value;
            }
            
            private synchronized boolean getMySessionPoolStillActive()
            {
                return mySessionPoolStillActiveFlag;
            }

            private synchronized void setMySessionPoolStillActive(boolean value)
            {
                mySessionPoolStillActiveFlag = value;
            }

            public void stopMySessionPoolThread()
            {
                // Returns at once if the pool thread never ran or has already finished, so calling
                // stop twice is harmless.
                if ( getMySessionPoolStillActive() == false )
                {
                    return;
                }
                
                setMySessionPoolRunningFlag(false);
                // The pool thread may be blocked inside the application pool's getServerSession()
                // waiting for a free session. Starting one held session hands a session back, so
                // that call can return and the loop can see the cleared running flag.
                synchronized(poolMutex)
                {
                	ServerSession serverSession = null;
                	
                	if ( sessionsWithConsumersList.size() > 0 )
                	{
                		serverSession = (ServerSession)sessionsWithConsumersList.remove(0);
                	}
                	else if ( sessionsWithoutConsumersList.size() > 0 )
                	{
                		serverSession = (ServerSession)sessionsWithoutConsumersList.remove(0);
                	}
                	
                	if ( serverSession != null )
                	{
                		try 
	                   	{
                    		FedexJmsVirtualSession virtualSession = (FedexJmsVirtualSession)serverSession.getSession();
                    		virtualSession.distinguishedMessageCollection.clear();
                    		serverSession.start();
	                    } catch (JMSException e)
	                    {
                            setLastException(e);
	                    }
                	} // end if serverSession
                } // end sync
               
				try {
	    			// Blocks, polling every 100 ms, until the pool thread's finally block has
	    			// handed back all the sessions it held.
	    			while ( getMySessionPoolStillActive() )
	    			{
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
					logger.warn("Interrupted while waiting for MySessionPool to complete: " + e);
				} // end try/catch
            } // end stopMySessionPoolThread
        } // end class MyServerSessionPoolThread
        
       private synchronized boolean getConnectionConsumerStopFlag()
        {
            return connectionConsumerStopFlag;
        }

        private synchronized void setConnectionConsumerStopFlag(boolean value)
        {
            connectionConsumerStopFlag = value;
        }
        
        private synchronized boolean getConnectionConsumerThreadStillActive()
        {
            return connectionConsumerStillActiveFlag;
        }

        private synchronized void setConnectionConsumerThreadStillActive(boolean value)
        {
            connectionConsumerStillActiveFlag = value;
        } 

        boolean calledClientSpecifiedExceptionListenerFlag = false;

        private synchronized boolean getCalledClientSpecifiedExceptionListenerFlag()
        {
            return calledClientSpecifiedExceptionListenerFlag;
        }

        private synchronized void setCalledClientSpecifiedExceptionListenerFlag(boolean value)
        {
            calledClientSpecifiedExceptionListenerFlag = value;
        }

        public void stopConnectionConsumerThread()
        {
            // A consumer that was never started, or has already ended, needs no stop.
            if ( getConnectionConsumerThreadStillActive() == false )
            {
                return;
            }
            logger.info("Stopping MySessionPoolThread and ConnectionConsumer thread for connection.");
            myServerSessionPoolThread.setMySessionPoolRunningFlag(false);
            setConnectionConsumerStopFlag(true);
		
            try 
            {
                // The stop flag is already set, so getServerSession() throws at once when both
                // lists are empty. In that case stop returns without waiting for the consumer
                // thread to finish.
                ServerSession serverSession = myServerSessionPoolThread.getServerSession();
                logger.debug("sessionPool.getSeverSession() returned serverSession: " + serverSession.hashCode());
                FedexJmsVirtualSession session = (FedexJmsVirtualSession)serverSession.getSession();
                session.distinguishedMessageCollection.clear(); // May possibly throw a JMSException, but revealing that before the serverSession.start() and thus will be caught below. 
                // A session taken here is tagged and tracked like any other run. The consumer
                // thread's final wait on runningSessions therefore also covers this session.
                session.connectionConsumerForThisRun = this; // For Appendix B stop
                runningSessions.add(session);
                serverSession.start();
            } catch (JMSException ex) 
            {
                logger.warn("Returning from call to stop.  Stop was not successful.  Exception: " + ex);
                return;
            } // end try/catch
			
			try {
    			// Waiting also ends once the consumer thread has handed an exception to the client
    			// listener. That thread returns without a stop in that case, and the active flag
    			// alone might not say so in time.
    			while ( getConnectionConsumerThreadStillActive() && getCalledClientSpecifiedExceptionListenerFlag() == false )
    			{
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				logger.warn("Interrupted while waiting for ConnectionConsumer to complete: " + e);
			} // end try/catch
        } // end stopConnectionConsumerThread
       
        synchronized FedexJmsVirtualMessageConsumer getCachedConsumer(ServerSession serverSession, Destination destination, String messageSelector, boolean simulateWorkFlag) throws JMSException
        {
            // The key joins the two hash codes and the selector with separators. Hashes 10 and 5
            // with selector "a>1" give the key "10/5/a>1". A null selector gives "10/5/null".
            FedexJmsVirtualMessageConsumer consumer = (FedexJmsVirtualMessageConsumer)cachedConsumers.get(serverSession.hashCode() + "/" + destination.hashCode() + "/" + messageSelector);
            // Only calls that pass simulateWorkFlag true create and cache a consumer. The pool
            // thread passes false, so it only looks up consumers that the consumer thread has
            // already made for that ServerSession.
            if ( consumer == null && simulateWorkFlag == true)
            {
                if ( subscriptionName == null )
                {
                    consumer = (FedexJmsVirtualMessageConsumer)((FedexJmsVirtualSession)serverSession.getSession()).createConsumer(destination,messageSelector);
                }
                else
                {
                    // A subscription name makes this a durable subscriber, with noLocal false. The
                    // destination must then be a Topic.
                    consumer = (FedexJmsVirtualMessageConsumer)((FedexJmsVirtualSession)serverSession.getSession()).createDurableSubscriber((Topic)destination,subscriptionName, messageSelector, false);
                }
                cachedConsumers.put(serverSession.hashCode() + "/" + destination.hashCode() + "/" + messageSelector,consumer);
            }
            return consumer;
        }
    } // end class VirtualConnectionConsumer ------------------------------------------
    
    /**
     * @see javax.jms.TopicConnection#createDurableConnectionConsumer(javax.jms.Topic, java.lang.String, java.lang.String, javax.jms.ServerSessionPool, int)
     */
    @Override
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
    {
        ConnectionConsumer connectionConsumer = new VirtualConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);
        createdVirtualConnectionConsumerVector.add(connectionConsumer);
        
        logger.info("Returning new connectionConsumer: " + connectionConsumer.hashCode());
        return connectionConsumer;
    }
    
    // ConnectionConsumer for MDB ---- END --------------------------------------------------
    
    /**
     * Adds an actual Connection at the given index.   See FedexJmsVirtualConnectionFactory.addConnectionAtIndex
     * for details.
     */
    @Override
    public boolean addActualJMSComponent(int index, boolean replaceFlag) 
    { 
        int type;
        // The connection kind sent to the factory is 2 for a queue connection, 1 for a topic
        // connection and 0 for a plain Connection. Queue is tested first.
        if ( this instanceof QueueConnection ) 
        {
            type = FedexJmsVirtualConnectionFactory.QUEUE_CONNECTION_VARIANT_TYPE;
        }
        else if ( this instanceof TopicConnection )
        {
            type = FedexJmsVirtualConnectionFactory.TOPIC_CONNECTION_VARIANT_TYPE;
        }
        else
        {
            type = FedexJmsVirtualConnectionFactory.BASE_CONNECTION_VARIANT_TYPE;
        }
        
        JMSException lastJMSException = factory.addConnectionAtIndex(user, password, type, delegateVector, 
                virtualConnectionStatus, index, replaceFlag);
        
        // When a connection was added rather than replaced, let any already created sessions know
        // whether the new connection is valid.
        if ( replaceFlag == false ) 
        {
            // A newly added delegate must be announced to every existing virtual session. Each is
            // told whether the delegate at that index came up valid.
            synchronized (createdVirtualSessionVector)
            {
                for ( int i = 0; i < createdVirtualSessionVector.size(); i++ )
                {
                    // The new server's status lists the session, so a failure there marks it.
                    virtualConnectionStatus.addSession(index, (FedexJmsVirtualSession)createdVirtualSessionVector.get(i));
	                if ( virtualConnectionStatus.getConnectionStatus(index) == true )
	                {
                        ((FedexJmsVirtualSession)createdVirtualSessionVector.get(i)).addPendingAddSession();
                    }
                    else
                    {
                        ((FedexJmsVirtualSession)createdVirtualSessionVector.get(i)).addInvalidAddSession();
                    }
                } // end iterate over each session
            } // end sync
        } // end if not replaceFlag
        else
        {
            // If this is simply a replace operation then rebind the JMLD exception listener
            if ( virtualConnectionStatus.getConnectionStatus(index) == true && 
            		replaceFlag )
            {
        		try
        		{
	        		synchronized(this)
	        		{
	        			// The listener array may not exist yet if no client call has bound
	        			// listeners, or be sized before a refresh added this server. In that case
	        			// the full set is built first, and then the entry for this index is
	        			// replaced.
	        			if ( jmldExceptionListenerArray == null || index >= jmldExceptionListenerArray.length ) 
	        			{
	        				setJMLDExceptionListeners(true);
	        			} 
	        			// Only the restored delegate gets a new listener. The others keep their
	        			// current bindings.
	        			jmldExceptionListenerArray[index] = new JMLDExceptionListener(index);
						logger.info("Setting JMLD exceptionListener to " + jmldExceptionListenerArray[index]);
						((Connection)(delegateVector.get(index))).setExceptionListener(jmldExceptionListenerArray[index]);
	        		} // end synchronized block for JMLD exception listener set --
	        	} catch ( JMSException e )
	        	{
	        		// We just verified the connection is alive if we got here, but the call to setExceptionListener failed.
	        		logger.warn("Problem on start or set clientException listener.  Marking connecting as invalid: " + e);
	        		// If the listener cannot be bound, the restored delegate is treated as down
	        		// again and closed, so it is not used without failure reporting. Errors from
	        		// the close are ignored.
	        		virtualConnectionStatus.setConnectionAndSessionsStatusInvalid(index);
	        		try {((Connection)(delegateVector.get(index))).close();}catch(JMSException e2){}; 
				} // end try/catch for restored connections new exception listen
            } // end if connection set valid and replace falg is true
        } // end else replaceFlag == false
        
        // The result reflects only whether the factory reported an exception while adding the
        // delegate.
        if ( lastJMSException == null )
        {
            return true;
        }
        else
        {
            return false;
        }
    } // end addActualJMSComponent
    
    TimeoutCallbackInterface callback = new TimeoutCallbackInterface()
	{
    	@Override
    	public void onTimeout() 
        {
            logger.info("Enter method.  Attempting reconnect on down connections...");
            boolean reconnectSucceededFlag = true;
            for ( int i = 0; i < virtualConnectionStatus.size(); i++ )
            {
                if ( virtualConnectionStatus.getConnectionStatus(i) == false )
                {
                    // Replace mode is used here. On success the delegate is marked valid and its
                    // sessions pending replace, so they rebuild lazily on their next use.
                    if ( addActualJMSComponent( i, true) == true )
                    {
                        virtualConnectionStatus.setConnectionStatusValid(i);
                        virtualConnectionStatus.setAllSessionsStatus(i,FedexJmsVirtualSession.SESSION_STATUS_PENDING_REPLACE);
                        logger.debug("All Sessions associated with actual connection "+ i + 
                                " marked pending, restore will occur during next JMS interface call, " + 
                        		" or for Sessions with active MessageListeners, during next message reception or forage timeout.");
                    }
                    else
                    {
                        reconnectSucceededFlag = false;
                    }
                }
            } // end for each connection in this distro.
            
            synchronized( FedexJmsVirtualConnection.this )
            {
            	// The handle is cleared before any re-arm, because setReconnectTimer only sets a
            	// timer when none is recorded. The lock is the connection's, as in setReconnectTimer.
            	timerReference = null;
            }
            
            // The timer fires once per arming. It is set again only while at least one delegate
            // still failed to reconnect.
            if ( reconnectSucceededFlag == false )
            {
                setReconnectTimer();
            }
        } // end onTimeout
    };

    /**
     * Sets a timer that attempts to reconnect the failed connections in this 
     * virtual conenction to re-establish them.  The timer is
     * disabled if the attemptReconnectInterval property is set to zero.
     */
    synchronized public void setReconnectTimer()
    {
        // Set a timer to auto-reconnect if none set, then return
        if ( timerReference == null &&
                jmsClient.getAttemptReconnectInterval() != 0 )
        {
            logger.debug("Setting reconnection timer...");
            // The handle is kept so close() can cancel a pending reconnect.
            timerReference = CallbackTimer.SetTimeout(jmsClient.getAttemptReconnectInterval(), callback);
        } // end if setTimeout
    } // end setReconnectTimer
    
    /**
     * (non-JavaDoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() 
    {
        StringBuffer sb = new StringBuffer();
        sb.append('['+this.getClass().getName()+"("+getFedexjmsVersion()+")] decorating multiple classes in distribution [");
        
        for ( int i = 0; i < delegateVector.size(); i++ ) 
        {
             if ( ( serverNameVector != null ) && 
                    ( serverNameVector.size() > i ) ) 
             {
                 String serverName = (String)serverNameVector.get(i);
                 if ( serverName != null ) 
                 {
                     sb.append(FedexJmsCommon.getNewLine()+"    JMS Server Name: ["+ (String)serverNameVector.get(i) + ']');
                 }
             }
             
             Object delegate = delegateVector.get(i);
             if ( delegate != null ) 
             {
                 sb.append(FedexJmsCommon.getNewLine() + "      Actual connection #" + i + " " + 
                         delegateVector.get(i).getClass().getName() + " [" +
                         delegateVector.get(i).toString() + ']');
             }
             else
             {
                 // A missing delegate is shown with its configured server URL instead of its
                 // details.
                 sb.append(FedexJmsCommon.getNewLine() + "      " + "Actual connection #" + i + 
                         "  [NOT CONNECTED.  JMS Server URL: "+ ((JMSServAndDestCollection.ServAndDest) jmsClient.getJmsServAndDestCollection().get(i)).fxJMSClientServerURL + 
                         "]");
             }
        }

        try
        {
            sb.append(FedexJmsCommon.getNewLine());
            // Metadata comes from the first delegate that answers. Any failure puts a short note
            // in the text instead.
            sb.append(getMetaData().getJMSProviderName());
            sb.append(" ["+getMetaData().getProviderVersion());
            sb.append("] JMS Specification:[" + getMetaData().getJMSVersion()+ "]");
        } 
        catch(JMSException e)
        {
            sb.append("Unable to get Connection MetaData: " + e.getMessage());
        } // end try/catch

        // Now cover any open Virtual Sessions
        for ( int i = 0; i < createdVirtualSessionVector.size(); i++ )
        {
            FedexJmsVirtualSession session = (FedexJmsVirtualSession)createdVirtualSessionVector.get(i);
            sb.append(FedexJmsCommon.getNewLine() + "Virtual Session #"+i+" stats: ");
            
            // Covering any open consumers
            for ( int j = 0; j < session.createdVirtualConsumerVector.size(); j++ )
            {
                FedexJmsVirtualMessageConsumer consumer = (FedexJmsVirtualMessageConsumer)session.createdVirtualConsumerVector.get(j);
                sb.append(FedexJmsCommon.getNewLine() + "  Virtual Consumer #" + j + " stats: " + FedexJmsCommon.getNewLine() +
                        consumer.baseDistributionIterator.forageHitTrackingCollection.toString());
            }
        
            // Covering any open producers
            for ( int j = 0; j < session.createdVirtualProducerVector.size(); j++ )
            {
                FedexJmsVirtualMessageProducer producer = (FedexJmsVirtualMessageProducer)session.createdVirtualProducerVector.get(j);
                Destination destination = null;
                String destinationName = "not set.";
                String destinationType = "not set.";
                
                // Get the name and type of the destianation if set
                try
                {
                    destination = producer.getDestination();
                }
                catch (JMSException e){}
                
                if ( destination != null )
                {
                    if ( destination instanceof Queue )
                    {
                        destinationType = "Queue";
                        try
                        {
                            destinationName = ( (Queue)destination ).getQueueName();
                        } catch (JMSException e){}
                    }
                    else
                    {
                        destinationType = "Topic";
                        try
                        {
                            destinationName = ( (Topic)destination ).getTopicName();
                        } catch (JMSException e){}
                    }
                }
                
                sb.append(FedexJmsCommon.getNewLine() + "  Virtual Producer #" + j + " stats: " + FedexJmsCommon.getNewLine() + "  " +
                        producer.getMessageSentCounts() + FedexJmsCommon.getNewLine() + "  Default destination type is " + destinationType + " and virtual destination name is " + destinationName );
            }
            
        }
        return sb.toString();
    } // end toString

    /**
     * Not supported; always throws a JMSRuntimeException.
     */
    @Override
    public Session createSession() throws JMSException {
    // These JMS 2.0 methods throw the unchecked JMSRuntimeException, which callers cannot catch as
    // a JMSException.
    throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }

    @Override
    public Session createSession(int arg0) throws JMSException {
    	throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }

    @Override
    public ConnectionConsumer createSharedConnectionConsumer(Topic arg0, String arg1, String arg2, ServerSessionPool arg3, int arg4) throws JMSException {
    	throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }

    @Override
    public ConnectionConsumer createSharedDurableConnectionConsumer(Topic arg0, String arg1, String arg2, ServerSessionPool arg3, int arg4) throws JMSException {
    	throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }	
} // end public class FedexJmsVirtualConnection ----------------------------------------------------------------------------
