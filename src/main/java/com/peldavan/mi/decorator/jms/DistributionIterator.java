package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DistributionIterator {
    public static Logger logger = LogManager.getLogger(DistributionIterator.class);

    private static final String CONNECTION_ERROR_1 =
            "javax.jms.JMSException: Connection has been terminated by the server",
            CONNECTION_ERROR_3 =
                    "javax.jms.JMSException: Connection has been terminated",
            CONNECTION_ERROR_5 =
                    "javax.jms.IllegalStateException: Connection closed",
            CONNECTION_ERROR_7 =
                    "javax.jms.JMSException: Connection is closed",
            CONNECTION_ERROR_8 =
                    "javax.jms.TransactionRolledBackException: Commit failed due to prior failure or after fault-tolerant switch, transaction rolled back";

    // Exception texts that identify a connection failure.
    private static final String[] CONNECTION_ERROR_ARRAY =
            {
                    CONNECTION_ERROR_1, CONNECTION_ERROR_3, CONNECTION_ERROR_5, CONNECTION_ERROR_7, CONNECTION_ERROR_8
            };

    private static final String CONNECTION_UNAVAILABLE_EXCEPTION_TEXT =
            "Connection status indicates it is unavailable.";

    private Object object;
    private int iterationIndex = 0;
    private Vector objectVector = new Vector();
    private JMSException lastException = null;
    private FedexJmsVirtualDistribution jmsClient;
    private int[] rollbackIndexArray = null;
    private int rollbackCount = 0;
    private IteratorIndex messageHandlerIteratorIndex = null;
    private boolean connectionObjectIteratorFlag;
    private boolean ignoreInactiveConnectionFlag = false;
    private boolean ignoreThresholdFlag = false;
    public ForageHitTrackingCollection forageHitTrackingCollection = null;
    private boolean forConsumerFlag = false;
    private int currentStartingIndex = 0;
    private FedexJmsVirtualConnection connection;
    private FedexJmsVirtualSession session;

    abstract Object onIteration(int iterationIndex, Object object) throws JMSException;

    abstract void rollback(int rollbackIndex, Object object, Vector virtualComponentVector) throws JMSException;

    public DistributionIterator(FedexJmsVirtualDistribution jmsClient,
                                FedexJmsVirtualConnection connection,
                                FedexJmsVirtualSession session) {
        this(jmsClient, connection, session, false);
    }

    public DistributionIterator(FedexJmsVirtualDistribution jmsClient,
                                FedexJmsVirtualConnection connection,
                                FedexJmsVirtualSession session,
                                boolean connectionObjectIteratorFlag) {
        this.jmsClient = jmsClient;
        this.connection = connection;
        this.session = session;
        this.connectionObjectIteratorFlag = connectionObjectIteratorFlag;
        synchronized (jmsClient.getJmsServAndDestCollection()) {
            rollbackIndexArray = new int[jmsClient.getJmsServAndDestCollection().size()];
            currentStartingIndex = 0;
        }
    }

    public void installIterationIndex(IteratorIndex messageHandlerIteratorIndex) {
        this.messageHandlerIteratorIndex = messageHandlerIteratorIndex;
        logger.debug("IteratorIndex installed.  Current value:" + this.messageHandlerIteratorIndex.index);
    }

    public void setForConsumerFlag(boolean flag) {
        forConsumerFlag = flag;
    }

    public boolean getForConsumerFlag() {
        return forConsumerFlag;
    }

    /** The Vector returned by these iterator methods may contain nulls in spots where
     *  a connection was not hit.  It is up to the calling method to handle nulls in the vector.
     */
    Vector iterateFullDistroWithinThreshold(Object object) throws JMSException {
        return iterate(object, false);
    }

    Vector iterateFullDistroIgnoreThreshold(Object object) throws JMSException {
        ignoreThresholdFlag = true;
        return iterate(object, false);
    }

    Vector iterateFullDistroAllOrNothing(Object object) throws JMSException {
        return iterate(object, true);
    }

    Vector iterateActiveDistroAllOrNothing(Object object) throws JMSException {
        ignoreInactiveConnectionFlag = true;
        return iterate(object, true);
    }

    Object iterateUntilSuccess(Object object) throws JMSException {
        lastException = null;
        markStartingPoint();
        rollbackCount = 0;
        Object result = null;

        boolean success = false;
        while (!success) {
            try {
                // Try the clients in the distribution one at a time, but only once around;
                // coming back to the start ends the loop.
                result = distributeToSingle(object, false);
                success = true;
            }
            catch (NonCatastrophicConnectionException nce) {
                // Give up when you come back around to the first distro index.
                logger.debug("Caught NonCatastrophicConnectionException, incrementing distro iterator...");
                incrementIterationIndex();
                if (isBackToStartingIndex()) {
                    logger.debug("back to starting index.");
                    if (lastException != null) {
                        logger.debug("throwing lastException: " + lastException);
                        throw lastException;
                    } else {
                        throw new javax.jms.IllegalStateException("Connection is closed");
                    }
                } else {
                    logger.debug("NOT back to starting index.");
                    if (DistributionIterator.checkConnectionExceptionThreshold(connection, jmsClient)) {
                        throw new javax.jms.IllegalStateException("Connection is closed");
                    } else if (!nce.toString().equals(CONNECTION_UNAVAILABLE_EXCEPTION_TEXT)) {
                        // If a connection is down and we don't know it, this timer should take care of that.
                        connection.setReconnectTimer();
                    }
                }
            } // try
        }

        // Be sure to clear out the objectVector or we could gain a huge amount of memory over time.
        objectVector.clear();
        logger.debug("method exiting normally; result = " + (result == null ? "null" : "not null"));
        return result;
    }

    private Vector iterate(Object object, boolean throwFirstExceptionFlag) throws JMSException {
        objectVector.clear();
        if (connection.virtualConnectionStatus.size() == 0) {
            throw new IllegalStateException("No active Connections in Virtual Distribution");
        }
        lastException = null;
        rollbackCount = 0;
        this.object = object;
        setIterationIndex(0);
        markStartingPoint();

        do {
            try {
                logger.debug("Calling " +
                        getClass().getName().replaceAll("com.peldavan.mi.decorator.jms.", "")
                        + ".distributeToSingle() Using index: " + getIterationIndex());

                distributeToSingle(object, throwFirstExceptionFlag);
                incrementIterationIndex();
            }
            catch (JMSException e) {
                logger.debug("Caught JMSException.  Rethrowing: " + e);
                throw e;
            }
            catch (NonCatastrophicConnectionException e) {
                logger.debug("Caught NonCatastrophicConnectionException.  Incrementing distro index...");
                incrementIterationIndex();
                // Called for its side effect: checks the exception threshold when back at the start.
                if (isBackToStartingIndex()) {
                }
            }
        }
        while (!isBackToStartingIndex());
        logger.info("iteration complete, returning vector...");
        return objectVector;
    }

    class NonCatastrophicConnectionException extends Exception {
        NonCatastrophicConnectionException(String message) {
            super(message);
        }
    }

    private Object distributeToSingle(Object object, boolean throwFirstExceptionFlag)
            throws JMSException, NonCatastrophicConnectionException {

        Object oneObject = null;

        // first check if we have pending replace or add operation and update session
        if (!connectionObjectIteratorFlag &&
                connection.virtualConnectionStatus.getConnectionStatus(getIterationIndex()) &&
                (session.getSessionStatus(getIterationIndex()) == FedexJmsVirtualSession.SESSION_STATUS_PENDING_REPLACE ||
                        session.getSessionStatus(getIterationIndex()) == FedexJmsVirtualSession.SESSION_STATUS_PENDING_ADD)) {
            logger.info("Detected \"Pending\" Session, calling session.addActualJMSComponent(), " +
                    "which will restore/add everything...");
            try {
                session.addActualJMSComponent(getIterationIndex(),
                        session.getSessionStatus(getIterationIndex()) ==
                                FedexJmsVirtualSession.SESSION_STATUS_PENDING_REPLACE
                );
            } catch (NamingException e) {
                throw new JMSException("Problem with addActualJMSComponent" + e.toString());
            }
        }

        boolean hitable;

        // For connection iterators only the Connection status matters; otherwise the Session must be valid too.
        if ((connectionObjectIteratorFlag && connection.virtualConnectionStatus.getConnectionStatus(getIterationIndex())) ||
                (!connectionObjectIteratorFlag &&
                        connection.virtualConnectionStatus.getConnectionStatus(getIterationIndex()) &&
                        session.getSessionStatus(getIterationIndex()) ==
                                FedexJmsVirtualSession.SESSION_STATUS_VALID)
                ) {
            hitable = true;
        } else {
            hitable = false;
        }

        if (hitable) {
            try {
                logger.debug(getClass().getName().replaceAll("com.peldavan.mi.decorator.jms.", "") +
                        ".onIteration(" + getIterationIndex() + ").");
                oneObject = DistributionIterator.this.onIteration(getIterationIndex(), object);
                rollbackIndexArray[rollbackCount] = getIterationIndex();
                rollbackCount++;
            } catch (JMSException e) {
                logger.warn("Caught exception: " + e.toString());
                lastException = e;
                // Decide whether the exception is caused by the connection; if so, mark the connection
                // invalid and either rethrow or let the iteration move on, depending on the flags.
                if (IsConnectionException(e, (Connection) connection.delegateVector.get(getIterationIndex()))) {
                    connection.virtualConnectionStatus.setConnectionAndSessionsStatusInvalid(getIterationIndex());
                    try {
                        // Try to close the delegate; an exception here is benign, so we ignore it.
                        ((Connection) connection.delegateVector.get(getIterationIndex())).close();
                    } catch (JMSException een) {
                    }

                    if (!throwFirstExceptionFlag) {
                        if (getSessionAffinity()) {
                            // With session affinity the exception must reach the caller.
                            throw e;
                        } else if (!ignoreThresholdFlag && DistributionIterator.checkConnectionExceptionThreshold(connection, jmsClient)) {
                            throw new javax.jms.IllegalStateException("Connection is closed");
                        } else {
                            // Some of the connections are valid, but the current one is not.
                            // Throw something that the iteration can catch so that it keeps going.
                            throw new NonCatastrophicConnectionException(CONNECTION_UNAVAILABLE_EXCEPTION_TEXT);
                        }
                    } else {
                        throw e;
                    }
                } else {
                    // Here, the exception is NOT something caused by the connection being
                    // down or otherwise having issues.
                    throw e;
                }
            } finally {
                // This will handle the failure cases as well as the success ones.
                objectVector.add(oneObject);
            }
            return oneObject;
        } else {
            // Here, we aren't even going to try since the connection is known invalid
            objectVector.add(oneObject);
            logger.info("added null object to vector.");
            if (getForConsumerFlag()) {
                forageHitTrackingCollection.trackMiss(getIterationIndex());
            }
            logger.debug("null object path determined by ignoreInactiveConnectionFlag: " +
                    ignoreInactiveConnectionFlag + " and throw firstExceptionFlag: " +
                    throwFirstExceptionFlag
            );
            if (ignoreInactiveConnectionFlag) {
                throw new NonCatastrophicConnectionException(CONNECTION_UNAVAILABLE_EXCEPTION_TEXT);
            } else if (!throwFirstExceptionFlag) {
                throw new NonCatastrophicConnectionException(CONNECTION_UNAVAILABLE_EXCEPTION_TEXT);
            } else {
                throw new JMSException(CONNECTION_UNAVAILABLE_EXCEPTION_TEXT);
            }
        }
    }

    public static boolean IsConnectionException(JMSException e, Connection connection) {
        if (connection == null) {
            // Return true just to be safe.
            return true;
        }
        boolean connectionExceptionFlag = false;

        for (int i = 0; i < CONNECTION_ERROR_ARRAY.length; i++) {
            if (e.toString().equals(CONNECTION_ERROR_ARRAY[i])) {
                logger.info("Identified exception as related to connection exception: " + e.toString());
                connectionExceptionFlag = true;
                break;
            }
        }
        if (!connectionExceptionFlag) {
            // As a last check, try to get the client ID; if that fails, the connection is unusable.
            try {
                connection.getClientID();
            } catch (JMSException ce) {
                connectionExceptionFlag = true;
            }
        }
        return connectionExceptionFlag;
    }

    /**
     * This method checks for exceptions to throw to the JMS application, unless the iteration
     * ignores the threshold (as closes do)
     *
     * @throws JMSException if any of the following occur:
     *                      <ul>
     *                      <li>insufficient active connections</li>
     *                      </ul>
     */
    private void checkForExceptions() throws JMSException {
        if (!ignoreThresholdFlag && DistributionIterator.checkConnectionExceptionThreshold(connection, jmsClient)) {
            for (int i = 0; i < rollbackCount; i++) {
                try {
                    logger.debug("Calling rollback() using index: " + i);
                    rollback(rollbackIndexArray[i], object, objectVector);
                } catch (Exception e) {
                    logger.info("Ignoring rollback exception: " + e);
                }
            }
            if (lastException != null) {
                throw lastException;
            } else {
                throw new javax.jms.IllegalStateException("Connection is closed");
            }
        }
    }

    public static boolean checkConnectionExceptionThreshold(FedexJmsVirtualConnection connection,
                                                            FedexJmsVirtualDistribution jmsClient) {
        // Check whether the ratio of valid connections has fallen below the allowed threshold.
        float connectionCount = 0.0f;
        for (int i = 0; i < connection.virtualConnectionStatus.size(); i++) {
            if (connection.virtualConnectionStatus.getConnectionStatus(i)) {
                connectionCount = connectionCount + 1.0f;
            }
        }
        float connectedRatio = connectionCount / connection.virtualConnectionStatus.size();
        float connectedThreshold = 1.0f - jmsClient.getHideFailedConnectionsThreshold();

        return (connectedRatio < connectedThreshold);
    }

    /* ---------------------------------------------------------------------------
     * Purpose:
     * This increments the index for the current iteration as part of the loop,
     * either within the iteration code or the single code.
     * ---------------------------------------------------------------------------
     */
    public synchronized void incrementIterationIndex() {
        if (getSessionAffinity()) {
            // Nothing is done here if session affinity is true.
            logger.debug("Session affinity is true, index unchanged: " + getIterationIndex() + ".");
            return;
        }

        int originalIndex = getIterationIndex();
        int index = originalIndex;
        // Increment the index.
        index++;

        // Reset if at end of list.
        if (index >= connection.virtualConnectionStatus.size()) {
            index = 0;
        }

        // For consumers, let the forage hit tracking pick the index with the best chance of a hit.
        if (getForConsumerFlag()) {
            ForageHitTrackingCollection.BestChanceResult bestChanceResult =
                    forageHitTrackingCollection.incrementToBestChance(index);
            index = bestChanceResult.index;
            if (bestChanceResult.foundDownConnectionFlag && !DistributionIterator.checkConnectionExceptionThreshold(connection, jmsClient)) {
                // If we found a connection that wasn't up, start the reconnect timer,
                // but only while enough connections are still up.
                connection.setReconnectTimer();
            }
        }

        setIterationIndex(index);
        logger.debug("Changed index from " + originalIndex + " to " + getIterationIndex() + ".");
    }

    /**
     * Derived classes should override this to cause a particular individual message handler to take
     * session affinity with respect to the published distribution.
     */
    protected boolean getSessionAffinity() {
        return false;
    }

    /**
     * Returns the iterator index to the calling method.
     * This is the shared message handler index if one is installed, otherwise this iterator's own index.
     *
     * @return the iteration index
     */
    public synchronized int getIterationIndex() {
        if (messageHandlerIteratorIndex != null) {
            return messageHandlerIteratorIndex.index;
        } else {
            return iterationIndex;
        }
    }

    // Sets the shared message handler index if one is installed, otherwise this iterator's own index.
    public void setIterationIndex(int value) {

        if (messageHandlerIteratorIndex != null) {
            messageHandlerIteratorIndex.index = value;
        } else {
            iterationIndex = value;
        }

    }

    private boolean isBackToStartingIndex() throws JMSException {
        boolean result = (getIterationIndex() == currentStartingIndex);
        if (result) {
            checkForExceptions();
        }
        return result;
    }

    /**
     * This call should be given immediately before beginning a real working iteration.
     */
    public void markStartingPoint() {
        currentStartingIndex = getIterationIndex();
    }
}
