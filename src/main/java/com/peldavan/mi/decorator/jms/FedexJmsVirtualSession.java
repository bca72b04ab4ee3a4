/*
 * Presents many actual JMS sessions, one per server index, as a single javax.jms Session. Each
 * operation builds a small DistributionIterator subclass. Its onIteration makes the call on the
 * delegate session at an index, and its rollback undoes the result at that index. The results,
 * either one object or a vector, are wrapped in virtual producers, consumers, subscribers,
 * browsers or destinations and recorded in per-kind vectors. closeSessionChildren walks those
 * vectors on close, and addActualJMSComponent walks them when an actual session is added or
 * replaced, with sessionStatusVector holding each index's state. Transacted commits run through
 * virtualCommit according to jmldTransactedSessionMode, while a daemon listener thread polls the
 * active consumers and a callback timer flags timed-out affinity commits.
 */
package com.peldavan.mi.decorator.jms;

import com.peldavan.ess.util.CallbackTimer;
import com.peldavan.ess.util.TimeoutCallbackInterface;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.JMSRuntimeException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Inherits jmsClient, serverNameVector, buildDestinationName, getDecoratorDesc and the
 * getDelegateDestination, getDelegateTopic and getDelegateQueue lookups from its base class; every
 * inner iterator here calls those inherited members.
 */
public class FedexJmsVirtualSession extends FedexJmsVirtualCommon implements Session
{

    public static Logger logger =
                           LogManager.getLogger(FedexJmsVirtualSession.class);

    /**
     * Holds one actual Session per server index. The index is the one used for sessionStatusVector
     * and for the connection's own delegateVector. The iterators reach the delegate for an index
     * through this vector, and addActualJMSComponent replaces or appends entries in it.
     */
    protected Vector delegateVector;

    /**
     * Owning virtual connection, which supplies the actual connections, the pending-session status
     * tracking, the session pool and the list of created sessions that close() edits.
     */
    FedexJmsVirtualConnection connection;

    /**
     * Producers and consumers created here, guarded by the set's own monitor. After a commit,
     * virtualCommit takes one handler from this set and advances its distribution iterator.
     */
    HashSet batchMessageHandlerHashSet = new HashSet();
    /**
     * Consumers polled by the listener thread. The set's monitor guards each polling pass, and it
     * is also the object the thread waits on, so a notify on it ends an idle wait early.
     */
    HashSet activeMessageListenerHashSet = new HashSet();
    /**
     * Actual sessions that took part in the current transaction, stored as SessionAndIndex values.
     * virtualCommit commits them while holding the mutex below. A commit that succeeds on some
     * session empties the map, and so do rollback, recover and closeSessionChildren.
     */
    HashMap transactedSessionsThatHandledMessagesHashMap = new HashMap();
    Object transactedSessionsThatHandledMessagesHashMapMutex = new Object();

    IteratorIndex messageHandlerIteratorIndex = new IteratorIndex();

    /**
     * Only when this is true does commit() do any work; for other sessions commit is a no-op.
     */
    boolean batchSessionFlag;
    boolean transacted;

    /**
     * Per-index status values stored in sessionStatusVector. The restore paths compare them with
     * equals, so the identity of the Integer objects does not matter.
     */
    public static final Integer SESSION_STATUS_INVALID =
                                new Integer(0);
    public static final Integer SESSION_STATUS_PENDING_REPLACE =
                                new Integer(1);
    public static final Integer SESSION_STATUS_PENDING_ADD =
                                new Integer(2);
    public static final Integer SESSION_STATUS_VALID =
                                new Integer(3);
    /**
     * One status per server index. The constructor fills it with VALID, and addPendingAddSession
     * or addInvalidAddSession grow it. setSessionStatus and getSessionStatus read and write it
     * under this session's monitor.
     */
    Vector sessionStatusVector = new Vector();

    /**
     * The same object as this. It lets the inner iterators and anonymous classes hand the outer
     * session to DistributionIterator and to the connection's status lookups.
     */
    FedexJmsVirtualSession thisSessionReference;

    /**
     * Children created by this session, one vector per kind. closeSessionChildren closes and
     * empties them, and addActualJMSComponent asks each one to rebuild itself for a new or
     * replaced index.
     */
    Vector createdVirtualConsumerVector =
                    new Vector();
    Vector createdVirtualDurableSubscriberVector =
                    new Vector();
    Vector createdVirtualProducerVector =
                    new Vector();
    Vector createdVirtualQueueBrowserVector =
                    new Vector();
    Vector createdVirtualTopicVector =
                    new Vector();
    Vector createdVirtualQueueVector =
                    new Vector();
    Vector createdVirtualTemporaryTopicVector =
                    new Vector();
    Vector createdVirtualTemporaryQueueVector =
                    new Vector();

    /**
     * Daemon thread running runnableListener. The stop flag and the still-active flag below
     * coordinate its start and stop through synchronized accessors; the flags start as stopped and
     * inactive.
     */
    public Thread listenerThread = null;
    private boolean listenerThreadStopFlag = true;
    private boolean listenerThreadStillActive = false;

    /**
     * Stored as passed in. addActualJMSComponent builds new actual sessions from the client-wide
     * acknowledge mode, not from this value.
     */
    int acknowledgeMode;

    /**
     * Commit strategies for virtualCommit, held in jmldTransactedSessionMode. UNDETERMINED is
     * restored after a commit that succeeds on at least one session, and on rollback, recover and
     * closing of children.
     */
    public static final int JMLD_TRANSACTED_SESSION_MODE_UNDETERMINED = 0;
    public static final int JMLD_TRANSACTED_SESSION_MODE_CONSUME = 1;
    public static final int JMLD_TRANSACTED_SESSION_MODE_PRODUCE_WITH_AFFINITY = 2;
    public static final int JMLD_TRANSACTED_SESSION_MODE_PRODUCE_TO_ALL_OR_NOTHING_TOPIC = 3;

    public int jmldTransactedSessionMode = JMLD_TRANSACTED_SESSION_MODE_UNDETERMINED;
    /**
     * The session that mode PRODUCE_WITH_AFFINITY commits first. It is cleared together with the
     * mode.
     */
    public Session producerSessionWithAffinity = null;
    /**
     * Set by recover() while the listener thread is active. run() then skips its automatic
     * acknowledge.
     */
    public boolean recoveredFlag = false;

    public static final String JMLD_TRANSACTED_SESSION_MODE_UNDETERMINED_STRING =
                               "JMLD_TRANSACTED_SESSION_MODE_UNDETERMINED";
    public static final String JMLD_TRANSACTED_SESSION_MODE_CONSUME_STRING =
                               "JMLD_TRANSACTED_SESSION_MODE_CONSUME";
    public static final String JMLD_TRANSACTED_SESSION_MODE_PRODUCE_WITH_AFFINITY_STRING =
                               "JMLD_TRANSACTED_SESSION_MODE_PRODUCE_WITH_AFFINITY";
    public static final String JMLD_TRANSACTED_SESSION_MODE_PRODUCE_TO_ALL_OR_NOTHING_TOPIC_STRING =
                               "JMLD_TRANSACTED_SESSION_MODE_PRODUCE_TO_ALL_OR_NOTHING_TOPIC";

    /**
     * Indexed by the mode values above, so element i names mode i; for example, mode 2 gives the
     * PRODUCE_WITH_AFFINITY string.
     */
    public static final String[] jmldTransactedSessionModeStringArray =
    {
        JMLD_TRANSACTED_SESSION_MODE_UNDETERMINED_STRING,
        JMLD_TRANSACTED_SESSION_MODE_CONSUME_STRING,
        JMLD_TRANSACTED_SESSION_MODE_PRODUCE_WITH_AFFINITY_STRING,
        JMLD_TRANSACTED_SESSION_MODE_PRODUCE_TO_ALL_OR_NOTHING_TOPIC_STRING
    };

    /**
     * Listener and messages used by run(), which delivers each element of the collection to the
     * listener and then removes this session from connectionConsumerForThisRun's running sessions.
     * run() dereferences all three fields directly, so they must be set before it is called.
     */
    public MessageListener distinguishedMessageListener = null;
    public Vector distinguishedMessageCollection = new Vector();
    public FedexJmsVirtualConnection.VirtualConnectionConsumer connectionConsumerForThisRun = null;



    /**
     * Creates no actual sessions, since delegateVector arrives already built. It only records its
     * arguments and sizes the status list to the configured server entries.
     */
    FedexJmsVirtualSession(Vector delegateVector,
                           FedexJmsVirtualDistribution jmsClient,
                           Vector serverNameVector,
                           FedexJmsVirtualConnection connection,
                           boolean batchSessionFlag,
                           boolean transacted,
                           int acknowledgeMode)
    {
        super(delegateVector, jmsClient);

        logger.info("Constructor called, transacted = " + transacted);

        this.delegateVector = delegateVector;
        this.serverNameVector = serverNameVector;
        this.connection = connection;
        this.batchSessionFlag = batchSessionFlag;
        this.transacted = transacted;
        this.acknowledgeMode = acknowledgeMode;

        thisSessionReference = this;

        // Adds one status slot per configured server-and-destination entry; for example, three
        // entries give [VALID, VALID, VALID].
        for (int i = 0; i < jmsClient.getJmsServAndDestCollection().size(); i++)
        {
            sessionStatusVector.add(SESSION_STATUS_VALID);
        }

        connection.getServerNames();

    }

    /**
     * Message factories run through iterateUntilSuccess, which yields a single object rather than
     * a vector; the result is cast to the requested message type.
     */
    public BytesMessage createBytesMessage() throws JMSException
    {
        CreateBytesMessageIterator createBytesMessageIterator =
                                   new CreateBytesMessageIterator(jmsClient);
        return((BytesMessage) createBytesMessageIterator.iterateUntilSuccess(null));
    }
    /**
     * Follows the pattern every iterator here uses: onIteration performs the call on
     * delegateVector.get(index) with the argument given to the iterate method, and rollback undoes
     * the result at index in the vector it is handed. Plain message creation leaves nothing to
     * undo.
     */
    private class CreateBytesMessageIterator extends DistributionIterator
    {

        CreateBytesMessageIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        public Object onIteration(int index,Object junk) throws JMSException
        {
            return(((Session) delegateVector.get(index)).createBytesMessage());
        }

        public void rollback(int index,Object junk,Vector trash) throws JMSException
        {
            // Nothing to do
        }
    }

