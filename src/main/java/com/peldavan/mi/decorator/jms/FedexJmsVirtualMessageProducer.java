/*
 * Keeps one provider producer per server in the inherited delegateVector. messageSentCountVector,
 * topicsMetricsVector and queuesMetricsVector are kept at the same indices. Every send form runs
 * through virtualSend. It throttles the send, unwraps a proxied message and applies the client's
 * conversion. It then either fans the message out through a new SendIterator with all-or-nothing
 * semantics or hands it to the shared base iterator, which tries servers until one succeeds. In a
 * transacted session SendIterator records each server session that handled a message in the
 * session's map. setTransactedSessionMode stops one transaction from mixing fan-out with
 * single-server sends. Settings are fixed at construction and applied to each producer, including
 * ones created later by addActualJMSComponent.
 */
package com.peldavan.mi.decorator.jms;

import com.peldavan.ess.util.GovernTPS;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Vector;

import javax.jms.CompletionListener;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Virtual producer over one actual producer per server. A queue message goes to one server, chosen
 * by the distribution iterator (failing over to the next); a topic message goes to every server,
 * unless the client distributes topics SingleViaRoundRobin. Delivery mode, time to live,
 * compression and preserve-undelivered come from the client, as in FedexJmsMessageProducer.
 */
public class FedexJmsVirtualMessageProducer extends BatchMessageHandler implements MessageProducer
{
    public static Logger logger = LogManager.getLogger(FedexJmsVirtualMessageProducer.class);

    /**
     * Default target when a send names no destination, and the value getDestination returns.
     */
    protected FedexJmsVirtualDestination destination;
    protected String destinationName;
    /**
     * Read once from the client. Every send passes these values to the provider, whatever the
     * caller supplies.
     */
    private long decoratedTimeToLive;
    private int decoratedDeliveryMode;
    /**
     * Default priority. Each send passes its priority in the args array, so setPriority needs no
     * push to the existing producers.
     */
    private int priority;
    /**
     * Kept so that applySettings gives producers created later the same values as the live ones.
     */
    private boolean disableMessageID = false;
    private boolean disableMessageTimestamp = false;
    private boolean usingMessageCompression;
    private boolean usingPreserveUndelivered;
    /**
     * check() runs at the start of every send form, including the publish forms of subclasses.
     */
    private GovernTPS governTPS = new GovernTPS();

    /** Messages sent through each server, indexed like delegateVector. */
    private Vector messageSentCountVector = new Vector();

    public FedexJmsVirtualMessageProducer(Vector producerVector,
                                          FedexJmsVirtualDistribution jmsClient,
                                          String destinationName,
                                          FedexJmsVirtualDestination destination,
                                          Vector serverNameVector,
                                          FedexJmsVirtualSession session) throws JMSException
    {
        super(producerVector, jmsClient, session.messageHandlerIteratorIndex, session);
        this.serverNameVector = serverNameVector;
        this.destinationName = destinationName;
        this.destination = destination;

        decoratedDeliveryMode = jmsClient.getFxJMSClientDeliveryModeAsInt();
        decoratedTimeToLive = jmsClient.getFxClientTimeToLive();
        priority = jmsClient.getFxJMSClientPriority();
        usingMessageCompression = jmsClient.getFxJMSClientCompress();
        usingPreserveUndelivered = jmsClient.getFxJMSClientPreserveUndelivered();
        // With no configured maximum, setTPS is never called and the governor stays unlimited.
        if (jmsClient.getFxClientMaxSendsPerSecond() != null)
            governTPS.setTPS(jmsClient.getFxClientMaxSendsPerSecond());

        // A zero counter is added for every slot, even a null one, so counter indices stay equal
        // to producer indices.
        for (int i = 0; i < delegateVector.size(); i++)
        {
            messageSentCountVector.add(Long.valueOf(0));
            // A null entry is a server that was down; addActualJMSComponent fills it later.
            if (delegateVector.get(i) != null)
                applySettings((MessageProducer) delegateVector.get(i));
        }
    }

    /**
     * Overrides the base hook, so iterations that the base class drives call
     * SendIterator.onIteration.
     */
    DistributionIterator getDistributionIterator()
    {
        return new SendIterator(jmsClient);
    }

    /**
     * The priority set here is only a default, since every send passes its own.
     */
    private void applySettings(MessageProducer producer) throws JMSException
    {
        producer.setDeliveryMode(decoratedDeliveryMode);
        producer.setTimeToLive(decoratedTimeToLive);
        producer.setPriority(priority);
        producer.setDisableMessageID(disableMessageID);
        producer.setDisableMessageTimestamp(disableMessageTimestamp);
    }

