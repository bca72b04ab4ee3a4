/*
 * Presents several JMS servers as one connection factory. It holds one provider factory per server
 * in the inherited delegateVector and sends each connection request to all of them.
 * createConnection first tries the per-credential pool. Otherwise createConnectionVariant calls
 * addConnectionAtIndex for every server index, applies a connected-ratio threshold and wraps the
 * surviving peers in a virtual connection of the requested variant. Each new connection is pooled
 * and recorded, and the first one starts a timer whose callback rereads the LDAP entry and, when
 * the server list grows, adds a factory and a peer on every recorded connection for each new
 * index.
 */
package com.peldavan.mi.decorator.jms;

import com.peldavan.ess.util.CallbackTimer;
import com.peldavan.ess.util.TimeoutCallbackInterface;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Delegate factories are built from either the ActiveMQ factory class or a class named from a
 * fixed prefix plus factoryType, chosen by the client's ActiveMQ flag. Both are loaded
 * reflectively, so neither library is needed at compile time.
 */
public class FedexJmsVirtualConnectionFactory extends FedexJmsVirtualCommon
        implements ConnectionFactory {

    public static Logger logger = LogManager.getLogger(FedexJmsVirtualConnectionFactory.class);

    protected String user;             
    protected String password;
    private String clientID; 
    /**
     * Every virtual connection this factory made, of any variant, kept so an LDAP refresh can
     * extend each of them with components for newly found servers; access is synchronized on the
     * vector itself.
     */
    Vector createdVirtualConnectionVector = new Vector();

    /**
     * Passed unchanged as the Map argument of the non-ActiveMQ factory constructor for each
     * server, including servers added on refresh.
     */
    private HashMap ssl;
    /**
     * Appended to the class-name prefix in the non-ActiveMQ branch, so "ConnectionFactory" from
     * the public constructor selects the plain factory class; kept so refresh-time additions use
     * the same class.
     */
    private String factoryType;

    /**
     * Becomes true once a peer has accepted the client ID from this factory, and is passed into
     * every virtual connection created afterwards.
     */
    private boolean decoratorSetClientID = false;
    /**
     * Non-null once the LDAP refresh timer has been scheduled; addCreatedConnection checks it so
     * the timer starts only once, and the callback replaces it each time it rearms.
     */
    private CallbackTimer.TimeoutAndCallback timerReference = null;
    /**
     * Raised by createConnection for each new, non-pooled connection; the decrement and set
     * methods are public for outside callers.
     */
    private int createdConnectionsCount = 0;
    /**
     * Staging slot for the server list read during a refresh; addActualJMSComponent reads from it,
     * so it must be set before that call.
     */
    private JMSServAndDestCollection newJMSServAndDestCollection = null;

    // Pool code
    public HashMap pooledVirtualConnectionHashMap = new HashMap();
    /**
     * Counts pool hits; raised each time getPooledVirtualConnection hands out an available
     * connection.
     */
    private int pooledVirtualConnectionUseCount = 0;

    // Connection variant types passed to createConnectionVariant
    protected final static int BASE_CONNECTION_VARIANT_TYPE = 0;
    protected final static int TOPIC_CONNECTION_VARIANT_TYPE = 1;
    protected final static int QUEUE_CONNECTION_VARIANT_TYPE = 2;

    // common factory constructor
    protected FedexJmsVirtualConnectionFactory(FedexJmsVirtualDistribution jmsClientParm, HashMap ssl,
            String factoryType) throws NamingException {
        super(jmsClientParm, jmsClientParm.getProviderURL(), jmsClientParm.getLookupName());
        this.ssl = ssl;
        this.factoryType = factoryType;

        // Create one delegate factory per server in the distribution
        for (int i = 0; i < jmsClient.getJmsServAndDestCollection().size(); i++) {
            // Server i of the collection yields delegateVector entry i because addFactoryAtIndex
            // appends, so this loop must run in ascending order to keep that pairing.
            addFactoryAtIndex(factoryType, i, ssl, jmsClient.getJmsServAndDestCollection());
        }

        // TIBCO Factory options, set reflectively:
        if (jmsClient.getUseActiveMQFlag() == false) {
            // Each delegate gets a connection attempt delay of 2000 through reflection. Any
            // failure, including a missing method, becomes a NamingException and aborts
            // construction.
            for (int i = 0; i < delegateVector.size(); i++) {
                try {
                    delegateVector.get(i).getClass()
                        .getMethod("setConnAttemptDelay", new Class[] {int.class})
                        .invoke(delegateVector.get(i), new Object[] {Integer.valueOf(2000)});
                } catch (Exception e) {
                    throw new NamingException("Could not load ConnectionFactory.  Verify that "
                            + "Tibco jars are in the classpath. " + e.toString());
                }
            }
        }

        // Copies the client ID, user and password from the client descriptor; the client ID is
        // later applied to every peer in addConnectionAtIndex.
        setupClientValues(jmsClient);
    }

    // main factory constructor
    public FedexJmsVirtualConnectionFactory(FedexJmsVirtualDistribution jmsClient, HashMap ssl)
            throws NamingException {
        // Uses "ConnectionFactory" as factoryType, so the plain provider class is loaded rather
        // than a topic or queue one.
        this(jmsClient, ssl, "ConnectionFactory");
    }

    /**
     * Builds the provider factory for server i of the given collection and appends it to
     * delegateVector, so callers must pass indexes in order with no gaps. Any reflective failure,
     * such as a missing class, constructor or method, becomes a NamingException naming the active
     * provider.
     */
    private void addFactoryAtIndex(String factoryType, int i, HashMap ssl,
            JMSServAndDestCollection serverDestCollection) throws NamingException {
        try {
            JMSServAndDestCollection.ServAndDest singleServerDest =
                    (JMSServAndDestCollection.ServAndDest) serverDestCollection.get(i);

            logger.info("Creating single " + factoryType + " connectionFactory for server URL: "
                    + singleServerDest.fxJMSClientServerURL);

            if (jmsClient.getUseActiveMQFlag()) {
                Class connectionFactoryClass = Class.forName("org.apache.activemq.ActiveMQConnectionFactory");
                final Class[] argsClassArray = {String.class, String.class, String.class};
                // The ActiveMQ constructor takes user, password and broker URL in that order, read
                // from the fields at the moment of the call.
                Object[] argsObjectArray = {user, password, singleServerDest.fxJMSClientServerURL};
                Object delegate = connectionFactoryClass.getConstructor(argsClassArray)
                        .newInstance(argsObjectArray);
                delegateVector.add(delegate);
                final Class[] parameterTypesClassArray = {boolean.class};
                // Compression follows the client's compress setting. The Boolean is unboxed, so a
                // null setting fails here and surfaces as the NamingException below.
                delegate.getClass()
                    .getDeclaredMethod("setUseCompression", parameterTypesClassArray)
                    .invoke(delegate, jmsClient.getFxJMSClientCompress().booleanValue());
            } else {
                Class connectionFactoryClass = Class.forName("com.tibco.tibjms.Tibjms" + factoryType);
                final Class[] argsClassArray = {String.class, String.class, Map.class};
                // The non-ActiveMQ constructor gets the server URL, a null second argument and the
                // SSL map.
                Object[] argsObjectArray = {singleServerDest.fxJMSClientServerURL, null, ssl};
                Object delegate = connectionFactoryClass.getConstructor(argsClassArray)
                        .newInstance(argsObjectArray);
                delegateVector.add(delegate);
            }
        } catch (Exception e) {
            throw new NamingException("Could not load ConnectionFactory.  Verify that "
                    + (jmsClient.getUseActiveMQFlag() ? "ActiveMQ" : "Tibco") + " jars "
                    + "are in the classpath. " + e.toString());
        }
    }

    // getfxJMSClient
    // Does not clone
    public FedexJmsVirtualDistribution getfxJMSClient() {
        return jmsClient;
    }

    private void setupClientValues(fxJMSClient jmsClient) {
        setClientID(jmsClient.getFxJMSClientID());
        user = jmsClient.getFxClientUser();
        password = jmsClient.getFxClientPassword();
    }

    /**
     * Synchronized like getClientID, so a change made on one thread is seen by later connection
     * attempts on other threads.
     */
    public synchronized void setClientID(String clientID) {
        this.clientID = clientID;
    }

    private synchronized String getClientID() {
        return clientID;
    }

    //ConnectionFactory
    public Connection createConnection(String userName, String password) throws JMSException {

        // A pooled connection for the same class and credentials is returned without creating
        // peers and without touching the created count or the refresh list.
        FedexJmsVirtualConnection virtualConnection = getPooledVirtualConnection(
                FedexJmsVirtualConnection.class, userName, password);
        if (virtualConnection != null) {
            return(virtualConnection);
        }

        Connection connection = createConnectionVariant(userName, password,
                BASE_CONNECTION_VARIANT_TYPE);
        // Registered in the pool before being returned, so a later updateVirtualConnectionInPool
        // can mark it available for reuse.
        addVirtualConnectionToPool((FedexJmsVirtualConnection) connection);
        MetricsPublisherBasicClientInfo.SendClientInfo(jmsClient, connection, userName);

        // count this connection in the factory:
        incrementCreatedConnectionsCount();
        addCreatedConnection(connection);

        return(connection);
    }

    /**
     * Records a newly created connection of any variant for the LDAP refresh, and starts the
     * refresh timer on the first.
     */
    protected void addCreatedConnection(Connection connection) {
        // The vector lock keeps this add from running while addActualJMSComponent iterates the
        // list during a refresh.
        synchronized (createdVirtualConnectionVector) {
            createdVirtualConnectionVector.add(connection);
        }

        // Kick off refresh from LDAP process if its not set:
        // This should only be kicked off once on the first call here
        // Checked and set under the factory's lock, so connections made at once start one timer.
        synchronized (this) {
            // A refresh interval of zero disables the timer entirely.
            if (getTimerReference() == null && jmsClient.getRefreshFromLDAPInterval() != 0) {
                setTimerReference(CallbackTimer.SetTimeout(jmsClient.getRefreshFromLDAPInterval(),
                        callback));
            }
        }
    }

    //ConnectionFactory
    public Connection createConnection() throws JMSException {

        // Stored credentials are used only when both are non-empty. For example, user "app" with
        // an empty password falls through to createConnection(null, null), which makes each
        // delegate use its no-argument create method.
        if ((user != null) && (user.length() > 0) && (password != null) && (password.length() > 0)) {
            return createConnection(user, password);
        }
        return createConnection(null, null);
    }

    protected Connection createConnectionVariant(String userName, String password,
            int connectionVariantType) throws JMSException {

        String thisConnectionUserName = userName;
        String thisConnectionPassword = password;

        Vector connectionVector = new Vector();
        VirtualConnectionStatus virtualConnectionStatus = new VirtualConnectionStatus();
        int distroSize;
        JMSException lastException = null;

        // Make a connection for each distribution; collect exception if one produced
        //
        synchronized (jmsClient.getJmsServAndDestCollection()) {
            // Taken once, so the loop below covers only the servers known at this moment.
            distroSize = jmsClient.getJmsServAndDestCollection().size();
        }

        for (int i = 0; i < distroSize; i++) {
            JMSException returnedException = addConnectionAtIndex(userName, password,
                    connectionVariantType, connectionVector, virtualConnectionStatus,
                    i, false);

            // Only the first failure is kept, and it is what the caller receives if the threshold
            // check fails.
            if (lastException == null) {
                lastException = returnedException;
            }
        }

        // Now perform the threshold check:
        // if the ratio of created connections is below the threshold,
        // we will return an exception
        //
        float connectedCount = 0;

        logger.info("Connection status size = " + virtualConnectionStatus.size());

        synchronized (virtualConnectionStatus) {
            for (int i = 0; i < virtualConnectionStatus.size(); i++) {
                if (virtualConnectionStatus.getConnectionStatus(i) == true) {
                    connectedCount++;
                }
            }
        }
        
        // connectedCount is a float, so this is real division: with 3 servers of which 2
        // connected, the ratio is 0.667.
        float connectedRatio = (connectedCount / virtualConnectionStatus.size());
        // The setting is the fraction of servers allowed to fail. With 0.5 the threshold is 0.5,
        // so 1 of 3 connected (0.333) fails the check while 2 of 3 (0.667) passes; with 0, every
        // server must connect.
        float connectedThreshold = 1 - jmsClient.getHideFailedConnectionsThreshold();

        logger.info("Checking connected(" + connectedRatio + ") vs threshold("
                + connectedThreshold + ")");

        // On failure every peer made above is closed, close errors are ignored, and the first
        // collected exception is thrown, or an IllegalStateException if no attempt raised one.
        if (connectedRatio < connectedThreshold) {
            // close the connections we created:
            synchronized (connectionVector) {
                for (int i = 0; i < connectionVector.size(); i++) {
                    try {
                        if (connectionVector.get(i) != null) {
                            ((Connection) connectionVector.get(i)).close();
                        }
                    } catch (JMSException ex) {
                        // continue: we will throw below
                    }
                }
            }
            if (lastException != null) {
                throw lastException;
            } else {
                throw new javax.jms.IllegalStateException("Connection is closed");
            }
        }

        // The wrapper type follows the variant; all three receive the same peer vector, status
        // list, this factory and the caller's credentials.
        switch (connectionVariantType) {
            case BASE_CONNECTION_VARIANT_TYPE:
                return new FedexJmsVirtualConnection(connectionVector, jmsClient, getDecoratorSetClientID(),
                        virtualConnectionStatus, this,
                        thisConnectionUserName, thisConnectionPassword);
            case TOPIC_CONNECTION_VARIANT_TYPE:
                return new FedexJmsVirtualTopicConnection(connectionVector, jmsClient, getDecoratorSetClientID(),
                        virtualConnectionStatus, this,
                        thisConnectionUserName, thisConnectionPassword);
            case QUEUE_CONNECTION_VARIANT_TYPE:
                return new FedexJmsVirtualQueueConnection(connectionVector, jmsClient, getDecoratorSetClientID(),
                        virtualConnectionStatus, this,
                        thisConnectionUserName, thisConnectionPassword);
            default:
                throw new JMSException("Fedex JMS Interal error: " + connectionVariantType);
        }

    }

    /**
     * Creates a peer of the requested variant on delegate i and stores it with its status. With
     * replaceFlag false, the peer and a new status entry are appended, so calls must run for i =
     * 0, 1, 2 in order; with true they overwrite slot i, which must already exist. A failed
     * attempt still fills its slot, with null unless a peer was made before setClientID failed,
     * and returns the JMSException; a RuntimeException is logged with the server URL and rethrown.
     */
    JMSException addConnectionAtIndex(String userName, String password,
            int connectionVariantType, Vector connectionVector, 
            VirtualConnectionStatus virtualConnectionStatus, int i, boolean replaceFlag) {
        // Put a connection in the connection vector at location i
        // Note: the exception is returned to aid the caller, but that exception
        // does not prevent the addition of the connection (or null) in the vector.

        logger.debug("FedexJmsVirtualConnectionFactory:addConnectionAtIndex:Enter method.  "
                + "connection at index " + i + " = " + ((ConnectionFactory) delegateVector.get(i)).toString());

        boolean connectionCreatedFlag = true;
        Connection peer = null;
        JMSException lastException = null;

        try {
            switch (connectionVariantType) {
                case BASE_CONNECTION_VARIANT_TYPE:
                    // A null user name selects the no-argument create, and the password is then
                    // ignored. In the topic and queue cases the delegate must implement the
                    // matching factory interface, or the cast throws ClassCastException, which is
                    // rethrown as a RuntimeException below.
                    if (userName != null) {
                        peer = ((ConnectionFactory) delegateVector.get(i)).createConnection(userName, password);
                    } else {
                        peer = ((ConnectionFactory) delegateVector.get(i)).createConnection();
                    }
                    break;
                case TOPIC_CONNECTION_VARIANT_TYPE:
                    if (userName != null) {
                        peer = ((TopicConnectionFactory) delegateVector.get(i))
                          .createTopicConnection(userName, password);
                    } else {
                        peer = ((TopicConnectionFactory) delegateVector.get(i)).createTopicConnection();
                    }
                    break;
                case QUEUE_CONNECTION_VARIANT_TYPE:
                    if (userName != null) {
                        peer = ((QueueConnectionFactory) delegateVector.get(i))
                          .createQueueConnection(userName, password);
                    } else {
                        peer = ((QueueConnectionFactory) delegateVector.get(i)).createQueueConnection();
                    }
                    break;
                default:
                    throw new JMSException("Fedex JMS Interal error: " + connectionVariantType);
            }

            logger.debug("Created actual connection.");

            try {
                // A non-empty client ID is applied to every peer. Success records that the client
                // ID was set here and copies it back to the client descriptor.
                if ((getClientID() != null) && (getClientID().length() > 0)) {
                    logger.info("Setting client id to " + getClientID());
                    peer.setClientID(getClientID());
                     // System internal use only:
                    setDecoratorSetClientID(true);
                    jmsClient.setFxJMSClientID(getClientID());
                     // end system internal use only:
                }
            } catch (JMSException ex) {
                // A peer that rejects the client ID is closed and the exception is rethrown to the
                // outer catch, so the attempt counts as failed.
                peer.close();
                logger.error("Caught setClientID exception: " + ex.toString());
                throw ex;
            }
        } catch (JMSException ex) {
            logger.error("Caught exception: " + ex.toString());
            lastException = ex;
            connectionCreatedFlag = false;
            // continue: this connection is bad, but we may have others in our vector.
        } catch (RuntimeException r) {
            logger.debug("Caught runtimeException:  " + r + ".  Associated JMS Server URL: "
                    + ((JMSServAndDestCollection.ServAndDest) jmsClient.getJmsServAndDestCollection().get(i)).fxJMSClientServerURL);
            throw r;
        }

        if (replaceFlag) {
            connectionVector.set(i, peer);
            // for a replace (refresh), if a connection failed,
            // invalidate the connection and its sessions
            if (connectionCreatedFlag) {
                // For a refresh the existing status entry at i is updated; a failure also
                // invalidates the sessions tracked for that server.
                virtualConnectionStatus.setConnectionStatusValid(i);
            } else {
                virtualConnectionStatus.setConnectionAndSessionsStatusInvalid(i);
            }
        } else {
            connectionVector.add(peer);

            // Maintain the status of the connection attempt for this connection.
            VirtualConnectionStatus.JMSServerStatus connectionStatus = virtualConnectionStatus.new JMSServerStatus();
            if (connectionCreatedFlag) {
                connectionStatus.connectionValidFlag = true;
            } else {
                connectionStatus.connectionValidFlag = false;
            }

            virtualConnectionStatus.add(connectionStatus);
            logger.debug("added new connection status: " + connectionStatus.connectionValidFlag);
        }

        return lastException;
    }

    // System internal use only:
    // Set when the decorator successfully sets a clientID
    public synchronized void setDecoratorSetClientID(boolean value) {
        this.decoratorSetClientID = value;
    }
    // end System internal use only

    // Returns the first available pooled connection for this type and user,
    // marking it as in use; null if none is available or pooling is disabled
    protected FedexJmsVirtualConnection getPooledVirtualConnection(Class connectionClass,
            String userName, String password) {
        if (jmsClient.getEnableConnectionAndSessionPoolingFlag()) {

            // The key is the class name alone when there is no user, otherwise the class name
            // followed by user name and password, matching addVirtualConnectionToPool. For
            // example, a null user gives just the class name.
            String key = connectionClass.getName();
            if (userName != null) {
                key = key + userName + password;
            }

            synchronized (pooledVirtualConnectionHashMap) {
                Vector pooledConnectionVector = (Vector) pooledVirtualConnectionHashMap.get(key);

                if (pooledConnectionVector == null || pooledConnectionVector.size() == 0) {
                    return null;
                }

                //We have a vector of connections:
                Iterator iter = pooledConnectionVector.iterator();
                while (iter.hasNext()) {
                    // The check and the claim happen under the map lock, so two callers cannot
                    // claim the same connection.
                    FedexJmsVirtualConnection pooledConnection = (FedexJmsVirtualConnection) iter.next();
                    // Scans in insertion order and skips entries in use or in any other state; if
                    // none is available, null sends the caller on to create a new connection.
                    if (pooledConnection.pooledStatus == FedexJmsConnection.POOLED_STATUS_AVAILABLE) {
                        //Take the first connection we find in an available state
                        pooledConnection.pooledStatus = FedexJmsConnection.POOLED_STATUS_IN_USE;
                        incrementPooledVirtualConnectionUseCount();
                        return pooledConnection;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Does nothing when pooling is off. The pooled status is not changed here, so
     * getPooledVirtualConnection hands the connection out only once its status is available.
     */
    protected void addVirtualConnectionToPool(FedexJmsVirtualConnection connection) {
        if (jmsClient.getEnableConnectionAndSessionPoolingFlag() == false) {
            return;
        }

        synchronized (pooledVirtualConnectionHashMap) {
            String key = connection.getClass().getName();
            if (connection.user != null) {
                key = key + connection.user + connection.password;
            }

            // Add to pool but do not change its state
            Vector pooledConnectionVector = (Vector) pooledVirtualConnectionHashMap.get(key);
            // The first connection for a key creates its vector and later ones are appended, so
            // one key can hold several connections for the same credentials.
            if (pooledConnectionVector == null) {
                pooledConnectionVector = new Vector();
                pooledConnectionVector.add(connection);
                pooledVirtualConnectionHashMap.put(key, pooledConnectionVector);
            } else {
                pooledConnectionVector.add(connection);
            }
        }
    }

    /**
     * Called when a pooled connection is given back or found bad: an invalid one is dropped from
     * its key's vector, and any other state is reset to available for the next
     * getPooledVirtualConnection. Unlike the other pool methods, it does not check the pooling
     * flag.
     */
    public void updateVirtualConnectionInPool(FedexJmsVirtualConnection connection) {
        synchronized (pooledVirtualConnectionHashMap) {
            // an invalid connection is removed from the pool
            if (connection.pooledStatus == FedexJmsConnection.POOLED_STATUS_INVALID) {
                String key = connection.getClass().getName();
                if (connection.user != null) {
                    key = key + connection.user + connection.password;
                }

                Vector pooledVirtualConnectionVector
                    = (Vector) pooledVirtualConnectionHashMap.get(key);

                if (pooledVirtualConnectionVector != null) {
                    // A missing vector or an absent entry leaves the map unchanged.
                    pooledVirtualConnectionVector.remove(connection);
                }
            } else {
                // Mark the connection available again
                connection.pooledStatus = FedexJmsConnection.POOLED_STATUS_AVAILABLE;
                logger.debug("Marked connection as AVAILABLE in connection pool.");
            }
        }
    }

    public synchronized int getPooledVirtualConnectionUseCount() {
        return pooledVirtualConnectionUseCount;
    }

    public synchronized void incrementPooledVirtualConnectionUseCount() {
        ++pooledVirtualConnectionUseCount;
    }
    // end Pool code

    public synchronized boolean getDecoratorSetClientID() {
        return decoratorSetClientID;
    }

    /**
     * The counters use the factory lock, the same lock addCreatedConnection holds when it starts
     * the timer.
     */
    public synchronized void incrementCreatedConnectionsCount() {
        ++createdConnectionsCount;
    }

    public synchronized void decrementCreatedConnectionsCount() {
        --createdConnectionsCount;
    }

    public synchronized void setCreatedConnectionsCount(int value) {
        createdConnectionsCount = value;
    }

    public synchronized int getCreatedConnectionsCount() {
        return createdConnectionsCount;
    }

    TimeoutCallbackInterface callback = new TimeoutCallbackInterface() {

        @Override
        public void onTimeout() {

            logger.info("Enter " + "method.  Inspecting for fxClientServerDestRef(s) LDAP info "
                    + "expansion...");

            if (providerUrl.startsWith("ldap://")) {
                InitialDirContext ctx = null;

                try {
                    // Standard JNDI LDAP context factory pointed at the client's provider URL.
                    Hashtable properties = new Hashtable();
                    properties.put("java.naming.factory.initial",
                            "com.sun.jndi.ldap.LdapCtxFactory");
                    properties.put("java.naming.provider.url", providerUrl);
                    ctx = new javax.naming.directory.InitialDirContext(properties);

                    String name = jmsClient.getLookupName();
                    // Reads the entry under the lookup name; its fxJMSClientServerDestRef
                    // attribute holds the server and destination references.
                    Attributes attributes = ctx.getAttributes(name);
                    if (attributes != null) {
                        Attribute serverDestRef = null;

                        // Cleared first, so when the reference attribute is missing nothing is
                        // staged and the else branch runs.
                        setNewJMSServAndDestCollection(null);

                        if ((serverDestRef = attributes.get("fxJMSClientServerDestRef")) != null) {

                            setNewJMSServAndDestCollection(Ldap.getServerDestinationReferences(ctx
                                    , serverDestRef, providerUrl, name
                                    , jmsClient.getJmsServAndDestCollection()));
                        }

                        // Only indexes past the old size are handled: with 2 known servers and 4
                        // read, addActualJMSComponent runs for i = 2 and then i = 3, in ascending
                        // order because addFactoryAtIndex appends. Existing entries are not
                        // rebuilt.
                        if (getNewJMSServAndDestCollection() != null) {
                            logger.debug("serverDestCollection has new entries; size (old/new): ("
                                    + jmsClient.getJmsServAndDestCollection().size() + "/"
                                    + getNewJMSServAndDestCollection().size()
                                    + "), attempting to addActualJMSComponents...");

                            for (int i = jmsClient.getJmsServAndDestCollection().size()
                                    ; i < getNewJMSServAndDestCollection().size(); i++) {

                                logger.debug("serverDestCollection has new entries, attempting to "
                                        + "addActualJMSComponents at index " + i + "...");

                                addActualJMSComponent(i, false);
                            }
                            // Swapped in after the new components are added; a NamingException
                            // inside the loop skips the swap and ends this cycle.
                            jmsClient.setJmsServAndDestCollection(getNewJMSServAndDestCollection());

                        } else {
                            logger.debug("serverDestCollection same size, no expansion.");
                        }
                    }
                } catch (javax.naming.NamingException e) {
                    logger.info("Caught exception during refresh from LDAP: " + e + ".  Aborting "
                            + "this refresh cycle.");
                } finally {
                    if (ctx != null) {
                        try {
                            ctx.close();
                        } catch (javax.naming.NamingException e) {
                        }
                    }
                }
                // re-set:
                if (jmsClient.getRefreshFromLDAPInterval() != 0) {
                    // Rearmed even after a failed cycle, using the interval as it reads now, so an
                    // interval changed to zero stops further refreshes.
                    setTimerReference(CallbackTimer.SetTimeout(jmsClient.getRefreshFromLDAPInterval()
                            , callback));
                }
            }
        }
    };

    public synchronized CallbackTimer.TimeoutAndCallback getTimerReference() {
        return timerReference;
    }

    public synchronized void setTimerReference(CallbackTimer.TimeoutAndCallback item) {
        timerReference = item;
    }

    // used by the refresh from LDAP process to add new destinations to the factory
    public boolean addActualJMSComponent(int i, boolean replaceFlag) throws NamingException {
        if (replaceFlag == true) {
            logger.error("Internal error: replace true!!");
            throw new RuntimeException("FedexJmsVirtualConnectionFactory: Internal error.  Refresh "
                    + "true during call to addActualJMSComponent");
        }
        addFactoryAtIndex(factoryType, i, ssl, getNewJMSServAndDestCollection());

        boolean result = true;
        synchronized (createdVirtualConnectionVector) {
            for (int j = 0; j < createdVirtualConnectionVector.size(); j++) {
                result = ((FedexJmsVirtualConnection) createdVirtualConnectionVector.get(j))
                        .addActualJMSComponent(i, false);
                if (result == false) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Synchronized so the refresh callback and other threads see the same staged collection.
     */
    public synchronized JMSServAndDestCollection getNewJMSServAndDestCollection() {
        return this.newJMSServAndDestCollection;
    }

    public synchronized void setNewJMSServAndDestCollection(JMSServAndDestCollection item) {
        this.newJMSServAndDestCollection = item;
    }

    @Override
    public String toString() {
        // Builds a one-line summary for logs: description, version, client ID and the LDAP
        // attributes of the factory and, when present, of the metrics server and the metrics
        // destination.
        StringBuffer sb = new StringBuffer();
        sb.append(getDecoratorDesc());
        sb.append(" FedexJmsVersion [" + this.getFedexjmsVersion() + ']');
        sb.append(" Decorator provided ClientID [" + this.getClientID() + ']');
        sb.append(" Factory LDAP Attributes [" + jmsClient.attributes + ']');
        if (jmsClient.getMetricsServerInfo() != null) {
            sb.append(" Metrics LDAP Attributes [" + jmsClient.getMetricsServerInfo().attributes + ']');
        }
        if (jmsClient.getMetricsDestination() != null) {
            sb.append(" Metrics Destination LDAP Attributes ["
                    + jmsClient.getMetricsDestination().attributes + ']');
        }
        return sb.toString();
    }

    /**
     * All four createContext overloads throw JMSRuntimeException, so only the Connection API is
     * available through this factory.
     */
    public JMSContext createContext() {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this "
                + "JMS 2.0 method.");
    }

    public JMSContext createContext(int arg0) {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this "
                + "JMS 2.0 method.");
    }

    public JMSContext createContext(String arg0, String arg1) {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this "
                + "JMS 2.0 method.");
    }

    public JMSContext createContext(String arg0, String arg1, int arg2) {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this "
                + "JMS 2.0 method.");
    }
}