    /**
     * Same flow as createBytesMessage, producing a MapMessage from the delegate call.
     */
    public MapMessage createMapMessage() throws JMSException
    {
        CreateMapMessageIterator createMapMessageIterator =
                                 new CreateMapMessageIterator(jmsClient);
        return((MapMessage) createMapMessageIterator.iterateUntilSuccess(null));
    }
    private class CreateMapMessageIterator extends DistributionIterator
    {

        CreateMapMessageIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        public Object onIteration(int index,Object junk) throws JMSException
        {
            return(((Session) delegateVector.get(index)).createMapMessage());
        }

        public void rollback(int index,Object junk,Vector trash) throws JMSException
        {
            // Nothing to do
        }
    }

    /**
     * Same flow, producing a plain Message with no body.
     */
    public Message createMessage() throws JMSException
    {
        CreateMessageIterator createMessageIterator =
                              new CreateMessageIterator(jmsClient);
        return((Message) createMessageIterator.iterateUntilSuccess(null));
    }
    private class CreateMessageIterator extends DistributionIterator
    {

        CreateMessageIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,connection,thisSessionReference);
        }

        public Object onIteration(int index,Object junk) throws JMSException
        {
            return(((Session) delegateVector.get(index)).createMessage());
        }

        public void rollback(int index,Object junk,Vector trash) throws JMSException
        {
            // Nothing to do
        }
    }

    /**
     * Creates an object message with no payload; the overload below fills one in afterwards.
     */
    public ObjectMessage createObjectMessage() throws JMSException
    {
        CreateObjectMessageIterator createObjectMessageIterator =
                                    new CreateObjectMessageIterator(jmsClient);
        return((ObjectMessage) createObjectMessageIterator.iterateUntilSuccess(null));
    }
    private class CreateObjectMessageIterator extends DistributionIterator
    {

        CreateObjectMessageIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        public Object onIteration(int index,Object junk) throws JMSException
        {
            return(((Session) delegateVector.get(index)).createObjectMessage());
        }

        public void rollback(int index,Object junk,Vector trash) throws JMSException
        {
            // Nothing to do
        }
    }

    /**
     * Creates an empty object message through the delegates and only then stores the payload, so
     * the iterator needs no argument.
     */
    public ObjectMessage createObjectMessage(Serializable object) throws JMSException
    {
        CreateObjectMessageIterator createObjectMessageIterator =
                                 new CreateObjectMessageIterator(jmsClient);
        ObjectMessage objectMessage =
                      (ObjectMessage) createObjectMessageIterator.iterateUntilSuccess(null);
        objectMessage.setObject(object);
        return(objectMessage);
    }

    /**
     * Same flow as the other factories, producing a StreamMessage.
     */
    public StreamMessage createStreamMessage() throws JMSException
    {
        CreateStreamMessageIterator createStreamMessageIterator =
                                    new CreateStreamMessageIterator(jmsClient);
        return((StreamMessage) createStreamMessageIterator.iterateUntilSuccess(null));
    }
    private class CreateStreamMessageIterator extends DistributionIterator
    {

        CreateStreamMessageIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        public Object onIteration(int index,Object junk) throws JMSException
        {
            return(((Session) delegateVector.get(index)).createStreamMessage());
        }

        public void rollback(int index,Object junk,Vector trash) throws JMSException
        {
            // Nothing to do
        }
    }

    /**
     * Behaves as createTextMessage with a null text: the message comes back with no text set.
     */
    public TextMessage createTextMessage() throws JMSException
    {
        CreateTextMessageIterator createTextMessageIterator =
                                  new CreateTextMessageIterator(jmsClient);
        TextMessage textMessage =
                    (TextMessage) createTextMessageIterator.iterateUntilSuccess(null);
        return(textMessage);
    }
    private class CreateTextMessageIterator extends DistributionIterator
    {

        CreateTextMessageIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        /**
         * The argument is the value passed to iterateUntilSuccess. Both createTextMessage methods
         * pass null, so the delegate always builds a text message with no text.
         */
        public Object onIteration(int index,Object text) throws JMSException
        {
            return(((Session) delegateVector.get(index)).createTextMessage((String) text));
        }

        public void rollback(int index,Object junk,Vector trash) throws JMSException
        {
            // Nothing to do
        }
    }

    /**
     * The text is not passed through the iterator; the message receives it only from the setText
     * call after creation.
     */
    public TextMessage createTextMessage(String text) throws JMSException
    {
        CreateTextMessageIterator createTextMessageIterator =
                                       new CreateTextMessageIterator(jmsClient);
        TextMessage textMessage =
                    (TextMessage) createTextMessageIterator.iterateUntilSuccess(null);
        textMessage.setText(text);
        return(textMessage);
    }

    /**
     * Asks the delegates rather than returning the transacted field, so the answer comes from an
     * actual session; the Boolean built in onIteration is unboxed here.
     */
    public boolean getTransacted() throws JMSException
    {
        GetTransactedIterator getTransactedIterator =
                              new GetTransactedIterator(jmsClient);
        Boolean result = (Boolean) getTransactedIterator.iterateUntilSuccess(null);
        return(result.booleanValue());
    }
    private class GetTransactedIterator extends DistributionIterator
    {

        GetTransactedIterator(FedexJmsVirtualDistribution jmsClient)
        {
                super(jmsClient,
                      connection,
                      thisSessionReference);
        }

        public Object onIteration(int index,Object junk) throws JMSException
        {
            boolean result =
                    ((Session) delegateVector.get(index)).getTransacted();
            return(new Boolean(result));
        }

        public void rollback(int index,Object junk,Vector trash) throws JMSException
        {
            // Nothing to do
        }

    }

    /**
     * Answers from an actual session, not from the acknowledgeMode field; toString relies on this
     * call.
     */
    public int getAcknowledgeMode() throws JMSException
    {
        GetAcknowledgeModeIterator getAcknowledgeModeIterator =
                                   new GetAcknowledgeModeIterator(jmsClient);
        Integer result =
                (Integer) getAcknowledgeModeIterator.iterateUntilSuccess(null);
        return(result.intValue());
    }
    private class GetAcknowledgeModeIterator extends DistributionIterator
    {

        GetAcknowledgeModeIterator(FedexJmsVirtualDistribution jmsClient)
        {
                super(jmsClient,
                      connection,
                      thisSessionReference);
        }

        public Object onIteration(int index,Object junk) throws JMSException
        {
            int result =
                ((Session) delegateVector.get(index)).getAcknowledgeMode();
            return(new Integer(result));
        }

        public void rollback(int index,Object junk,Vector trash) throws JMSException
        {
            // Nothing to do
        }

    }

    public void commit() throws JMSException
    {
        logger.debug("commit:Enter method.  batchSessionFlag = " +
                     batchSessionFlag);

        // Only a batch session commits; for any other session the call is ignored.
        if (!batchSessionFlag) return;

        // An exception from virtualCommit reaches the caller only while no actual session has been
        // committed in this call, or when the mode value is unknown.
        virtualCommit();
    }

    /**
     * Commits the actual sessions recorded in the map according to jmldTransactedSessionMode,
     * holding the map's mutex throughout, then advances a batch message handler's distribution
     * iterator. throwExceptionFlag starts true and turns false once a session commit has
     * succeeded. That flag decides both whether a failure is thrown and whether the finally block
     * resets the transaction state.
     */
    private void virtualCommit() throws JMSException
    {
        logger.debug("virtualCommit: Enter method.");

        synchronized (transactedSessionsThatHandledMessagesHashMapMutex)
        {
            Collection values = transactedSessionsThatHandledMessagesHashMap.values();
            Iterator iter = values.iterator();

            // Stays true while no commit has succeeded; the catch and finally blocks both read it.
            boolean throwExceptionFlag = true;

            SessionAndIndex sessionAndIndex = null;

            try
            {
                switch (jmldTransactedSessionMode)
                {
                    case JMLD_TRANSACTED_SESSION_MODE_UNDETERMINED:
                         // No mode was chosen but sessions are recorded, so the method returns
                         // without committing. The finally block still clears the timer, but with
                         // the flag still true the map and mode are kept and no batch handler is
                         // advanced.
                         if (transactedSessionsThatHandledMessagesHashMap.size() != 0)
                         {
                             return;
                         }
                         // Nothing is recorded: fall through to advancing the batch handler.
                         break;

                    case JMLD_TRANSACTED_SESSION_MODE_CONSUME:
                         // Example with sessions S0 and S1 recorded. If S0 throws, nothing was
                         // committed, so the exception is thrown and the state is kept. If S0
                         // succeeds and S1 throws, the loop stops at S1 and the state is reset.
                         // With nothing recorded, the flag stays true and the mode remains
                         // CONSUME.
                         while (iter.hasNext())
                         {
                             sessionAndIndex = (SessionAndIndex) iter.next();
                             Session session = sessionAndIndex.session;
                             // An exception before any commit succeeded is thrown,
                             // later ones are logged and ignored.
                             logger.debug("Commiting one actual session.");
                             session.commit();
                             throwExceptionFlag = false;
                         }
                         break;

                    case JMLD_TRANSACTED_SESSION_MODE_PRODUCE_WITH_AFFINITY:
                        // The affinity session is committed first; a failure there
                        // is thrown to the caller.
                        logger.debug("Commiting producerSessionWithAffinity.");
                        producerSessionWithAffinity.commit();
                        throwExceptionFlag = false;

                        // Commits the remaining recorded sessions, skipping the affinity session
                        // by reference. A failure here is logged, the loop stops, and the state is
                        // still reset because the flag is already false.
                        while (iter.hasNext())
                        {
                            sessionAndIndex = (SessionAndIndex) iter.next();
                            Session session = sessionAndIndex.session;
                            if (producerSessionWithAffinity != session)
                            {
                                logger.debug("Commiting one actual session.");
                                session.commit();
                            }
                        }
                        break;

                    case JMLD_TRANSACTED_SESSION_MODE_PRODUCE_TO_ALL_OR_NOTHING_TOPIC:
                        // There is no affinity session, so all participating sessions
                        // are committed.
                        while (iter.hasNext())
                        {
                            sessionAndIndex = (SessionAndIndex) iter.next();
                            Session session = sessionAndIndex.session;
                            logger.debug("Commiting one actual session.");
                            session.commit();
                        }
                        // The flag turns false only after every recorded session has committed.
                        // Any failure in this mode is therefore thrown and leaves the map, mode
                        // and affinity session in place, while sessions committed before the
                        // failure stay committed.
                        throwExceptionFlag = false;
                        break;

                   // An unknown mode throws with the flag still true, so the exception reaches the
                   // caller and the state is kept.
                   default:
                         throw new JMSException("JMLD Internal error: jmldTransactedSessionMode = " +
                                          jmldTransactedSessionMode);

                }   // end switch (jmldTransactedSessionMode)
            }
            catch (JMSException e)
            {

              if (throwExceptionFlag)
              {
                  throw e;
              }
              else
              {
                  // At least one session was committed, so this failure is only logged.
                  logger.debug("Ignoring exception on commit for subsequent " +
                                "session commit: " + e);
              }
            }
            finally
            {
             logger.debug("Done with commiting actual sessions.");
             // Runs on every exit from the switch, including the early return and a thrown
             // failure, so the affinity timer never outlives a commit attempt.
             clearTimerReference();
             // The state is reset only once a commit has succeeded. After a thrown failure, the
             // recorded sessions stay available to a later commit or rollback.
             if (!throwExceptionFlag)
             {
               transactedSessionsThatHandledMessagesHashMap.clear();
               jmldTransactedSessionMode = JMLD_TRANSACTED_SESSION_MODE_UNDETERMINED;
               producerSessionWithAffinity = null;
             }
            }
        }   // end synchronized (transactedSessionsThatHandledMessagesHashMapMutex)

        // Advance the shared distribution iterator of the batch message handlers.
        BatchMessageHandler batchMessageHandler = null;
        // A virtual message consumer is preferred. If the set holds only producers, the last one
        // iterated stays in batchMessageHandler and consumer remains null. HashSet order is
        // unspecified, so which handler is picked among several is not fixed.
        FedexJmsVirtualMessageConsumer consumer = null;
        synchronized (batchMessageHandlerHashSet)
        {
            Iterator batchMessageHandlerIterator = batchMessageHandlerHashSet.iterator();

            while (batchMessageHandlerIterator.hasNext())
            {
                batchMessageHandler =
                  (BatchMessageHandler) batchMessageHandlerIterator.next();
                if (batchMessageHandler instanceof FedexJmsVirtualMessageConsumer)
                {
                    consumer =
                      (FedexJmsVirtualMessageConsumer) batchMessageHandler;
                    break;
                }
            }
        }

        // An empty set leaves batchMessageHandler null, so there is nothing to advance.
        if (batchMessageHandler == null) return;

        logger.debug("Incrementing shared batchMessageHandler baseDistributionIterator.");
        batchMessageHandler.baseDistributionIterator.markStartingPoint();
        batchMessageHandler.baseDistributionIterator.incrementIterationIndex();

        if (consumer != null)
        {
            consumer.resetForageTimeoutForActiveConsumers();
        }
    }

   /**
    * Value type of the transacted sessions map; it pairs an actual session with its server index.
    */
   public class SessionAndIndex
   {
      Session session;
      int delegateIndex;

      public SessionAndIndex(Session session, int delegateIndex)
      {
        this.session = session;
        this.delegateIndex = delegateIndex;
      }
   }

    /**
     * Resets the transaction tracking and the affinity timer before rolling back, so the reset
     * happens even if rolling back the delegates throws. The rollback goes through
     * iterateFullDistroWithinThreshold and is not limited to the sessions recorded in the map.
     */
    public void rollback() throws JMSException
    {
        transactedSessionsThatHandledMessagesHashMap.clear();
        jmldTransactedSessionMode = JMLD_TRANSACTED_SESSION_MODE_UNDETERMINED;
        producerSessionWithAffinity = null;
        clearTimerReference();

        RollbackIterator rollbackIterator =
                         new RollbackIterator(jmsClient);
        rollbackIterator.iterateFullDistroWithinThreshold(null);
    }
    private class RollbackIterator extends DistributionIterator
    {

        RollbackIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        public Object onIteration(int index,Object junk) throws JMSException
        {
            ((Session) delegateVector.get(index)).rollback();
            return(null);
        }

        public void rollback(int index,Object junk,Vector trash) throws JMSException
        {
            // Nothing to do
        }
    }

    /**
     * With pooling on, the session is handed to the connection's pool first and its children are
     * closed afterwards; its actual sessions are not closed. Without pooling, the actual sessions
     * are closed, then the children, and the session is dropped from the connection's created list
     * and from its status tracking.
     */
    public void close() throws JMSException
    {

        logger.debug("close called.");

        clearTimerReference();

        if (jmsClient.getEnableConnectionAndSessionPoolingFlag())
        {
            connection.addVirtualSessionToPool(this);
            closeSessionChildren();
        }
        else
        {
            try
            {
                CloseIterator closeIterator =
                              new CloseIterator(jmsClient);
                // Uses the ignore-threshold iteration, as unsubscribe does, rather than the
                // within-threshold pass used by rollback and recover.
                closeIterator.iterateFullDistroIgnoreThreshold(null);
            }
            catch (Throwable e)
            {
                // Java's precise rethrow lets throw e compile, because the try block can throw
                // only JMSException or unchecked exceptions. The same cleanup as the success path
                // runs before the rethrow.
                closeSessionChildren();

                // All references are removed even though the exception is rethrown.
                Iterator iter = connection.createdVirtualSessionVector.iterator();
                // Removes only the first entry equal to this session.
                while (iter.hasNext())
                {
                   FedexJmsVirtualSession one = (FedexJmsVirtualSession) iter.next();
                   if (one.equals(this))
                   {
                      iter.remove();
                      break;
                   }
                }
                connection.virtualConnectionStatus.removeSession(this);

                throw e;
            }

            closeSessionChildren();

            Iterator iter = connection.createdVirtualSessionVector.iterator();
            while (iter.hasNext())
            {
               FedexJmsVirtualSession one = (FedexJmsVirtualSession) iter.next();
               if (one.equals(this))
               {
                  iter.remove();
                  break;
               }
            }
            connection.virtualConnectionStatus.removeSession(this);
        }
    }

    /**
     * Stops the listener thread first; stopListenerThread waits for the polling loop to exit
     * unless that wait is interrupted. Only consumers, durable subscribers, producers and browsers
     * have close called; destinations and temporary destinations are just dropped from their
     * vectors. Child close failures are logged and do not stop the loop.
     */
    private void closeSessionChildren()
    {
        stopListenerThread();

        Vector [] childVectorArray =
        {
            createdVirtualConsumerVector,
            createdVirtualDurableSubscriberVector,
            createdVirtualProducerVector,
            createdVirtualQueueBrowserVector,
            createdVirtualTopicVector,
            createdVirtualQueueVector,
            createdVirtualTemporaryTopicVector,
            createdVirtualTemporaryQueueVector
        };

        for (int i = 0; i < childVectorArray.length; i++)
        {
            // Holds each vector's monitor while its children close and while the vector is
            // cleared.
            synchronized (childVectorArray[i])
            {
                // Walked from the end, because a child's close() removes it from this vector.
                for (int j = childVectorArray[i].size() - 1; j >= 0; j--)
                {
                   logger.info("Calling close for child component.");
                   Object object = childVectorArray[i].get(j);
                   try
                   {
                       if (object instanceof FedexJmsVirtualMessageConsumer)
                       {
                           ((FedexJmsVirtualMessageConsumer) object).close();
                       }
                       else if (object instanceof FedexJmsVirtualTopicSubscriber)
                       {
                           ((FedexJmsVirtualTopicSubscriber) object).close();
                       }
                       else if (object instanceof FedexJmsVirtualMessageProducer)
                       {
                           ((FedexJmsVirtualMessageProducer) object).close();
                       }
                       else if (object instanceof FedexJmsVirtualQueueBrowser)
                       {
                           ((FedexJmsVirtualQueueBrowser) object).close();
                       }
                   }
                   catch (JMSException e)
                   {
                       logger.info("Ignoring exception from close for " +
                                    "child component: " + e);
                   }
                }

                // The vector is cleared after the loop, for the children that do not remove
                // themselves.
                childVectorArray[i].clear();
            }
        }

        // Resets the transaction tracking only after every child vector is emptied.
        transactedSessionsThatHandledMessagesHashMap.clear();
        jmldTransactedSessionMode = JMLD_TRANSACTED_SESSION_MODE_UNDETERMINED;
        producerSessionWithAffinity = null;
    }

    private class CloseIterator extends DistributionIterator
    {

        CloseIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        public Object onIteration(int index,Object junk) throws JMSException
        {
            logger.debug("onIteration called.");
            ((Session) delegateVector.get(index)).close();
            return(null);
        }

        public void rollback(int index,Object junk,Vector trash) throws JMSException
        {
            // Nothing to do
        }
    }

    /**
     * Performs the same tracking reset as rollback, then calls recover on the delegates. If the
     * listener thread is running at that moment, recoveredFlag makes later run() calls skip their
     * automatic acknowledge.
     */
    public void recover() throws JMSException
    {
           logger.debug("Enter recover method.");

        // Clear the transacted session tracking before recovering
        transactedSessionsThatHandledMessagesHashMap.clear();
        jmldTransactedSessionMode = JMLD_TRANSACTED_SESSION_MODE_UNDETERMINED;
        producerSessionWithAffinity = null;
        clearTimerReference();

        RecoverIterator recoverIterator =
                        new RecoverIterator(jmsClient);
        recoverIterator.iterateFullDistroWithinThreshold(null);

        if (getListenerThreadStillActive())
        {
            recoveredFlag = true;
        }
    }
    private class RecoverIterator extends DistributionIterator
    {

        RecoverIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        public Object onIteration(int index,Object junk) throws JMSException
        {
            ((Session) delegateVector.get(index)).recover();
            return(null);
        }

        public void rollback(int index,Object junk,Vector trash) throws JMSException
        {
            // Nothing to do
        }
    }


    //  Session-level message listener

    public MessageListener getMessageListener() throws JMSException
    {
        return (distinguishedMessageListener);
    }

    /**
     * A null listener is ignored, so it cannot clear a listener already set. The listener is only
     * stored here and gets messages through run().
     */
    public void setMessageListener(MessageListener listener) throws JMSException
    {
        logger.info("Enter session.setMessageListener method.");

        if (listener == null)
        {
            return;
        }
        distinguishedMessageListener = listener;
    }
    /**
     * Requires distinguishedMessageListener to be non-null whenever the collection has elements,
     * and connectionConsumerForThisRun to be set before the call; otherwise run throws
     * NullPointerException. The collection is not emptied here.
     */
    public void run()
    {
        // Delivers the messages collected for this run to the session's message listener.
        try
        {
                if (distinguishedMessageCollection.size() != 0)
                {
                    for (int i = 0; i < distinguishedMessageCollection.size(); i++)
                    {
                        Message message = (Message) distinguishedMessageCollection.get(i);

                        distinguishedMessageListener.onMessage(message);

                        // Acknowledges right after onMessage only when the session is not
                        // transacted, the client-wide mode is AUTO_ACKNOWLEDGE, and the session
                        // has not been recovered; in every other case nothing is acknowledged
                        // here.
                        if ((transacted == false) &&
                            (jmsClient.getFxJMSClientAckModeAsInt() == Session.AUTO_ACKNOWLEDGE))
                        {
                            if (!recoveredFlag)
                            {
                                try
                                {
                                    message.acknowledge();
                                }
                                catch (JMSException ex)
                                {
                                    // An acknowledge failure goes to the client's exception
                                    // listener, if one is set, and the whole virtual connection is
                                    // then closed. Either way run returns and leaves the remaining
                                    // messages undelivered, while the finally block still runs.
                                    if (connection.clientSpecifiedExceptionListener != null)
                                    {
                                        connection.clientSpecifiedExceptionListener.onException(ex);
                                        try
                                        {
                                            connection.close();
                                        }
                                        catch (JMSException ex2)
                                        {
                                            // Already handling a failure, ignore this one
                                        }
                                    }
                                    return;
                                }
                            }
                        }
                    }
                }
        }
        finally
        {
            try
            {
                // Runs even after an early return or an exception from onMessage, so pending
                // actual sessions are applied and this session always leaves the running set.
                restorePendingSessions();
            }
            catch (NamingException e)
            {
                logger.warn("restorePendingSessions() returned exception, " +
                            "ignoreing: " + e);
            }
            logger.info("removing session from connectionConsumer.runningSessions vector...");
            connectionConsumerForThisRun.runningSessions.remove(thisSessionReference);
        }
    }

    /**
     * Applies the connection's pending add or replace requests for this session. An entry whose
     * slot is PENDING_ADD appends a new actual session, and any other status replaces the session
     * at that index. Example: statuses [VALID, PENDING_ADD] with pending index 1 take the append
     * path, while [INVALID, VALID] with pending index 0 take the replace path. The boolean results
     * are not inspected.
     */
    private void restorePendingSessions() throws NamingException
    {
        // Add or replace the actual sessions that are pending for this virtual session
        Vector pendingSessionsVector =
               connection.virtualConnectionStatus.getPendingSessionsVector(thisSessionReference);

        if (pendingSessionsVector != null)
        {
            for (int i = 0; i < pendingSessionsVector.size(); i++)
            {

                 VirtualConnectionStatus.PendingSession pendingSession =
                              (VirtualConnectionStatus.PendingSession)
                              pendingSessionsVector.get(i);

                 if (pendingSession.virtualSession.sessionStatusVector.get(
                     pendingSession.actualConnectionIndex).equals(SESSION_STATUS_PENDING_ADD))
                 {
                     pendingSession.virtualSession.addActualJMSComponent(
                          pendingSession.actualConnectionIndex, false);
                 }
                 else
                 {
                     pendingSession.virtualSession.addActualJMSComponent(
                          pendingSession.actualConnectionIndex, true);
                 }
            }
        }
    }

    /**
     * Maps any Destination to its virtual form. Null gives null, and a virtual destination is
     * returned as is. A plain destination is rebuilt by name through createQueue or createTopic,
     * which also records it in this session. Anything that is not a Queue is cast to Topic, so
     * another Destination type ends in ClassCastException. A JMSException from the create call is
     * rethrown as a new one carrying its text.
     */
    public FedexJmsVirtualDestination getVirtualDestination(Destination destination)
                                      throws JMSException
    {

       if (destination == null) return (null);

       FedexJmsVirtualDestination virtualDestination = null;

       if (destination instanceof FedexJmsVirtualDestination)
       {
           virtualDestination = (FedexJmsVirtualDestination) destination;
       }
       else
       {
           try
           {
               if (destination instanceof Queue)
               {
                   virtualDestination =
                       (FedexJmsVirtualDestination) createQueue(((Queue) destination).getQueueName());
               }
               else
               {
                   virtualDestination =
                       (FedexJmsVirtualDestination) createTopic(((Topic) destination).getTopicName());
               }
           }
           catch (JMSException e)
           {
               throw new JMSException("Exception in FedexJmsVirtualSession while attempting " +
                                      "to create virtual destination from base destination.  " +
                                      "Exception from createQueue/Topic: " + e);
           }
       }

       return(virtualDestination);

    }

    /**
     * Creates one actual producer per delegate for the mapped destination and wraps them. The
     * producer is registered twice: in the batch handler set that virtualCommit reads, and in the
     * producer vector that closeSessionChildren and addActualJMSComponent use.
     */
    public MessageProducer createProducer(Destination destination) throws JMSException
    {
        // If user instantiates a raw object, make sure we only allow our subclass
        // of objects to pass into the virtual world
        jmsClient.validateDestinationCorrelation(destination);

        FedexJmsVirtualDestination virtualDestination =
                                   getVirtualDestination(destination);

        CreateProducerIterator createProducerIterator =
                               new CreateProducerIterator(jmsClient);
        Vector producerVector =
               createProducerIterator.iterateFullDistroWithinThreshold(virtualDestination);

        FedexJmsVirtualMessageProducer virtualProducer =
              new FedexJmsVirtualMessageProducer(producerVector,
                                                 jmsClient,
                                                 buildDestinationName(destination),
                                                 virtualDestination,
                                                 serverNameVector,
                                                 this);
        synchronized (batchMessageHandlerHashSet)
        {
            batchMessageHandlerHashSet.add(virtualProducer);
        }
        createdVirtualProducerVector.add(virtualProducer);
        return(virtualProducer);
    }
    private class CreateProducerIterator extends DistributionIterator
    {

        CreateProducerIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        public Object onIteration(int index,Object destination) throws JMSException
        {
            return(((Session) delegateVector.get(index)).
                   createProducer(getDelegateDestination((Destination) destination,index)));
        }

        /**
         * Closes the actual producer created for index, taken from the result vector.
         */
        public void rollback(int index,Object junk,Vector producerVector) throws JMSException
        {
            ((MessageProducer) producerVector.get(index)).close();
        }

    }


    /**
     * Puts a type entry in the argument map that tells CreateConsumerIterator which delegate
     * overload to call, so one iterator serves all three public overloads. This overload passes
     * only the destination, and the virtual consumer records a null selector and noLocal false.
     */
    public MessageConsumer createConsumer(Destination destination) throws JMSException
    {


        // If user instantiates a raw object, make sure we only allow our subclass
        // of objects to pass into the virtual world
        jmsClient.validateDestinationCorrelation(destination);

        FedexJmsVirtualDestination virtualDestination =
                                   getVirtualDestination(destination);

        HashMap destinationHashMap = new HashMap(2);
        destinationHashMap.put("type",
                               "destination");
        destinationHashMap.put("destination",
                               virtualDestination);

        CreateConsumerIterator createConsumerIterator =
                               new CreateConsumerIterator(jmsClient);
        Vector consumerVector =
               createConsumerIterator.iterateFullDistroWithinThreshold(destinationHashMap);

        FedexJmsVirtualMessageConsumer virtualConsumer =
              new FedexJmsVirtualMessageConsumer(consumerVector,
                                                 jmsClient,
                                                 buildDestinationName(destination),
                                                 virtualDestination,
                                                 null, // selector
                                                 false, // noLocal
                                                 serverNameVector,
                                                 this);
        synchronized (batchMessageHandlerHashSet)
        {
            batchMessageHandlerHashSet.add(virtualConsumer);
        }

        createdVirtualConsumerVector.add(virtualConsumer);
        return(virtualConsumer);
    }
    /**
     * Serves all three createConsumer overloads; the map handed to
     * iterateFullDistroWithinThreshold carries the destination plus whatever the overload needs.
     */
    private class CreateConsumerIterator extends DistributionIterator
    {

        CreateConsumerIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        /**
         * Dispatches on the type string. Example: a map of type destinationAndSelector with
         * messageSelector "x > 1" makes each delegate call createConsumer with its delegate
         * destination and "x > 1". An unrecognised type throws JMSException, and a missing type
         * key gives a NullPointerException at equals.
         */
        public Object onIteration(int index,Object hashMap) throws JMSException
        {
            String createConsumerMethodType =
                   (String) ((HashMap) hashMap).get("type");
            logger.info("onIteration called for type: " + createConsumerMethodType);

            if (createConsumerMethodType.equals("destination"))
            {
                return (((Session) delegateVector.get(index)).
                        createConsumer(getDelegateDestination((Destination)
                               ((HashMap) hashMap).get("destination"),index)));
            }
            else if (createConsumerMethodType.equals("destinationAndSelector"))
            {
                logger.info("selector: " + ((HashMap) hashMap).get("messageSelector"));
                return (((Session) delegateVector.get(index)).
                        createConsumer(getDelegateDestination((Destination)
                               ((HashMap) hashMap).get("destination"),index),
                               (String) ((HashMap) hashMap).get("messageSelector")));
            }
            else if (createConsumerMethodType.equals("destinationAndSelectorAndNoLocal"))
            {
                return (((Session) delegateVector.get(index)).
                        createConsumer(getDelegateDestination((Destination) ((HashMap) hashMap).get("destination"),index), (String) ((HashMap) hashMap).get("messageSelector"), ((Boolean) ((HashMap) hashMap).get("noLocal")).booleanValue()));
            }

            throw new JMSException("FedexJMSVirtualSession: internal error: type " +
                                   "not known: " + (String) ((HashMap) hashMap).get("type"));
        }

        /**
         * Closes the actual consumer created for index.
         */
        public void rollback(int index,Object junk,Vector consumerVector) throws JMSException
        {
            ((MessageConsumer) consumerVector.get(index)).close();
        }

    }


    /**
     * Follows the destination-only overload, except that the selector travels in the map under
     * messageSelector and is kept on the virtual consumer.
     */
    public MessageConsumer createConsumer(Destination destination,
                                          String messageSelector) throws JMSException
    {
        // If user instantiates a raw object, make sure we only allow our subclass
        // of objects to pass into the virtual world
        jmsClient.validateDestinationCorrelation(destination);

        FedexJmsVirtualDestination virtualDestination =
                                   getVirtualDestination(destination);

        HashMap destinationHashMap = new HashMap(3);
        destinationHashMap.put("type",
                               "destinationAndSelector");
        destinationHashMap.put("destination",
                               virtualDestination);
        destinationHashMap.put("messageSelector",
                               messageSelector);

        CreateConsumerIterator createConsumerIterator =
                               new CreateConsumerIterator(jmsClient);
        Vector consumerVector =
               createConsumerIterator.iterateFullDistroWithinThreshold(destinationHashMap);

        FedexJmsVirtualMessageConsumer virtualConsumer =
              new FedexJmsVirtualMessageConsumer(consumerVector,
                                                 jmsClient,
                                                 buildDestinationName(destination),
                                                 virtualDestination,
                                                 messageSelector,
                                                 false, // noLocal
                                                 serverNameVector,
                                                 this);
        synchronized (batchMessageHandlerHashSet)
        {
            batchMessageHandlerHashSet.add(virtualConsumer);
        }

        createdVirtualConsumerVector.add(virtualConsumer);
        return(virtualConsumer);
    }

    /**
     * Boxes noLocal into the map as a Boolean; onIteration unboxes it for the three-argument
     * delegate call.
     */
    public MessageConsumer createConsumer(Destination destination,
                                          String messageSelector,
                                          boolean noLocal) throws JMSException
    {
        // If user instantiates a raw object, make sure we only allow our subclass
        // of objects to pass into the virtual world
        jmsClient.validateDestinationCorrelation(destination);

        FedexJmsVirtualDestination virtualDestination =
                                   getVirtualDestination(destination);

        HashMap destinationHashMap = new HashMap(4);
        destinationHashMap.put("type",
                               "destinationAndSelectorAndNoLocal");
        destinationHashMap.put("destination",
                               virtualDestination);
        destinationHashMap.put("messageSelector",
                               messageSelector);
        destinationHashMap.put("noLocal",
                               new Boolean(noLocal));

        CreateConsumerIterator createConsumerIterator =
                               new CreateConsumerIterator(jmsClient);
        Vector consumerVector =
               createConsumerIterator.iterateFullDistroWithinThreshold(destinationHashMap);

        FedexJmsVirtualMessageConsumer virtualConsumer =
              new FedexJmsVirtualMessageConsumer(consumerVector,
                                                 jmsClient,
                                                 buildDestinationName(destination),
                                                 virtualDestination,
                                                 messageSelector,
                                                 noLocal,
                                                 serverNameVector,
                                                 this);
        synchronized (batchMessageHandlerHashSet)
        {
            batchMessageHandlerHashSet.add(virtualConsumer);
        }

        createdVirtualConsumerVector.add(virtualConsumer);
        return(virtualConsumer);
    }

    /**
     * Validates the name against the configured correlation, creates one actual queue per delegate
     * and wraps them. The wrapper is always returned but is recorded only when no recorded queue
     * has the same name, so a second createQueue with the same name returns a new wrapper that is
     * not recorded.
     */
    public Queue createQueue(String queueName) throws JMSException
    {

        jmsClient.validateQueueCorrelation(queueName);

        CreateQueueIterator createQueueIterator =
                            new CreateQueueIterator(jmsClient);
        Vector queueVector =
               createQueueIterator.iterateFullDistroWithinThreshold(queueName);

        // Wrap the delegate queues in a virtual queue and remember it once per name
        Queue queue = new FedexJmsVirtualQueue(queueVector,
                                               queueName,
                                               jmsClient,
                                               connection,
                                               thisSessionReference);

        if (vectorContainsQueue(queue) == false)
        {
            createdVirtualQueueVector.add(queue);
        }
        return(queue);
    }

    /**
     * Matches by queue name, not by identity, using a linear scan over the recorded queues.
     */
    private boolean vectorContainsQueue(Queue queueParm) throws JMSException
    {
        Iterator iter = createdVirtualQueueVector.iterator();
        while (iter.hasNext())
        {
           Queue queue = (Queue) iter.next();
           if (queue.getQueueName().equals(queueParm.getQueueName()))
           {
               return(true);
           }
        }

        return(false);
    }

    private class CreateQueueIterator extends DistributionIterator
    {

        CreateQueueIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        /**
         * When enforceServerToDestCorrelationFlag is set, each server gets the name configured for
         * its own index instead of the requested one. Example: requested "Q", entry 0 configured
         * as "Q0" and entry 1 as "Q1": delegate 0 creates Q0 and delegate 1 creates Q1.
         */
        public Object onIteration(int index,Object queueName) throws JMSException
        {
            String queueNameString = (String) queueName;
            if (jmsClient.enforceServerToDestCorrelationFlag)
            {
                queueNameString = ((JMSServAndDestCollection.ServAndDest)
                                   jmsClient.getJmsServAndDestCollection().get(index)).fxClientDestinationName;
            }

            return(((Session) delegateVector.get(index)).createQueue(queueNameString));
        }

        public void rollback(int index,Object junk,Vector trash) throws JMSException
        {
            // There is no delete for a queue...
        }
    }

    /**
     * Picks the topic iteration from the client's distribute-to-topic setting:
     * "SingleViaRoundRobin" uses iterateActiveDistroAllOrNothing, and any other value uses
     * iterateFullDistroAllOrNothing. Durable subscribers and temporary topics make the same
     * choice. Recording follows createQueue: once per name.
     */
    public Topic createTopic(String topicName) throws JMSException
    {
        jmsClient.validateTopicCorrelation(topicName);

        CreateTopicIterator createTopicIterator =
                            new CreateTopicIterator(jmsClient);

        Vector topicVector;
        if (jmsClient.getFxJMSClientDistributeToTopicAllOrSingle().equals("SingleViaRoundRobin"))
        {
            topicVector =
               createTopicIterator.iterateActiveDistroAllOrNothing(topicName);
        }
        else
        {
            topicVector =
               createTopicIterator.iterateFullDistroAllOrNothing(topicName);
        }

        // Wrap the delegate topics in a virtual topic and remember it once per name
        Topic topic = new FedexJmsVirtualTopic(topicVector,
                                               topicName,
                                               jmsClient,
                                               connection,
                                               thisSessionReference);

        if (vectorContainsTopic(topic) == false)
        {
            createdVirtualTopicVector.add(topic);
        }
        return(topic);
    }

    private boolean vectorContainsTopic(Topic topicParm) throws JMSException
    {
        Iterator iter = createdVirtualTopicVector.iterator();
        while (iter.hasNext())
        {
           Topic topic = (Topic) iter.next();
           if (topic.getTopicName().equals(topicParm.getTopicName()))
           {
               return(true);
           }
        }

        return(false);
    }

    private class CreateTopicIterator extends DistributionIterator
    {

        CreateTopicIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        /**
         * Applies the same per-index name substitution as CreateQueueIterator when correlation is
         * enforced.
         */
        public Object onIteration(int index,Object topicName) throws JMSException
        {
            String topicNameString = (String) topicName;
            if (jmsClient.enforceServerToDestCorrelationFlag)
            {
                topicNameString = ((JMSServAndDestCollection.ServAndDest)
                                   jmsClient.getJmsServAndDestCollection().get(index)).fxClientDestinationName;
            }

            return(((Session) delegateVector.get(index)).createTopic(topicNameString));
        }

        public void rollback(int index,Object junk,Vector trash) throws JMSException
        {
            // There is no delete for a topic...
        }
    }

    /**
     * Converts the topic with getVirtualDestination and casts the result to the virtual topic
     * type, so a queue passed here fails at that cast. The subscriber is recorded only in the
     * durable subscriber vector, not in the batch handler set that virtualCommit searches.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic,
                                                   String name) throws JMSException
    {
        jmsClient.validateTopicCorrelation(topic);

        FedexJmsVirtualTopic virtualTopic =
                     (FedexJmsVirtualTopic) getVirtualDestination(topic);

        HashMap topicHashMap = new HashMap();
        topicHashMap.put("type",
                         "topicAndName");
        topicHashMap.put("topic",
                         virtualTopic);
        topicHashMap.put("name",
                         name);


        CreateDurableSubscriberIterator createDurableSubscriberIterator =
                                        new CreateDurableSubscriberIterator(jmsClient);

        Vector durableSubscriberVector;
        if (jmsClient.getFxJMSClientDistributeToTopicAllOrSingle().equals("SingleViaRoundRobin"))
        {
            durableSubscriberVector =
               createDurableSubscriberIterator.iterateActiveDistroAllOrNothing(topicHashMap);
        }
        else
        {
            durableSubscriberVector =
               createDurableSubscriberIterator.iterateFullDistroAllOrNothing(topicHashMap);
        }

        // A durable subscriber's destination name is its subscription name, which a restore
        // re-creates it under.
        FedexJmsVirtualTopicSubscriber virtualSubscriber =
                                       new FedexJmsVirtualTopicSubscriber(
                                           durableSubscriberVector,
                                           jmsClient,
                                           name,
                                           virtualTopic,
                                           null, // selector
                                           false, // noLocal
                                           serverNameVector,
                                           this);
        createdVirtualDurableSubscriberVector.add(virtualSubscriber);
        return(virtualSubscriber);
    }
    /**
     * Serves both createDurableSubscriber overloads through the map's type entry, as
     * CreateConsumerIterator does for consumers.
     */
    private class CreateDurableSubscriberIterator extends DistributionIterator
    {

        CreateDurableSubscriberIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        /**
         * Maps topicAndName and topicAndNameAndSelectorAndNoLocal to the two delegate overloads.
         * The second logs its arguments first, so the delegate topic is looked up twice; any other
         * type throws JMSException.
         */
        public Object onIteration(int index,Object topicHashMap) throws JMSException
        {
            String createSubscriberMethodType =
                   (String) ((HashMap) topicHashMap).get("type");

            if (createSubscriberMethodType.equals("topicAndName"))
            {
                return (((Session) delegateVector.get(index)).
                        createDurableSubscriber(getDelegateTopic((Topic) (((HashMap) topicHashMap)).get("topic"),index), (String) ((HashMap) topicHashMap).get("name")));
            }
            else if (createSubscriberMethodType.equals("topicAndNameAndSelectorAndNoLocal"))
            {
                logger.info("calling delegate with options: " +
                             getDelegateTopic((Topic) (((HashMap) topicHashMap)).get("topic"),index).getTopicName() +
                             ", " +
                             (String) ((HashMap) topicHashMap).get("name") + ", " +
                             (String) ((HashMap) topicHashMap).get("selector") +  ", " +
                             ((Boolean) ((HashMap) topicHashMap).get("noLocal")).booleanValue());
                return (((Session) delegateVector.get(index)).
                        createDurableSubscriber(getDelegateTopic((Topic) ((HashMap) topicHashMap).get("topic"),index), (String) ((HashMap) topicHashMap).get("name"), (String) ((HashMap) topicHashMap).get("selector"), ((Boolean) ((HashMap) topicHashMap).get("noLocal")).booleanValue()));
            }


            throw new JMSException("FedexJMSVirtualSession: internal error: type " +
                                   "not known: " + (String) ((HashMap) topicHashMap).get("type"));
        }

        /**
         * Closes the actual subscriber created for index.
         */
        public void rollback(int index,Object junk,Vector subscriberVector) throws JMSException
        {
            ((TopicSubscriber) subscriberVector.get(index)).close();
        }

    }


    /**
     * Carries the selector and noLocal in the map under the keys selector and noLocal, which
     * differ from the messageSelector key the consumer map uses.
     */
    public TopicSubscriber createDurableSubscriber(Topic topic,
                                                   String name,
                                                   String messageSelector,
                                                   boolean noLocal) throws JMSException
    {
        jmsClient.validateTopicCorrelation(topic);

        FedexJmsVirtualTopic virtualTopic =
                     (FedexJmsVirtualTopic) getVirtualDestination(topic);

        HashMap topicHashMap = new HashMap();
        topicHashMap.put("type",
                         "topicAndNameAndSelectorAndNoLocal");
        topicHashMap.put("topic",
                         virtualTopic);
        topicHashMap.put("name",
                         name);
        topicHashMap.put("selector",
                         messageSelector);
        topicHashMap.put("noLocal",
                         new Boolean(noLocal));

        CreateDurableSubscriberIterator createDurableSubscriberIterator =
                                        new CreateDurableSubscriberIterator(jmsClient);
        Vector durableSubscriberVector;
        if (jmsClient.getFxJMSClientDistributeToTopicAllOrSingle().equals("SingleViaRoundRobin"))
        {
            durableSubscriberVector =
               createDurableSubscriberIterator.iterateActiveDistroAllOrNothing(topicHashMap);
        }
        else
        {
            durableSubscriberVector =
               createDurableSubscriberIterator.iterateFullDistroAllOrNothing(topicHashMap);
        }

        // A durable subscriber's destination name is its subscription name, which a restore
        // re-creates it under.
        FedexJmsVirtualTopicSubscriber virtualSubscriber =
                                       new FedexJmsVirtualTopicSubscriber(
                                           durableSubscriberVector,
                                           jmsClient,
                                           name,
                                           virtualTopic,
                                           messageSelector,
                                           noLocal,
                                           serverNameVector,
                                           this);
        createdVirtualDurableSubscriberVector.add(virtualSubscriber);
        return(virtualSubscriber);
    }


    /**
     * Creates browsers with the within-threshold full iteration, like queues and consumers, and
     * records them in the browser vector without any name check.
     */
    public QueueBrowser createBrowser(Queue queue) throws JMSException
    {
        jmsClient.validateQueueCorrelation(queue);

        FedexJmsVirtualQueue virtualQueue =
                    (FedexJmsVirtualQueue) getVirtualDestination(queue);

        HashMap queueHashMap = new HashMap();
        queueHashMap.put("type",
                         "queue");
        queueHashMap.put("queue",
                         virtualQueue);

        CreateBrowserIterator createBrowserIterator =
                              new CreateBrowserIterator(jmsClient);
        Vector browserVector =
               createBrowserIterator.iterateFullDistroWithinThreshold(queueHashMap);

        QueueBrowser browser = new FedexJmsVirtualQueueBrowser(browserVector,
                                                               jmsClient,
                                                               virtualQueue,
                                                               null,
                                                               this);
        createdVirtualQueueBrowserVector.add(browser);
        return(browser);
    }

    private class CreateBrowserIterator extends DistributionIterator
    {

        CreateBrowserIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        /**
         * Dispatches on queue or queueAndSelector; any other type throws before a browser is
         * created.
         */
        public Object onIteration(int index,Object queueHashMap) throws JMSException
        {
            QueueBrowser queueBrowser = null;
            String createBrowserMethodType =
                   (String) ((HashMap) queueHashMap).get("type");

            if (createBrowserMethodType.equals("queue"))
            {
                queueBrowser =
                    ((Session) delegateVector.get(index)).createBrowser(getDelegateQueue((((Queue) ((HashMap) queueHashMap).get("queue"))),index));
            }
            else if (createBrowserMethodType.equals("queueAndSelector"))
            {
                queueBrowser =
                    ((Session) delegateVector.get(index)).createBrowser(getDelegateQueue((((Queue) ((HashMap) queueHashMap).get("queue"))),index),
                    (String) ((HashMap) queueHashMap).get("messageSelector"));
            }
            else
            {
                throw new JMSException("FedexJMSVirtualSession: internal error: type " +
                                       "not known: " + (String) ((HashMap) queueHashMap).get("type"));
            }
            return(queueBrowser);
        }

        /**
         * Closes the actual browser created for index.
         */
        public void rollback(int index,Object junk,Vector browserVector) throws JMSException
        {
            logger.debug("rollback called for index " + index + ", calling browser.close().");
            ((QueueBrowser) browserVector.get(index)).close();
        }
    }


    /**
     * Carries the selector in the map under messageSelector and also hands it to the virtual
     * browser.
     */
    public QueueBrowser createBrowser(Queue queue,String messageSelector) throws JMSException
    {
        jmsClient.validateQueueCorrelation(queue);

        FedexJmsVirtualQueue virtualQueue =
                    (FedexJmsVirtualQueue) getVirtualDestination(queue);


        HashMap queueHashMap = new HashMap();
        queueHashMap.put("type",
                         "queueAndSelector");
        queueHashMap.put("queue",
                         virtualQueue);
        queueHashMap.put("messageSelector",
                         messageSelector);

        CreateBrowserIterator createBrowserIterator =
                              new CreateBrowserIterator(jmsClient);
        Vector browserVector =
               createBrowserIterator.iterateFullDistroWithinThreshold(queueHashMap);

        QueueBrowser browser = new FedexJmsVirtualQueueBrowser(browserVector,
                                                               jmsClient,
                                                               virtualQueue,
                                                               messageSelector,
                                                               this);
        createdVirtualQueueBrowserVector.add(browser);
        return(browser);
    }

    /**
     * Has each delegate create its own temporary queue and wraps the set as one virtual temporary
     * queue. The wrapper is recorded unless a recorded one reports the same name.
     */
    public TemporaryQueue createTemporaryQueue() throws JMSException
    {

        CreateTemporaryQueueIterator createTemporaryQueueIterator =
                                     new CreateTemporaryQueueIterator(jmsClient);
        Vector temporaryQueueVector =
               createTemporaryQueueIterator.iterateFullDistroWithinThreshold(null);

        // Wrap the delegate temporary queues in a virtual temporary queue
        TemporaryQueue tempQueue = new FedexJmsVirtualTemporaryQueue(temporaryQueueVector,
                                                                     jmsClient,
                                                                     connection,
                                                                     thisSessionReference);

        if (vectorContainsTemporaryQueue(tempQueue) == false)
        {
            createdVirtualTemporaryQueueVector.add(tempQueue);
        }
        return(tempQueue);
    }

    private boolean vectorContainsTemporaryQueue(TemporaryQueue queueParm) throws JMSException
    {
        Iterator iter = createdVirtualTemporaryQueueVector.iterator();
        while (iter.hasNext())
        {
           TemporaryQueue queue = (TemporaryQueue) iter.next();
           if (queue.getQueueName().equals(queueParm.getQueueName()))
           {
               return(true);
           }
        }

        return(false);
    }

    private class CreateTemporaryQueueIterator extends DistributionIterator
    {

        CreateTemporaryQueueIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        public Object onIteration(int index,Object junk) throws JMSException
        {
            return(((Session) delegateVector.get(index)).createTemporaryQueue());
        }

        /**
         * Deletes temporary queues rather than closing them when undone.
         */
        public void rollback(int index,Object junk,Vector tempQueueVector) throws JMSException
        {
            ((TemporaryQueue) tempQueueVector.get(index)).delete();
        }
    }


    /**
     * Uses the same SingleViaRoundRobin choice as createTopic and records the wrapper once per
     * name.
     */
    public TemporaryTopic createTemporaryTopic() throws JMSException
    {

        CreateTemporaryTopicIterator createTemporaryTopicIterator =
                                     new CreateTemporaryTopicIterator(jmsClient);

        Vector temporaryTopicVector;
        if (jmsClient.getFxJMSClientDistributeToTopicAllOrSingle().equals("SingleViaRoundRobin"))
        {

            temporaryTopicVector =
               createTemporaryTopicIterator.iterateActiveDistroAllOrNothing(null);
        }
        else
        {
            temporaryTopicVector =
               createTemporaryTopicIterator.iterateFullDistroAllOrNothing(null);
        }

        // Wrap the delegate temporary topics in a virtual temporary topic
        TemporaryTopic tempTopic = new FedexJmsVirtualTemporaryTopic(temporaryTopicVector,
                                                                     jmsClient,
                                                                     connection,
                                                                     thisSessionReference);

        if (vectorContainsTemporaryTopic(tempTopic) == false)
        {
            createdVirtualTemporaryTopicVector.add(tempTopic);
        }

        return(tempTopic);
    }

    private boolean vectorContainsTemporaryTopic(TemporaryTopic topicParm) throws JMSException
    {
        Iterator iter = createdVirtualTemporaryTopicVector.iterator();
        while (iter.hasNext())
        {
           TemporaryTopic topic = (TemporaryTopic) iter.next();
           if (topic.getTopicName().equals(topicParm.getTopicName()))
           {
               return(true);
           }
        }

        return(false);
    }

    private class CreateTemporaryTopicIterator extends DistributionIterator
    {

        CreateTemporaryTopicIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        public Object onIteration(int index,Object junk) throws JMSException
        {
            return(((Session) delegateVector.get(index)).createTemporaryTopic());
        }

        /**
         * Deletes temporary topics rather than closing them when undone.
         */
        public void rollback(int index,Object junk,Vector tempTopicVector) throws JMSException
        {
            ((TemporaryTopic) tempTopicVector.get(index)).delete();
        }
    }

    public void unsubscribe(String name) throws JMSException
    {
        // The unsubscribe request is sent to all servers.
        UnsubscribeIterator unsubscribeIterator =
                            new UnsubscribeIterator(jmsClient);
        unsubscribeIterator.iterateFullDistroIgnoreThreshold(name);
    }
    private class UnsubscribeIterator extends DistributionIterator
    {

        UnsubscribeIterator(FedexJmsVirtualDistribution jmsClient)
        {
            super(jmsClient,
                  connection,
                  thisSessionReference);
        }

        public Object onIteration(int index,Object name) throws JMSException
        {
            ((Session) delegateVector.get(index)).unsubscribe((String) name);
            return(null);
        }

        public void rollback(int index,Object junk,Vector trash) throws JMSException
        {
            // Nothing to do
        }
    }

    /**
     * Starts a new daemon listener thread unless one is already marked active; as a daemon, it
     * does not keep the JVM alive. The stop flag is cleared before start so the loop does not exit
     * at once.
     */
    public void startListenerThread()
    {
        if (getListenerThreadStillActive()) return;

        listenerThread = new Thread(runnableListener,
                            "FedexJmsVirtualMessageListener");
        listenerThread.setDaemon(true);

        setListenerThreadStopFlag(false);
        // marked active before it runs, so a stop right after this waits for it
        setListenerThreadStillActive(true);

        listenerThread.start();
    }

    /**
     * Sets the stop flag and polls every 100 ms until the thread's finally block clears the active
     * flag. The loop checks the flag only at the top of each pass, and an idle pass waits up to
     * the starved-consumer forage timeout without being notified here, so stopping can take about
     * that long. An interrupt ends the wait early while the thread may still be running.
     */
    public void stopListenerThread()
    {
        // No thread running, nothing to do
        if (!(getListenerThreadStillActive())) return;

        logger.info("Stopping listener thread for session.");
        setListenerThreadStopFlag(true);

        try
        {
            while (getListenerThreadStillActive())
            {
                Thread.sleep(100);
            }
        }
        catch (InterruptedException e)
        {
            logger.warn("Interrupted while waiting for onMessage to complete: " + e);
        }
    }

    /**
     * The four flag accessors synchronize on this session, so they contend with the other
     * synchronized methods here, such as addPendingAddSession.
     */
    private synchronized boolean getListenerThreadStopFlag()
    {
        return(listenerThreadStopFlag);
    }

    public synchronized void setListenerThreadStopFlag(boolean value)
    {
        listenerThreadStopFlag = value;
    }

    public synchronized boolean getListenerThreadStillActive()
    {
        return(listenerThreadStillActive);
    }
    private synchronized void setListenerThreadStillActive(boolean value)
    {
        listenerThreadStillActive = value;
    }

    /**
     * Counts consumers blocked on close; while it is above zero, the polling loop yields the set's
     * monitor. Decrementing never goes below zero: a decrement at 0 leaves 0.
     */
    private int blockingConsumerCount = 0;
    public synchronized void incrementBlockingConsumerCount() { blockingConsumerCount++; };
    public synchronized void decrementBlockingConsumerCount()
    {
        blockingConsumerCount--;
        if (blockingConsumerCount < 0) { blockingConsumerCount = 0; }
    };
    private synchronized int getConsumerBlockedOnCloseCount() { return(blockingConsumerCount); };

    /**
     * Holds activeMessageListenerHashSet's monitor for each pass. It polls every active consumer
     * once with foragingReceiveNoWait, applies pending session adds or replaces after each
     * consumer, then waits on the set so other threads can take its monitor. The thread ends when
     * the stop flag is set or the set is empty, and a new thread must be started to poll again.
     */
    public  Runnable runnableListener = new Runnable()
    {
         public void run()
         {
             logger.info("Enter run method.");
             // Sets the active flag again, in addition to startListenerThread; the finally block
             // below is the only place it is cleared.
             setListenerThreadStillActive(true);
             try
             {
                 while (true)
                 {
                     synchronized (activeMessageListenerHashSet)
                     {

                         // Checks the stop flag and the set size only here, at the top of each
                         // pass; an empty set ends the thread.
                         if (getListenerThreadStopFlag() ||
                             activeMessageListenerHashSet.size() == 0)
                         {
                             break;
                         }

                         boolean oneOrMoreListenersProcessedAMessage = false;

                         FedexJmsVirtualMessageConsumer consumer = null;
                         Iterator listenerIterator = activeMessageListenerHashSet.iterator();

                         while (listenerIterator.hasNext())
                         {
                             if (getConsumerBlockedOnCloseCount() > 0)
                             {
                                 // A consumer is blocked on close: release the mutex for a while
                                 // so the close can proceed, then restart the iteration.
                                 try
                                 {
                                     activeMessageListenerHashSet.wait(1000);
                                 }
                                 catch (InterruptedException e)
                                 {
                                     logger.info("Mutex wait interrrupted exception caught: " + e);
                                 }
                                 // Restarts the pass from the first consumer with a fresh
                                 // iterator, since the set may have changed while its monitor was
                                 // released.
                                 listenerIterator = activeMessageListenerHashSet.iterator();
                             }
                             else
                             {
                                 consumer = (FedexJmsVirtualMessageConsumer) listenerIterator.next();

                                 try
                                 {
                                     // Counts a true result as a processed message, which skips
                                     // the idle wait at the end of the pass.
                                     if (consumer.foragingReceiveNoWait(false))
                                     {
                                         oneOrMoreListenersProcessedAMessage = true;
                                     }
                                 }
                                 catch (JMSException e)
                                 {
                                     logger.warn("foragingReceiveNoWait returned " +
                                                 "exception, ignoreing: " + e);
                                     // An exception ends this pass over the consumers; the
                                     // remaining consumers are not polled until the next pass.
                                     break;
                                 }

                                 // Add or replace the actual sessions that are pending for this session
                                 Vector pendingSessionsVector =
                                        connection.virtualConnectionStatus.getPendingSessionsVector(thisSessionReference);

                                 if (pendingSessionsVector != null)
                                 {
                                     for (int i = 0; i < pendingSessionsVector.size(); i++)
                                     {

                                          VirtualConnectionStatus.PendingSession pendingSession =
                                                       (VirtualConnectionStatus.PendingSession)
                                                       pendingSessionsVector.get(i);

                                          // Unlike restorePendingSessions, a NamingException here
                                          // is logged per entry and the remaining entries are
                                          // still applied.
                                          try
                                          {
                                              if (pendingSession.virtualSession.sessionStatusVector.get(
                                                  pendingSession.actualConnectionIndex).equals(SESSION_STATUS_PENDING_ADD))
                                              {
                                                  pendingSession.virtualSession.addActualJMSComponent(
                                                       pendingSession.actualConnectionIndex, false);
                                              }
                                              else
                                              {
                                                  pendingSession.virtualSession.addActualJMSComponent(
                                                       pendingSession.actualConnectionIndex, true);
                                              }
                                          }
                                          catch (NamingException e)
                                          {
                                              logger.warn("Add/Replace Connection returned " +
                                                          "exception, ignoreing: " + e);
                                          }
                                      }
                                 }
                             }

                         }   // end for all listeners

                         try
                         {
                             // While the connection is stopping, each pass pauses 100 ms and
                             // releases the set's monitor during the pause.
                             if (thisSessionReference.connection.getConnectionStoppingFlag())
                             {
                                 activeMessageListenerHashSet.wait(100);
                             }

                             if (oneOrMoreListenersProcessedAMessage == false)
                             {
                                 // No listener received a message; wait for the starved consumer
                                 // forage timeout or an early notify on the mutex.
                                 long forageTimeout = jmsClient.getStarvedConsumerForageTimeout();
                                 // Object.wait(0) waits until notified, so a forage timeout of 0
                                 // leaves the thread idle until something notifies the set.
                                 activeMessageListenerHashSet.wait(forageTimeout);
                             }

                         }
                         catch (InterruptedException e)
                         {
                             logger.info("Be \"nice\" sleep interrrupted exception caught: " + e);
                         }

                      }
                 }
             }
             finally
             {
                 setListenerThreadStillActive(false);
             }
         }      // end run()
    };

    /**
     * Runs on the timer's thread when an affinity timer set by setTimerReference expires, raising
     * the timed-out flag, which also drops timerReference.
     */
    TimeoutCallbackInterface callback = new TimeoutCallbackInterface()
    {
        public void onTimeout()
        {
            logger.info("Enter method.");
            setTimedOutOnTransactedSessionAffinityCommit(true);
        }
    };

    private boolean transactedCommitTimeoutFlag = false;
    /**
     * Takes locks in the order this session, then timerReferenceMutex. Raising the flag forgets
     * the timer, since it has already fired; clearing the flag leaves the reference untouched.
     */
    public synchronized void setTimedOutOnTransactedSessionAffinityCommit(boolean value)
    {
        logger.info("Setting flag to " + value);
        transactedCommitTimeoutFlag = value;
        if (value)
        {
            synchronized (timerReferenceMutex)
            {
                timerReference = null;
            }
        }
    }

    public synchronized boolean getTimedOutOnTransactedSessionAffinityCommit()
    {
        logger.info("returning current value of " + transactedCommitTimeoutFlag);
        return(transactedCommitTimeoutFlag);
    }

    /**
     * Holds the pending affinity timer, or null; it is written only while holding
     * timerReferenceMutex.
     */
    public CallbackTimer.TimeoutAndCallback timerReference = null;
    Object timerReferenceMutex = new Object();

    /**
     * Returns the time left from CallbackTimer.ClearTimeout, or 0 when no timer is held. The
     * timed-out flag is always reset to false. The timer and the session monitor are called
     * without the mutex held: the callback takes them in the other order, on the timer thread.
     */
    public long clearTimerReference()
    {
        CallbackTimer.TimeoutAndCallback heldReference;
        // Swaps the reference out under the mutex, so only one caller gets a given timer. A second
        // caller, or one racing the expiry callback, sees null and returns 0.
        synchronized (timerReferenceMutex)
        {
            heldReference = timerReference;
            timerReference = null;
        }
        long result = 0;

        if (heldReference != null)
        {
            result = CallbackTimer.ClearTimeout(heldReference);
        }
        // Resets the flag even when no timer was held, so a timeout that already fired is
        // forgotten here.
        setTimedOutOnTransactedSessionAffinityCommit(false);

        logger.debug("Cleared timer with time remaing: " + result);
        return(result);
    }

    /**
     * Starts a timer whose expiry runs the callback above. The timer is set without the mutex
     * held, as in clearTimerReference.
     */
    public void setTimerReference(long timeout)
    {
        logger.debug("Setting affinity timer for consumer to: " + timeout);
        CallbackTimer.TimeoutAndCallback newReference = CallbackTimer.SetTimeout(timeout, callback);
        // Replaces any reference still held in the field without clearing it through
        // CallbackTimer.
        synchronized (timerReferenceMutex)
        {
            timerReference = newReference;
        }
    }



    /**
     * Creates an actual session on the connection's actual connection at index. It uses this
     * session's transacted flag and the client-wide acknowledge mode, mapped as the connections
     * map it. With replaceFlag the session overwrites the entry at index; without it, the session
     * is appended, and the server's name too unless another session of the connection added it.
     * Every child is then rebuilt for that index. Any failure marks the connection and its
     * sessions invalid and returns false. Children already rebuilt before a failure keep their new
     * delegates.
     */
    public boolean addActualJMSComponent(int index, boolean replaceFlag)
                   throws NamingException
    {
        logger.debug("Enter method.");

        Session session = null;
        // AUTO_ACKNOWLEDGE becomes the provider's single-message mode, as in the connections.
        int ackMode = jmsClient.getFxJMSClientAckModeAsInt();
        if (ackMode == Session.AUTO_ACKNOWLEDGE)
        {
            ackMode = jmsClient.jmsProviderSpecific_SingleAckMode;
        }
        try
        {
            // Takes the session from the actual connection at the same index; transacted comes
            // from this virtual session.
            session = ((Connection) connection.delegateVector.get(index)).createSession(transacted, ackMode);
        }
        catch (JMSException e)
        {
           logger.warn("Problem on createSession(): " + e +
                   ".  Marking connecting as invalid.");
           connection.virtualConnectionStatus.setConnectionAndSessionsStatusInvalid(index);
           return(false);
        }

        // Replace overwrites slot index. Append adds at the end of delegateVector, so the new
        // session sits at index only when index equals the vector's size beforehand; for example,
        // two delegates and index 2 put the new session at 2.
        if (replaceFlag)
        {
            delegateVector.set(index, session);
        }
        else
        {
            delegateVector.add(session);
            // serverNameVector is the connection's, shared by all its sessions
            synchronized (serverNameVector)
            {
                // Example: with names held for indexes 0 and 1, the first session appending index
                // 2 adds the name, and the next session of the connection sees size 3 and skips
                // it.
                if (serverNameVector.size() <= index)
                {
                    serverNameVector.add(connection.getServerName(index));
                }
            }
        }

        // Orders destination vectors before consumers, subscribers, producers and browsers, so
        // destinations are rebuilt for index before the children that hold them. Every element
        // must implement ConnectionUpdatedListener, or the cast below throws ClassCastException.
        Vector [] childVectorArray =
        {
              createdVirtualTopicVector,
              createdVirtualQueueVector,
              createdVirtualTemporaryTopicVector,
              createdVirtualTemporaryQueueVector,
              createdVirtualConsumerVector,
              createdVirtualDurableSubscriberVector,
              createdVirtualProducerVector,
              createdVirtualQueueBrowserVector
        };

        boolean result = true;

        for (int i = 0; i < childVectorArray.length; i++)
        {
            for (int j = 0; j < childVectorArray[i].size(); j++)
            {
               logger.debug("Calling addActualJMSComponent " +
                            "for child component ("+
                            childVectorArray[i].get(j).getClass().getName().replaceAll("com.peldavan.mi.decorator.jms.","")+
                            ").");

               result = ((ConnectionUpdatedListener) childVectorArray[i].get(j)).
                        addActualJMSComponent(index, replaceFlag);

               // The first child that fails also stops the rebuild of every later child.
               if (result == false)
               {
                   break;
               }
            }

            if (result == false)
            {
                break;
            }
        }

        if (result == false)
        {
            logger.warn("Problem on createSession() child.  Marking connecting as invalid.");
            connection.virtualConnectionStatus.setConnectionAndSessionsStatusInvalid(index);
            return(false);
        }

        // Both branches mark the index VALID, so a PENDING_ADD slot becomes VALID once its session
        // is in place.
        if (replaceFlag)
        {
            setSessionStatus(index, SESSION_STATUS_VALID);
        }
        else
        {
            logger.debug("Setting newly adding session status to VALID");
            setSessionStatus(index, SESSION_STATUS_VALID);
        }

        try
        {
            logger.info("Setting connection started state to " +
                        ((connection.getConnectionStartedFlag()) ?
                         "started" : "stopped"));
            // Starts the actual connection only when the virtual one is started, so the rebuilt
            // index matches the connection's state; a start failure marks the index invalid like
            // the other failures.
            if (connection.getConnectionStartedFlag())
            {
               ((Connection) connection.delegateVector.get(index)).start();

               }

               return(true);
        }
        catch (JMSException e)
        {
           logger.warn("Problem on connectionStart(): " + e +
                      ".  Marking connecting as invalid.");
           connection.virtualConnectionStatus.setConnectionAndSessionsStatusInvalid(index);
           return(false);
        }

    }


    /**
     * Appends a status slot and one forage hit tracking entry per consumer and durable
     * subscriber, keeping both the same length as the server list. Locks are taken in the order
     * this, then each created vector.
     */
    public synchronized void addPendingAddSession()
    {
        // Example: three servers give [VALID, VALID, VALID]; after this call the list is [VALID,
        // VALID, VALID, PENDING_ADD], so the restore paths take the append route for index 3.
        sessionStatusVector.add(SESSION_STATUS_PENDING_ADD);

        extendForageHitTracking();
    }

    /**
     * Extends every consumer's and durable subscriber's forage hit tracking for a newly added
     * session.
     */
    private void extendForageHitTracking()
    {
        // The cast requires every durable subscriber in its vector to be a virtual message
        // consumer as well. Each vector's monitor is held while it is walked.
        Vector [] consumerVectorArray = { createdVirtualConsumerVector, createdVirtualDurableSubscriberVector };
        for (int j = 0; j < consumerVectorArray.length; j++)
        {
            synchronized (consumerVectorArray[j])
            {
                for (int i = 0; i < consumerVectorArray[j].size(); i++)
                {
                    FedexJmsVirtualMessageConsumer consumer =
                        (FedexJmsVirtualMessageConsumer) consumerVectorArray[j].get(i);

                    consumer.baseDistributionIterator.forageHitTrackingCollection.add();
                }
            }
        }
    }

    /**
     * Like addPendingAddSession, but the new slot is INVALID, so a restore for that index takes
     * the replace path.
     */
    public synchronized void addInvalidAddSession()
    {
        sessionStatusVector.add(SESSION_STATUS_INVALID);

        extendForageHitTracking();

    }

    /**
     * The index must already exist, since Vector.set throws ArrayIndexOutOfBoundsException past
     * the end; slots grow only through the two add methods.
     */
    public synchronized void setSessionStatus(int index, Integer status)
    {
        sessionStatusVector.set(index, status);
    }

    public synchronized Integer getSessionStatus(int index)
    {
        return((Integer) sessionStatusVector.get(index));
    }

    /**
     * Calls getAcknowledgeMode, which goes through the delegates, so printing a session contacts
     * an actual session. Known modes, including the two explicit-client constants on fxJMSClient,
     * print by name, and any other value prints as its number; for example, 99 prints as "99". If
     * the mode cannot be read, the error text is returned instead.
     */
    public String toString()
    {
       int ackMode = 0;
       try { ackMode = getAcknowledgeMode();
       } catch (JMSException e)
       {
           logger.info(e);
           return(getDecoratorDesc() +
                  " Error Getting AckMode: " + e);
       }
       String ackModeAsString = ""+ackMode;

       switch (ackMode)
       {
           case Session.AUTO_ACKNOWLEDGE:
                ackModeAsString = "javax.jms.Session.AUTO_ACKNOWLEDGE";
                break;
           case Session.CLIENT_ACKNOWLEDGE:
                ackModeAsString = "javax.jms.Session.CLIENT_ACKNOWLEDGE";
                break;
           case Session.DUPS_OK_ACKNOWLEDGE:
                ackModeAsString = "javax.jms.Session.DUPS_OK_ACKNOWLEDGE";
                break;
           case Session.SESSION_TRANSACTED:
                ackModeAsString = "javax.jms.Session.SESSION_TRANSACTED";
                break;
           case fxJMSClient.tibcoConstantEXPLICIT_CLIENT_ACKNOWLEDGE:
                ackModeAsString = "com.tibco.tibjms.Tibjms.EXPLICIT_CLIENT_ACKNOWLEDGE";
                break;
           case fxJMSClient.tibcoConstantEXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE:
                ackModeAsString = "com.tibco.tibjms.Tibjms.EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE";
                break;
       }

       return(getDecoratorDesc() +
              " [NON-Overridable AckMode: " + ackModeAsString + "]");
    }

    /**
     * Each JMS 2.0 creation method throws the unchecked JMSRuntimeException, which callers
     * catching only JMSException will not catch.
     */
    public MessageConsumer createDurableConsumer(Topic topic, String name)
            throws JMSException {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }

    public MessageConsumer createDurableConsumer(Topic topic, String name, String messageSelector, boolean noLocal)
            throws JMSException {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }

    public MessageConsumer createSharedConsumer(Topic topic, String name)
            throws JMSException {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }

    public MessageConsumer createSharedConsumer(Topic topic, String name, String messageSelector)
            throws JMSException {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }

    public MessageConsumer createSharedDurableConsumer(Topic topic, String name)
            throws JMSException {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }

    public MessageConsumer createSharedDurableConsumer(Topic topic, String name, String messageSelector)
            throws JMSException {
        throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
    }
}