    /**
     * Returns a copy of the per-server sent counts, in server order.
     */
    public synchronized Vector getMessageSentCounts()
    {
        // The copy is made under the same lock that countSent takes, so a caller sees a consistent
        // snapshot while sends keep counting.
        return new Vector(messageSentCountVector);
    }

    private synchronized void countSent(int index)
    {
        // A Long cannot change, so the slot gets a new object, e.g. 4 becomes 5. The lock stops
        // two concurrent sends through one server from both reading 4 and writing 5.
        messageSentCountVector.set(index, Long.valueOf(((Long) messageSentCountVector.get(index)).longValue() + 1));
    }

    public void send(Message message) throws JMSException
    {
        virtualSend(null, message, priority);
    }

    /**
     * Only priority is taken from the caller; delivery mode and time to live stay as configured.
     */
    public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
        virtualSend(null, message, priority);
    }

    /**
     * The caller's destination replaces the default for this message only; delivery mode and time
     * to live still come from configuration.
     */
    public void send(Destination destination, Message message) throws JMSException
    {
        virtualSend(destination, message, priority);
    }

    public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
    {
        virtualSend(destination, message, priority);
    }

    private void virtualSend(Destination destinationParm, Message messageParm, int priority) throws JMSException
    {
        governTPS.check();
        // A proxied message carries the real message as an object property, and that real message
        // is what the providers are given.
        Message message = (messageParm instanceof Proxy ? (Message) messageParm.getObjectProperty("__FedexJMSInteralObject") : messageParm);
        // Uses the single-server producer's static conversion, with the compression and
        // preserve-undelivered flags read at construction.
        message = FedexJmsMessageProducer.convertAndOrSetDecoratedMessageProperties(message, jmsClient, session,
                                                usingMessageCompression, usingPreserveUndelivered);

        Destination virtualDestination = null;
        if (destinationParm != null)
        {
            // The client checks the caller's destination before the session maps it to its virtual
            // form.
            jmsClient.validateDestinationCorrelation(destinationParm);
            virtualDestination = session.getVirtualDestination(destinationParm);
        }
        // onIteration reads this array by position: 0 is the virtual destination (null means the
        // producer's own), 1 is the message and 2 is the priority.
        Object[] args = { virtualDestination, message, Integer.valueOf(priority) };
        // target only picks the branch. A named Topic, or when none is named this producer's own
        // destination, decides whether the message goes to every server.
        Destination target = (virtualDestination != null) ? virtualDestination : destination;

        if ((target instanceof Topic) &&
            !jmsClient.getFxJMSClientDistributeToTopicAllOrSingle().equals("SingleViaRoundRobin"))
        {
            // In a transaction, fan-out needs all-or-nothing mode. setTransactedSessionMode throws
            // if the transaction already sends with affinity.
            if (session.transacted)
                setTransactedSessionMode(FedexJmsVirtualSession.JMLD_TRANSACTED_SESSION_MODE_PRODUCE_TO_ALL_OR_NOTHING_TOPIC);
            // Fan-out builds its own iterator, so the shared base iterator's position is left
            // unchanged by topic sends.
            new SendIterator(jmsClient).iterateFullDistroAllOrNothing(args);
        }
        else
        {
            // A transacted single-server send asks for affinity. The mode itself is recorded by
            // onIteration, and only once a send succeeds.
            if (session.transacted)
                setTransactedSessionMode(FedexJmsVirtualSession.JMLD_TRANSACTED_SESSION_MODE_PRODUCE_WITH_AFFINITY);
            // Starts at the current position and moves to the next server when a send fails.
            baseDistributionIterator.iterateUntilSuccess(args);
            // A transaction keeps its server; virtualCommit moves the index on.
            if (!session.transacted)
            {
                // Outside a transaction the next send starts one server later, e.g. after server 0
                // succeeds the following send starts at server 1.
                baseDistributionIterator.markStartingPoint();
                baseDistributionIterator.incrementIterationIndex();
            }
        }
    }

    /**
     * A transaction either sends to single servers with affinity or to all servers of a topic,
     * never both.
     */
    private void setTransactedSessionMode(int mode) throws JMSException
    {
        // Uses the same mutex as onIteration, so the mode cannot change between this check and a
        // send recording itself.
        synchronized (session.transactedSessionsThatHandledMessagesHashMapMutex)
        {
            int current = session.jmldTransactedSessionMode;
            // A mode of neither kind means the transaction has produced nothing yet, so either
            // request passes. For example, a current mode of affinity with all-or-nothing
            // requested throws, and the error names both modes.
            if ((current == FedexJmsVirtualSession.JMLD_TRANSACTED_SESSION_MODE_PRODUCE_WITH_AFFINITY ||
                 current == FedexJmsVirtualSession.JMLD_TRANSACTED_SESSION_MODE_PRODUCE_TO_ALL_OR_NOTHING_TOPIC) &&
                current != mode)
            {
                throw new FedexJmsVirtualDistroException(
                        FedexJmsVirtualSession.jmldTransactedSessionModeStringArray[current],
                        FedexJmsVirtualSession.jmldTransactedSessionModeStringArray[mode]);
            }
            // Affinity is not stored here; onIteration sets it after a successful send, together
            // with the session that was used.
            if (mode == FedexJmsVirtualSession.JMLD_TRANSACTED_SESSION_MODE_PRODUCE_TO_ALL_OR_NOTHING_TOPIC)
                session.jmldTransactedSessionMode = mode;
        }
    }

    /**
     * One send attempt per call. i indexes both delegateVector and the session's own
     * delegateVector, so the producer and its session belong to the same server.
     */
    private class SendIterator extends DistributionIterator
    {
        SendIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient, FedexJmsVirtualMessageProducer.this.session.connection, FedexJmsVirtualMessageProducer.this.session);
        }

        public Object onIteration(int i, Object argsObject) throws JMSException
        {
            Object[] args = (Object[]) argsObject;
            MessageProducer producer = (MessageProducer) delegateVector.get(i);
            // Without a caller destination the producer's own destination is used. Otherwise the
            // virtual destination is mapped to the provider destination for server i.
            if (args[0] == null)
                producer.send((Message) args[1], decoratedDeliveryMode, ((Integer) args[2]).intValue(), decoratedTimeToLive);
            else
                producer.send(getDelegateDestination((Destination) args[0], i), (Message) args[1],
                              decoratedDeliveryMode, ((Integer) args[2]).intValue(), decoratedTimeToLive);
            // Counted only after send returns, so a failed attempt adds nothing.
            countSent(i);

            if (session.transacted)
            {
                synchronized (session.transactedSessionsThatHandledMessagesHashMapMutex)
                {
                    // The key is the index as a string, so repeated sends through one server keep
                    // a single entry.
                    Session actualSession = (Session) session.delegateVector.get(i);
                    session.transactedSessionsThatHandledMessagesHashMap.put(Integer.toString(i), session.new SessionAndIndex(actualSession, i));
                    // An all-or-nothing transaction keeps that mode. Otherwise the first server to
                    // succeed becomes the affinity session, and later successes do not replace it.
                    if (session.jmldTransactedSessionMode != FedexJmsVirtualSession.JMLD_TRANSACTED_SESSION_MODE_PRODUCE_TO_ALL_OR_NOTHING_TOPIC)
                    {
                        session.jmldTransactedSessionMode = FedexJmsVirtualSession.JMLD_TRANSACTED_SESSION_MODE_PRODUCE_WITH_AFFINITY;
                        if (session.producerSessionWithAffinity == null)
                            session.producerSessionWithAffinity = actualSession;
                    }
                }
            }
            return producer;
        }

        public void rollback(int i, Object junk, Vector types) throws JMSException
        {
            // A sent message cannot be taken back outside a transaction.
        }

        /**
         * True only after a transacted single-server send has recorded its session.
         */
        protected boolean getSessionAffinity()
        {
            return ((session.jmldTransactedSessionMode == FedexJmsVirtualSession.JMLD_TRANSACTED_SESSION_MODE_PRODUCE_WITH_AFFINITY)
                    && (session.producerSessionWithAffinity != null));
        }
    }

    /**
     * Closes the producer on every server, ignoring the iterator's threshold. The finally block
     * removes this producer from both session collections even if a close throws.
     */
    public void close() throws JMSException
    {
        try
        {
            new CloseIterator(jmsClient).iterateFullDistroIgnoreThreshold(null);
        }
        finally
        {
            synchronized (session.batchMessageHandlerHashSet)
            {
                session.batchMessageHandlerHashSet.remove(this);
            }
            session.createdVirtualProducerVector.remove(this);
        }
    }

    private class CloseIterator extends DistributionIterator
    {
        CloseIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient, FedexJmsVirtualMessageProducer.this.session.connection, FedexJmsVirtualMessageProducer.this.session);
        }

        public Object onIteration(int i, Object junk) throws JMSException
        {
            // Servers that were down have null slots and are skipped.
            if (delegateVector.get(i) != null)
                ((MessageProducer) delegateVector.get(i)).close();
            return null;
        }

        public void rollback(int i, Object junk, Vector types) throws JMSException
        {
            // nothing to rollback on a producer close()
        }
    }

    /**
     * Creates the actual producer for a restored (replaceFlag) or added server. A failure marks
     * the connection and sessions at that index invalid and returns false.
     */
    public boolean addActualJMSComponent(int index, boolean replaceFlag)
    {
        try
        {
            // The producer is created on the session at the same index, aimed at that server's
            // provider destination.
            MessageProducer producer = ((Session) session.delegateVector.get(index)).createProducer(getDelegateDestination(destination, index));
            applySettings(producer);
            if (replaceFlag)
            {
                // A restored server reuses its slot, so its counter and metrics maps keep their
                // values.
                delegateVector.set(index, producer);
            }
            else
            {
                // A new server adds one entry to delegateVector and one to each per-server vector.
                delegateVector.add(index, producer);
                synchronized (this)
                {
                    messageSentCountVector.add(Long.valueOf(0));
                }
                topicsMetricsVector.add(new HashMap());
                queuesMetricsVector.add(new HashMap());
            }
        }
        catch (JMSException e)
        {
            logger.warn("Problem on createProducer(): " + e + ".  Marking connecting as invalid.");
            // On failure the connection and sessions at this index are marked invalid and the
            // provider connection is closed. A close error is swallowed so the method still
            // returns false.
            session.connection.virtualConnectionStatus.setConnectionAndSessionsStatusInvalid(index);
            try {((Connection) session.connection.delegateVector.get(index)).close();}
            catch (JMSException jmse) {;}
            return false;
        }
        return true;
    }

    public Destination getDestination() throws JMSException
    {
        return destination;
    }

    /**
     * Stored for producers created later and applied now to each live producer.
     */
    public void setDisableMessageID(boolean value) throws JMSException
    {
        disableMessageID = value;
        for (int i = 0; i < delegateVector.size(); i++)
            if (delegateVector.get(i) != null)
                ((MessageProducer) delegateVector.get(i)).setDisableMessageID(value);
    }

    public boolean getDisableMessageID() throws JMSException
    {
        return disableMessageID;
    }

    public void setDisableMessageTimestamp(boolean value) throws JMSException
    {
        disableMessageTimestamp = value;
        for (int i = 0; i < delegateVector.size(); i++)
            if (delegateVector.get(i) != null)
                ((MessageProducer) delegateVector.get(i)).setDisableMessageTimestamp(value);
    }

    public boolean getDisableMessageTimestamp() throws JMSException
    {
        return disableMessageTimestamp;
    }

    /**
     * The argument is ignored: the configured delivery mode cannot be overridden.
     */
    public void setDeliveryMode(int deliveryMode) throws JMSException
    {
    }

    public int getDeliveryMode() throws JMSException
    {
        return decoratedDeliveryMode;
    }

    public void setPriority(int defaultPriority) throws JMSException
    {
        priority = defaultPriority;
    }

    public int getPriority() throws JMSException
    {
        return priority;
    }

    /**
     * The argument is ignored: the configured time to live cannot be overridden.
     */
    public void setTimeToLive(long timeToLive) throws JMSException
    {
    }

    public long getTimeToLive() throws JMSException
    {
        return decoratedTimeToLive;
    }

    public String toString()
    {
        // The counts print in server order, e.g. [2, 2, 1].
        return getDecoratorDesc() + " Messages sent per server: " + getMessageSentCounts();
    }

    /**
     * JMSRuntimeException is unchecked, so these JMS 2.0 methods fail even for callers that catch
     * only JMSException.
     */
    public void send(Message arg0, CompletionListener arg1) throws JMSException {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }

    public void send(Destination arg0, Message arg1, CompletionListener arg2) throws JMSException {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }

    public void send(Message arg0, int arg1, int arg2, long arg3, CompletionListener arg4) throws JMSException {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }

    public void send(Destination arg0, Message arg1, int arg2, int arg3, long arg4, CompletionListener arg5) throws JMSException {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }

    public long getDeliveryDelay() throws JMSException {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }

    public void setDeliveryDelay(long arg0) throws JMSException {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }
}
