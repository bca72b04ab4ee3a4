/*
 * Implements a JMS MessageConsumer that spreads over one delegate consumer per remote server in
 * the distribution, so each receive walks the servers through a distribution iterator until one of
 * them yields a message. Each receive entry point stores a receive type in currentReceiveType. The
 * inner iterator's onIteration reads it to choose between receiveNoWait and a timed receive on the
 * delegate at index i, and the same field keeps two receive calls from overlapping. Timed receives
 * split the caller's timeout into slices of the starved-consumer forage timeout, and
 * remainingForageTime carries an unused slice so the next call resumes at the same server.
 * Per-server hits and misses are recorded in the iterator's forage hit tracking collection; batch
 * sessions wrap messages in proxies, and listener mode registers the consumer with the session's
 * listener thread.
 */
package com.peldavan.mi.decorator.jms;

import com.peldavan.ess.util.CallbackTimer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FedexJmsVirtualMessageConsumer 
			extends BatchMessageHandler 
			implements MessageConsumer 
{
  public static Logger logger = LogManager.getLogger(FedexJmsVirtualMessageConsumer.class);
  
  // Possible receive call types:
  private static final int NO_RECEIVE_TYPE = 0;
  /**
   * Odd values are the non-batch variants and the even value after each is its batch twin; every
   * entry point picks between the pair using session.batchSessionFlag.
   */
  private static final int NON_BATCH_LISTENER_RECEIVE_TYPE = 1;
  private static final int BATCH_LISTENER_RECEIVE_TYPE = 2;
  private static final int NON_BATCH_RECEIVE_RECEIVE_TYPE = 3;
  private static final int BATCH_RECEIVE_RECEIVE_TYPE = 4;
  private static final int NON_BATCH_RECEIVE_NO_WAIT_RECEIVE_TYPE = 5;
  private static final int BATCH_RECEIVE_NO_WAIT_RECEIVE_TYPE = 6;
  private static final int NON_BATCH_RECEIVE_TIMEOUT_RECEIVE_TYPE = 7;
  private static final int BATCH_RECEIVE_TIMEOUT_RECEIVE_TYPE = 8;
  
  /**
   * Null means no listener. It is read and written only through the synchronized accessors below,
   * and foragingReceiveNoWait fetches nothing while it is null unless it is called for a
   * connection consumer.
   */
  protected MessageListener clientMsgListener = null;
  
  /**
   * Created only for batch, non-transacted sessions and left null otherwise, which is why close
   * checks it before clearing.
   */
  Vector messageProxyVector = null;
  CallbackTimer.TimeoutAndCallback timerReference;
  Object timerReferenceMutex = new Object();
  
  /**
   * Every receive entry point sets this before iterating and resets it in a finally block. Any
   * value other than NO_RECEIVE_TYPE makes receive, receive(timeout) and receiveNoWait throw
   * IllegalStateException, and setMessageListener throws unless the value is none or a listener
   * type.
   */
  private int currentReceiveType = NO_RECEIVE_TYPE;
  private Thread currentReceivingThread = null;
	/**
	 * Milliseconds left of a forage slice after a timed receive that ended early. getForageTimeout
	 * hands it out once and then zeroes it; receive(), foragingNoWait, listener removal and
	 * resetForageTimeoutForActiveConsumers also clear it.
	 */
	private long remainingForageTime = 0;
	
	private FedexJmsVirtualMessageConsumer thisReference;
  protected FedexJmsVirtualDestination destination;
  protected boolean noLocal;
  protected String selectorText = null;
  protected String destinationName;
  /**
   * True only for non-transacted sessions configured for AUTO_ACKNOWLEDGE. In that case each
   * receive path calls acknowledge itself on any non-null message it returns.
   */
  private boolean autoAckFlag = false;
  
  /**
   * Sizes the per-server bookkeeping to the number of server/destination entries in jmsClient.
   * That means one hit-tracking slot each and, for batch non-transacted sessions, one
   * messageProxyVector slot each. The session supplies the iterator index and its flags to the
   * base handler.
   */
  FedexJmsVirtualMessageConsumer(       
	  	Vector consumerVector,
	  	FedexJmsVirtualDistribution jmsClient,
	  	String destinationName,
	  	FedexJmsVirtualDestination destination,
	  	String selectorText,
	  	boolean noLocal,
	  	Vector serverNameVector,
	  	FedexJmsVirtualSession session
	  )
  {
  	super(  
  		consumerVector,
  		jmsClient,
  		session.messageHandlerIteratorIndex,
  		session   // contains flags 
  		);
  	this.serverNameVector = serverNameVector;
  	
    thisReference = this;
    
    this.destinationName = destinationName;
    
    this.destination = destination;
    this.selectorText = selectorText;
    this.noLocal = noLocal;

    if (session.batchSessionFlag)
    {
      if (session.transacted == false)
      {
				// For batch consumer, the messageProxyVector lets us read one receiveNoWait()'d message at a time, 
				// possibly across multiple remote servers, until the count batch-size has been fulfilled.
				messageProxyVector = new Vector();
				
				for( int i = 0; i < jmsClient.getJmsServAndDestCollection().size(); i++ )
				{
					messageProxyVector.add(null);    // This vector is indexed by server index number, and
																					 // contains MessageProxy holding most recent msg from
																					 // that server.  If it's null, then the server either
																					 // has not yet been read for batch, or it has been read
																					 // and provided a message which is now locked into the
																					 // pending batch.
				}
      }
    }

    // One tracker entry per server, so onIteration can call trackHit and trackMiss with the server
    // index i.
    for( int i = 0; i < jmsClient.getJmsServAndDestCollection().size(); i++ )
    {
    	// Add corresponding flag to a forageHitTrackerCollection.
    	baseDistributionIterator.forageHitTrackingCollection.add();
    }
    
    if ((session.transacted == false) && (jmsClient.getFxJMSClientAckModeAsInt() == Session.AUTO_ACKNOWLEDGE))
    {
		  autoAckFlag = true;  
    }
  }
  
	/**
	 * Supplies a fresh InitiateMessageReceptionIterator, whose onIteration performs the actual
	 * per-server receive, flagged for consumer use.
	 */
	DistributionIterator getDistributionIterator()
	{
	  DistributionIterator distributionIterator;
	  
	  distributionIterator = new InitiateMessageReceptionIterator(jmsClient);
	  
	  distributionIterator.setForConsumerFlag(true);
	  
	  return distributionIterator;
	}
  
  /**
   * Asks the delegate consumers in turn through iterateUntilSuccess and returns the first selector
   * obtained; the local selectorText field is not consulted.
   */
  public String getMessageSelector() throws javax.jms.JMSException
  {  	
  	GetMessageSelectorIterator getMessageSelectorIterator = new GetMessageSelectorIterator( jmsClient);
  	
  	Object result = getMessageSelectorIterator.iterateUntilSuccess(null);
  	
    return (String)result;
  }
  
  private class GetMessageSelectorIterator extends DistributionIterator
  {

  	GetMessageSelectorIterator( FedexJmsVirtualDistribution jmsClient )
  	{
  		super( jmsClient, FedexJmsVirtualMessageConsumer.this.session.connection, FedexJmsVirtualMessageConsumer.this.session );
  	}
  	
		public Object onIteration(int i, Object junk) throws JMSException
		{
			MessageConsumer messageConsumer = (MessageConsumer)FedexJmsVirtualMessageConsumer.this.delegateVector.get(i);
			return messageConsumer.getMessageSelector();
		}
		
  	/**
  	 * Reading a selector changes nothing on the delegate, so there is nothing to undo.
  	 */
  	public void rollback(int i, Object junk, Vector types) throws JMSException
		{
		};
  };
  public MessageListener getMessageListener() throws javax.jms.JMSException
  {
		return getClientMsgListener();
  }
  
  public void setMessageListener(MessageListener listener) throws javax.jms.JMSException
  {
 		// The empty branch accepts the idle and listener states. A receive, receive(timeout) or
 		// receiveNoWait in progress falls through to the throw, while an existing listener may
 		// simply be replaced.
 		if ((currentReceiveType == NO_RECEIVE_TYPE) ||
		   		(currentReceiveType == NON_BATCH_LISTENER_RECEIVE_TYPE) ||
					 (currentReceiveType == BATCH_LISTENER_RECEIVE_TYPE))
  	{
  	}
  	else
  	{
  		throw new javax.jms.IllegalStateException("Attempt to set Message Listener while other receive call (" +
  				                              currentReceiveType + ") in progress.");
  	}
  	
  	// Clearing the listener unregisters this consumer, and when the session's listener set becomes
  	// empty the listener thread is stopped.
  	if (listener == null)
  	{
   		// Clear current receive type and remove self from the active listener set
  		currentReceiveType = NO_RECEIVE_TYPE;
   	
  		synchronized (session.activeMessageListenerHashSet)
			{
	      session.activeMessageListenerHashSet.remove(this);
			}
	    
      remainingForageTime = 0;  // clear so wait is re-initiazed to full timeout for next setMessageListener user.
      
      int size = -1;
      // The size is read under the set's lock, but stopListenerThread is called after that lock is
      // released.
      synchronized (session.activeMessageListenerHashSet)
			{
      	size = session.activeMessageListenerHashSet.size();
			}
      if (size == 0)
      {
      	session.stopListenerThread();
      }
  	}
  	
		// Stored in both cases. Once it is null, later foragingReceiveNoWait calls from the
		// listener thread return false without polling.
		setClientMsgListener(listener);
		
  	if (listener != null)
  	{
      synchronized (session.activeMessageListenerHashSet)
			{
	      session.activeMessageListenerHashSet.add(this);
			}
  		// The thread is started only when it is not already active and the connection has been
  		// started. On a stopped connection the consumer is registered in the set with no thread
  		// running.
  		if (!session.getListenerThreadStillActive() && (session.connection.getConnectionStartedFlag()))
	  	{
			  session.startListenerThread();
	  	}
  	
  	}  // if setting to non-null
  };  
  
  private synchronized MessageListener getClientMsgListener()
	{
		return(clientMsgListener);
	}
  
  private synchronized void setClientMsgListener(MessageListener value)
	{
	  clientMsgListener = value;
	}
  
	/**
	 * Performs one non-blocking forage for a listener or a connection consumer and returns true
	 * only if a message was obtained. For a connection consumer the message goes into
	 * session.distinguishedMessageCollection; otherwise it is passed to the listener's onMessage
	 * and then auto-acknowledged where that applies.
	 */
	public boolean foragingReceiveNoWait(boolean calledFromConnectionConsumer) throws JMSException
	{
		boolean result = false;
		
  	Message message = null;
  	// Read once, so a listener cleared meanwhile still gets the message fetched for it. With none
  	// set, nothing is fetched for it.
  	MessageListener listener = getClientMsgListener();
  	if (listener == null && !calledFromConnectionConsumer)
  	{
  		return false;
  	}
  	try
  	{
        	int receiveType;
        	if (session.batchSessionFlag)
        	{
	        	receiveType = BATCH_LISTENER_RECEIVE_TYPE;
        	}
        	else
        	{
	        	receiveType = NON_BATCH_LISTENER_RECEIVE_TYPE; 
        	}
       		// foragingNoWait sets currentReceiveType to the listener type and resets it before
       		// returning, so a listener poll never leaves the consumer marked busy.
       		message = foragingNoWait(receiveType);
       		
       		if (message != null)
       		{
		        if (calledFromConnectionConsumer)
		        {
		        	session.distinguishedMessageCollection.add(message);
		        	result = true;  // Got a message
		        }
		        else
		        {
			        listener.onMessage(message);
			        result = true;  // Got a message
			        
			        //if auto-ack, acknowledge now.
			        if (autoAckFlag == true)
			        {
			        	if (session.recoveredFlag == false)
			        	{
			        		message.acknowledge();
			        	}
			        }  /* if auto-acknowledgement */
		        }  // Not called from connection consumer
		        
	          session.recoveredFlag = false;
       		}
        	else  // No message found on initial "no wait" forage
        	{      
        		// An empty poll is where a stalled session-affinity commit gets reported, as a
        		// thrown JMSException.
        		checkSessionAffinityTimeout();
        	}
  	}
  	catch (javax.jms.JMSException e)
  	{
    	// Errors from the forage and from onMessage alike are logged and rethrown as a new
    	// JMSException whose text includes the original's.
    	logger.error("Caught unexpected JMS Exception during foragingNoWait call, or clientListener.onMessage: " + e);
    	throw new JMSException("FedexJmsDecorator: caught unexpected exception in listener thread: " + e);
  	}
  	return result;
	}
	
  /**
   * The per-server step of every receive. The argument varies is null for the listener and no-wait
   * types, and a Long timeout in milliseconds for the blocking types.
   */
  private class InitiateMessageReceptionIterator extends DistributionIterator
  {

  	InitiateMessageReceptionIterator( FedexJmsVirtualDistribution jmsClient )
  	{
  		super( jmsClient, FedexJmsVirtualMessageConsumer.this.session.connection, FedexJmsVirtualMessageConsumer.this.session );
  	}
  	
		public Object onIteration(int i, Object varies) throws JMSException
		{
    	Message message = null;
    	
    	// Records the read start for server i before any receive is attempted, so a miss or an
    	// exception is timed from the same point.
    	forageHitTrackingCollection.setReadStartTime(i);
			
	  	try
	  	{
	  		// Listener and no-wait types poll without blocking, while receive and timed types
	  		// block for the Long slice. Reaching the default case means onIteration ran with
	  		// NO_RECEIVE_TYPE set.
	  		switch (currentReceiveType)
		  	{
		  	  case BATCH_LISTENER_RECEIVE_TYPE:
		  	  case NON_BATCH_LISTENER_RECEIVE_TYPE:        	
		  	  case BATCH_RECEIVE_NO_WAIT_RECEIVE_TYPE:
		  	  case NON_BATCH_RECEIVE_NO_WAIT_RECEIVE_TYPE:
		  			message = ((MessageConsumer)FedexJmsVirtualMessageConsumer.this.delegateVector.get(i)).receiveNoWait();
		  			break;
		  			
		  	  case BATCH_RECEIVE_RECEIVE_TYPE:
		      case NON_BATCH_RECEIVE_RECEIVE_TYPE:
		      case NON_BATCH_RECEIVE_TIMEOUT_RECEIVE_TYPE:
		      case BATCH_RECEIVE_TIMEOUT_RECEIVE_TYPE:
		      	// The cast to Long holds because receive() passes getForageTimeout() and
		      	// receive(timeout) passes its current slice.
		      	logger.info("onIteration:receive(" + ((Long)varies).longValue() + ")" + " about to be called.  JMS Server URL: " +
				        		((JMSServAndDestCollection.ServAndDest)FedexJmsVirtualMessageConsumer.this.jmsClient.getJmsServAndDestCollection().get(i)).fxJMSClientServerURL);
				        logger.info("Consumer.hashCode(): " + hashCode() + ".");
		      	
		      	message = ((MessageConsumer)FedexJmsVirtualMessageConsumer.this.delegateVector.get(i)).receive(((Long)varies).longValue());
		      	
		    		break;
		  		default:
		  			throw new JMSException("FedexJMS Internal error!");		  			
		  	}
		  	
		  	// This runs before the null check, so on an affinity session the commit timer can
		  	// start even when this poll returned nothing.
		  	if (FedexJmsVirtualMessageConsumer.this.session.transacted)
		  	{
		  		// SessionAffinity - start the commit timer once a message has been pulled
		  		// on a session with affinity, unless it is already running.
		  		if ((getSessionAffinity()) && (FedexJmsVirtualMessageConsumer.this.session.timerReference == null))
		      {		  		
						FedexJmsVirtualMessageConsumer.this.session.setTimerReference(FedexJmsVirtualMessageConsumer.this.jmsClient.getSessionAffinityCommitTimeout());
		      }
		  		
		  	}
		  	if (message != null)
		  	{
		  		logger.info("Calling trackHit(" + i + ") for Consumer.hashCode(): " + hashCode() + ".");
		  		forageHitTrackingCollection.trackHit(i);
		  		
		  		// Batch transacted reads record the delegate session at index i, keyed by the
		  		// index as a decimal string, so repeated hits from one server overwrite a single
		  		// entry.
		  		if (FedexJmsVirtualMessageConsumer.this.session.batchSessionFlag)
		  		{
			  		if (FedexJmsVirtualMessageConsumer.this.session.transacted)
			  		{
			  			synchronized (FedexJmsVirtualMessageConsumer.this.session.transactedSessionsThatHandledMessagesHashMapMutex)
			  			{
			  				FedexJmsVirtualSession.SessionAndIndex sessionAndIndex =
			  					FedexJmsVirtualMessageConsumer.this.session.new SessionAndIndex((Session)FedexJmsVirtualMessageConsumer.this.session.delegateVector.get(i), i);
			  				
			  				FedexJmsVirtualMessageConsumer.this.session.transactedSessionsThatHandledMessagesHashMap.put(Integer.toString(i), sessionAndIndex);				  				
			  			}
				      
				      message = (Message)MessageProxy.ProxyFor( message, FedexJmsVirtualMessageConsumer.this.session, false, i );
			      }
			      else
			      {
			 	 			// Batch non-transacted reads keep the raw message in the server's slot
			 	 			// and wrap it using the overload without the boolean flag.
			 	 			messageProxyVector.set(i, message);
			      	message = (Message)MessageProxy.ProxyFor( message, FedexJmsVirtualMessageConsumer.this.session, i );
			      }
		  		}
		  		else
		  		{
		  			// Non-batch session
					  message = (Message)MessageProxy.ProxyFor( message, FedexJmsVirtualMessageConsumer.this.session, false, i ); 
	  				// After a non-batch hit the starting point is marked and the index is
	  				// advanced, so the next iteration begins past the server that just delivered.
	  				baseDistributionIterator.markStartingPoint();
					baseDistributionIterator.incrementIterationIndex();
		  		}
				  
		  	}
		  	else
		  	{
		  		// Empty listener polls are not counted as misses; only explicit receive calls
		  		// record them.
		  		if(getClientMsgListener() == null)  // This is for std receive calls as well as setMessageListener
		  		{
		  			logger.info("Calling trackMiss(" + i + ") for Consumer.hashCode(): " + hashCode() + ".");
		  			forageHitTrackingCollection.trackMiss(i);
		  		}
		  	}
		  	return message;
	  	}
	  	catch (javax.jms.JMSException e)
	  	{
		    // An exception counts as a miss whether or not a listener is set, and it is then
		    // rethrown unchanged.
		    logger.info("Calling trackMiss(" + i + ") with exception for Consumer.hashCode(): " + hashCode() + ".");
		    forageHitTrackingCollection.trackMiss(i);
		    throw e;  // Rethrow any exceptions themselves...
	  	}
		};
		public void rollback(int i, Object junk, Vector types) throws JMSException 
		{
		//  Nothing to undo--e.g., to un-receive messages
		};
  	
		protected boolean getSessionAffinity()
		{
			// Session affinity mode (2) with a producer session holding affinity
			return((FedexJmsVirtualMessageConsumer.this.session.jmldTransactedSessionMode == FedexJmsVirtualSession.JMLD_TRANSACTED_SESSION_MODE_PRODUCE_WITH_AFFINITY) 
					&& (FedexJmsVirtualMessageConsumer.this.session.producerSessionWithAffinity != null));
		}
  };
  
  /**
   * Blocks until some server yields a message. Each pass gives iterateUntilSuccess one forage
   * timeout: any leftover remainingForageTime first, otherwise the full starved-consumer timeout.
   * A null result advances to the next server and retries, so the loop ends only on a message or
   * an exception.
   */
  public Message receive() throws JMSException
  {

   	if (currentReceiveType != NO_RECEIVE_TYPE)
  	{
  		throw new javax.jms.IllegalStateException("Attempt to call receive() while other receive call (" +
  				                              currentReceiveType + ") in progress.");
  	}

  	Message message = null;
  	
  	boolean gotMessage = false;
  	
  	// Note: transacted reads will have to keep trying (at the initial iteration index)
    //  until the batchsize has been satisfied

   	while (gotMessage == false)
   	{
   	  	try
    	  {
    	  	if (session.batchSessionFlag)
    	  	{
    	  		// Set inside the loop because the finally block resets it at the end of every
    	  		// pass.
    	  		currentReceiveType = BATCH_RECEIVE_RECEIVE_TYPE;
    	  	}
    	  	else
    	  	{
    	  		currentReceiveType = NON_BATCH_RECEIVE_RECEIVE_TYPE;
    	  	}
    	  	
    	  		// Marks an undetermined transacted session as a consuming one, or throws if the
    	  		// session is already in all-or-nothing topic produce mode.
    	  		setSessionMode(); 
    	  	
       		message = (Message)baseDistributionIterator.iterateUntilSuccess(new Long( getForageTimeout() ));
       		
       		if (message != null)
       		{
       			gotMessage = true;
       			
       			resetReceiveNoWaitIndicators();
       		}
       		else
       		{
       			// Make sure next starting point is after iterated to location...
	      		logger.info("Null msg returned after call to receive(" + "forage timeout" + ").  Incrementing iterator for next receive...");
	      		baseDistributionIterator.incrementIterationIndex();
	      		
	      		// On an affinity session whose commit timed out this throws, which is the only
	      		// exit from this loop other than a message or a receive error.
	      		checkSessionAffinityTimeout();

       		}
	    	}
    	  catch (javax.jms.JMSException e)
    		{
    			logger.debug("Caught and rethrowing exception: " + e);
    			throw e;
    		}
    	  finally
	  		{
	      	  logger.debug("In finally after iterateUntilSuccess.");
	    			// Clearing the leftover here means only the first pass can use a leftover
	    			// slice. For example, with a leftover of 2000 ms and a full timeout of 5000
	    			// ms, the passes wait 2000, then 5000, then 5000, and so on.
	    			currentReceiveType = NO_RECEIVE_TYPE;
		    		remainingForageTime = 0;
	  		}
   	}
   		
    if ((message != null) && (autoAckFlag == true))  
    {
    	message.acknowledge();
    }
  	return message;
  }
  
  /**
   * Acts only on transacted sessions. UNDETERMINED becomes CONSUME, PRODUCE_WITH_AFFINITY is
   * allowed, and PRODUCE_TO_ALL_OR_NOTHING_TOPIC throws an exception naming the current mode and
   * the consume mode. Any other mode passes unchanged.
   */
  private void setSessionMode() throws JMSException
  {
	  	if (session.transacted)
	  	{
	  		if (session.jmldTransactedSessionMode == FedexJmsVirtualSession.JMLD_TRANSACTED_SESSION_MODE_UNDETERMINED)
	  		{  			
	  			session.jmldTransactedSessionMode = FedexJmsVirtualSession.JMLD_TRANSACTED_SESSION_MODE_CONSUME;
	  		}
	  		else
	  		{
	  			if (session.jmldTransactedSessionMode == FedexJmsVirtualSession.JMLD_TRANSACTED_SESSION_MODE_PRODUCE_WITH_AFFINITY)
	  			{
	  				// mode is OK, fall through
	  			}
	  			else if (session.jmldTransactedSessionMode == FedexJmsVirtualSession.JMLD_TRANSACTED_SESSION_MODE_PRODUCE_TO_ALL_OR_NOTHING_TOPIC)
	  			{
	  				throw new FedexJmsVirtualDistroException(
	  							FedexJmsVirtualSession.jmldTransactedSessionModeStringArray[session.jmldTransactedSessionMode],
	  							FedexJmsVirtualSession.jmldTransactedSessionModeStringArray[FedexJmsVirtualSession.JMLD_TRANSACTED_SESSION_MODE_CONSUME]);
	  			}	  			
	  		} // session mode started out unknown  
	  	} // If transacted session
  }
  
  /**
   * Forage timeout minus receiveTimeout, floored at zero. With a 5000 ms forage timeout, 2000
   * gives 3000 and 6000 gives 0.
   */
  private long getRemainingForageTime(long receiveTimeout)
  {
		long forageTimeout = jmsClient.getStarvedConsumerForageTimeout();
		
		long remainder = forageTimeout - receiveTimeout;
		
		if (remainder <= 0)
		{
			remainder = 0;
		}
		return remainder;
  }
  
  /**
   * Splits the caller's timeout into slices no longer than one forage timeout and tries each slice
   * across the distribution. It stops on a message or once the timeout is spent, and if a slice
   * ended short of a full forage timeout it leaves the rest in remainingForageTime for the next
   * receive.
   */
  public Message receive(long timeout) throws javax.jms.JMSException
  {

   	if (currentReceiveType != NO_RECEIVE_TYPE)
  	{
  		throw new javax.jms.IllegalStateException("Attempt to call receive(timeout) while other receive call (" +
  				                              currentReceiveType + ") in progress.");
  	}

  	// A zero timeout means wait without limit, so it is handled by the blocking receive().
  	if (timeout == 0)
  	{
   		return receive();
  	}
  	
  	final int RECEIVE_TIMEOUT_GT_FORAGE_TIMEOUT = 0;
  	final int RECEIVE_TIMEOUT_LE_FORAGE_TIMEOUT = 1;
  	final int RECEIVE_TIMEOUT_LT_FORAGE_TIMEOUT_BUT_GT_REMAINDER = 2;
  	
		//***********************************************************************
  	long currentRemainingForageTimeout = getForageTimeout();  // saves remaining forage time in local variable, resets remainingForageTime
  	long normalForageTimeout;
  	int  timeoutType;
  	
  	normalForageTimeout = getForageTimeout();  // remaining forage time is now zero, so this is the full forage timeout
  	//****************************************************************************
  	
  	if (timeout > normalForageTimeout)
  	{
  		timeoutType = RECEIVE_TIMEOUT_GT_FORAGE_TIMEOUT;
  	}
  	else if (timeout > currentRemainingForageTimeout)
  	{
  		timeoutType = RECEIVE_TIMEOUT_LT_FORAGE_TIMEOUT_BUT_GT_REMAINDER;
  	}
  	else
  	{
  		timeoutType = RECEIVE_TIMEOUT_LE_FORAGE_TIMEOUT;
  	}

	  long receiveTimeout;
  	// Time still owed to the caller after the current slice; the loop goes on past a null message
  	// only while this is positive.
  	long remainingReceiveTimeout = timeout;
  	
  	boolean stopRecvLoop = false;
  	Message message = null;
  	
  	boolean firstLoop = true;
    
   	while (stopRecvLoop == false)
   	{
  	  try
    	  {
  	  		if (session.batchSessionFlag)
  	  		{
	    	  	currentReceiveType = BATCH_RECEIVE_TIMEOUT_RECEIVE_TYPE;
  	  		}
  	  		else
  	  		{
	    	  	currentReceiveType = NON_BATCH_RECEIVE_TIMEOUT_RECEIVE_TYPE;
  	  		}
  	  		
    	  	if (firstLoop)
    	  	{
    	  		// Traces for the example above. GT slices 12000 into 2000, 5000 and 5000.
    	  		// LT_BUT_GT slices 3000 into 2000 then 1000, which leaves 4000 of forage time. LE
    	  		// waits 1500 and leaves 500.
    	  		if (timeoutType == RECEIVE_TIMEOUT_GT_FORAGE_TIMEOUT)
  	    	  {
  	    	  	receiveTimeout = currentRemainingForageTimeout;
  	    	  	remainingReceiveTimeout -= currentRemainingForageTimeout;
  	    	  	remainingForageTime = 0;  // the leftover is used up by this slice
  	    	  }
  	    	  else if (timeoutType == RECEIVE_TIMEOUT_LT_FORAGE_TIMEOUT_BUT_GT_REMAINDER)
  	    	  {
  	    	  	receiveTimeout = currentRemainingForageTimeout;
  	    	  	remainingReceiveTimeout = timeout - currentRemainingForageTimeout;  // timeout - timeoutused
  	    	  	remainingForageTime = 0;  // the leftover is used up by this slice
  	    	  }
  	    	  else
  	    	  {
  	    	  	receiveTimeout = timeout;
  	    	  	remainingReceiveTimeout = 0;
  	    	  	remainingForageTime = (currentRemainingForageTimeout - receiveTimeout);  // remaining forage - receive time
  	    	  }
    	  	}
    	  	else
    	  	{
    	  		// Later passes use the full forage timeout. A final partial slice stores the
    	  		// unused part of that timeout as leftover forage time.
    	  		if (timeoutType == RECEIVE_TIMEOUT_GT_FORAGE_TIMEOUT)
    	  		{
    	  			if (remainingReceiveTimeout <= normalForageTimeout)
    	  			{
    	    	  	receiveTimeout = remainingReceiveTimeout;
    	    	  	remainingReceiveTimeout = 0;
    	    	  	remainingForageTime = (normalForageTimeout - receiveTimeout);  // remaining forage - receive time
    	    	  }
    	    	  else  // remaining timeout is still > one normal forage timeout
    	    	  {
    	  	  		receiveTimeout = normalForageTimeout;
    	  	  		remainingReceiveTimeout -= normalForageTimeout;
    	  	  		remainingForageTime = 0;
    	    	  }
    	  		}
	    	  	else if (timeoutType == RECEIVE_TIMEOUT_LT_FORAGE_TIMEOUT_BUT_GT_REMAINDER)
	    	  	{
	    	  		receiveTimeout = remainingReceiveTimeout;
  	    	  	remainingReceiveTimeout = 0;
  	    	  	remainingForageTime = normalForageTimeout - receiveTimeout;
	    	  	}
    	  		else  
    	  		{
    	  			// Shouldn't get here
    	  			throw new JMSException("FedexJMSDecorator internal error: second loop w/recv timeout le forage timeout; should not get here!");
    	  		}
    	  	}
    	  	
      	logger.debug("receive(timeout): Receive timeout set to: " + receiveTimeout);
      	
    	  // The mode is checked on every slice, so a session that switched to all-or-nothing
    	  // produce mode between slices is refused.
    	  setSessionMode(); 
  	    	  
    		  message = (Message)baseDistributionIterator.iterateUntilSuccess(new Long(receiveTimeout));
       		
       		if (message != null)
       		{
       			stopRecvLoop = true;
       			
       			// A delivered message clears the no-wait streak and zeroes remainingForageTime on
       			// every consumer in the session's handler set, this one included.
       			resetReceiveNoWaitIndicators();
       			
       			resetForageTimeoutForActiveConsumers();
       		}
       		else
       		{
       			logger.debug("receive(timeout): Recieve timed out and null message returned, remainang forage time: " + 
       					remainingForageTime + ", remaining receive time: " + remainingReceiveTimeout);
       			
       			checkSessionAffinityTimeout();
       			
       			// With time still owed, the next slice starts at the following server.
       			if (remainingReceiveTimeout > 0)
       			{
	       			// Make sure next starting point is after location just read... 
		      		logger.info("receive(timeout): time left to receive(x): " + remainingReceiveTimeout + 
		      				".  Incrementing iterator for next receive...");
		      		
		      		baseDistributionIterator.incrementIterationIndex();		      		
       			}
       			else
       			{
       				stopRecvLoop = true;
       				// When forage time is left over the index is not advanced, so the next receive
       				// resumes at this same server for the remainder.
       				if (remainingForageTime > 0)
       				{
       					logger.info("receive(timeout): Returning null message; remaining time left on this destination for next receive: " +
       							remainingForageTime);
       				}
       				else
       				{
			      		logger.info("receive(timeout): Returning null message and Incrementing iterator for next receive...");
					  		baseDistributionIterator.incrementIterationIndex();       					
       				}
       			}
       		}
	    	}
    	  catch (javax.jms.JMSException e)
    		{
    			logger.info("receive(timeout): Caught exception; rethrowing: " + e);
    			throw e;
    		}
    	  finally
	  		{
	    			// Unlike receive(), this finally leaves remainingForageTime alone, because
	    			// that value is what carries a leftover slice into the next call.
	    			currentReceiveType = NO_RECEIVE_TYPE;
	  		}
    	  firstLoop = false;
   	}
   		
    if ((message != null) && (autoAckFlag == true))
    {
    	message.acknowledge();
    }
  	return message;
  }
  
  /**
   * One non-blocking forage, guarded like the other receive calls, and auto-acknowledged when that
   * applies.
   */
  public Message receiveNoWait() throws javax.jms.JMSException
  {
   	if (currentReceiveType != NO_RECEIVE_TYPE)
  	{
  		throw new javax.jms.IllegalStateException("Attempt to call receiveNoWait() while other receive call (" +
                                                currentReceiveType + ") in progress.");
  	}

  	Message message;
  	
  	int receiveType;
   	
   	if (session.batchSessionFlag)
  	{
  		receiveType = BATCH_RECEIVE_NO_WAIT_RECEIVE_TYPE;
  	}
  	else
  	{
  		receiveType = NON_BATCH_RECEIVE_NO_WAIT_RECEIVE_TYPE;
  	}
   	
		message = foragingNoWait(receiveType);
    if ((message != null) && (autoAckFlag == true))
    {
    	message.acknowledge();
    }
    return message;    
  }
  
  /**
   * Streak of consecutive empty batch no-wait polls on the current server; zero in both fields
   * means no streak is in progress.
   */
  long startWaitTime = 0;
  int nullMessageCount = 0;
  
  private void checkSessionAffinityTimeout() throws JMSException
    {
      // The session's timeout flag is cleared before throwing, so each expired affinity commit is
      // reported only once.
      if ((baseDistributionIterator.getSessionAffinity()) && (session.getTimedOutOnTransactedSessionAffinityCommit()))
      {
        session.setTimedOutOnTransactedSessionAffinityCommit(false);
        
        throw new JMSException("FedexJMSDecorator: Session affinity is in affect because a " +
                               "transacted session has produced  messages and the consumer appears " +
                               "\"stuck\" on a single actual session because commit has not been " +
                               "called in a timely manner.  This could happen if a client does not code " +
                               "a timeout to call commit but relies strictly on the batch size. If this " +
                               "type of client is pointed at an unbalanced distrubuted destination, it " +
                               "could block indefinately on a empty queue in an otherwise non-empty " +
                               "distribution.  Under this scenerio a nearly empty queue that does not " +
                               "contain enough messages to satisfy the clients batch size will NEVER " +
                               "provide enough messages to be read and committed! To keep this " +
                               "type of scenrio from going unoticed, the JMLD layer will " +
                               "throw this exception if a transacted session receives one or more messages " +
                               "and does not call commit within a configurable time that defaults to (5) minutes.");        
      }
    } // checkSessionAffinityTimeout()

  private void resetReceiveNoWaitIndicators()
  {
		startWaitTime = 0;
		nullMessageCount = 0;
  } //  resetReceiveNoWaitIndicators()
    
  /**
   * Polls without blocking. Non-batch sessions move to the next server after every miss, while
   * batch sessions stay on one server until a miss streak is long enough to move on.
   */
  private Message foragingNoWait(int receiveType) throws JMSException
  {
  	Message message = null;
  	currentReceiveType = receiveType;
  	try
    	{
	  		if (session.batchSessionFlag == false)
	  		{
		  		int maxAttempts = -1, currentAttempt = 0;
		  		// With an empty server collection the do-while still runs iterateUntilSuccess
		  		// once.
		  		maxAttempts = jmsClient.getJmsServAndDestCollection().size();
		  		do
		  		{
		    		  // Try each server at most once, moving on after every null message,
		    		  // until a message is returned.
		    		  
		    		  message = (Message)baseDistributionIterator.iterateUntilSuccess(null);
		    		  
		    		  if (message == null)
		    		  {
		    		  	baseDistributionIterator.incrementIterationIndex();
		    		  }
		    		  	
		    		  currentAttempt++;
			  	}
			  	while ((message == null) && 
			  			(currentAttempt < maxAttempts)) ;
	  		}
	      else   // is a batch session
	      {
		    	// Note: transacted reads will have to keep trying (at the initial iteration index)
		      //  until the batchsize has been satisfied
		        
					setSessionMode(); 
						    	  
		      message = (Message)baseDistributionIterator.iterateUntilSuccess(null);
	       		
	       		if (message != null)
	       		{
	       			resetReceiveNoWaitIndicators();

	       		}
	       		else  // a null message was returned from receive...(maybe...)
	       		{
	       			nullMessageCount++;
	       			
	       			// The miss limit is the forage timeout divided by 500, so 5000 ms allows 10
	       			// misses. Below 500 ms the limit is 0 and the first miss already moves on.
	       			int maxNullMessageCount = (int)(jmsClient.getStarvedConsumerForageTimeout()/500);  
	    	  		
	       			if (nullMessageCount >= maxNullMessageCount)
	       			{
			      		// reset null message count, increment iterator so that next forage starts elsewhere
	       				baseDistributionIterator.incrementIterationIndex();
	       				
	       				resetReceiveNoWaitIndicators();
	       			}
	       			else  // null message count is still allowable
	       			{
	       				// The first miss of a streak only records its start time. A later miss,
	       				// once the forage timeout has passed and at least two misses are counted,
	       				// advances the index and retries once at once on the new server.
	       				if (startWaitTime == 0)
		       			{
	       					startWaitTime = System.currentTimeMillis();
		       			}
	       				else
	       				{
				      		 if (((startWaitTime + jmsClient.getStarvedConsumerForageTimeout()) < System.currentTimeMillis()) 
				                 && (nullMessageCount >= 2))
				     	   {
				      		 		// reset null message count, start wait time, increment iterator so that next forage starts elsewhere
				      				baseDistributionIterator.incrementIterationIndex();
				      				
				      				resetReceiveNoWaitIndicators();
	       							
           					  // Retry on the newly-incremented location
		      		    message = (Message)baseDistributionIterator.iterateUntilSuccess(null);
				       		
				       		if (message != null)
				       		{
				       			resetReceiveNoWaitIndicators();

				       		}
				       		else  // a null message was returned from receive...(maybe...)
				       		{
				       			// A miss on the retry starts a new count at 1 with no start time,
				       			// so the next miss records the start time.
				       			nullMessageCount++;  // Just increment, fall through to return null
				       		}
				     	   } // start time plus timeout is < system.time millis
	       				} // startWaitTime != 0
	       			} // Null message count is still allowable
	       		} // null message was returned
	      } // Is a batch session
    	} // end of try block
    	finally
    	{
    		logger.debug("In \"finally\" before method exit...");
  			// Runs on every exit, including exceptions, clearing both the busy marker and any
  			// leftover forage slice.
  			currentReceiveType = NO_RECEIVE_TYPE;
    		remainingForageTime = 0;
    	} //finally
    	return(message);
  } // foraging no wait(receiveType)
	
  /**
   * Holds the session's blocking-consumer count for the whole close and closes every delegate,
   * ignoring the iterator's threshold. The finally block then removes this consumer from the
   * session's collections even if a delegate close throws. Locks are nested in the order
   * createdVirtualConsumerVector, then activeMessageListenerHashSet, then
   * batchMessageHandlerHashSet.
   */
  public void close() throws JMSException
  {
  	logger.info("close() called.");

  	session.incrementBlockingConsumerCount();
  	try
  	{
			synchronized (session.createdVirtualConsumerVector)
		  {
		  	synchronized (session.activeMessageListenerHashSet)
	  	  {		  	
			  	try
			  	{		  		
			  		CloseIterator closeIterator = new CloseIterator( jmsClient );
			  		
			  		closeIterator.iterateFullDistroIgnoreThreshold(null);
			  	}
			  	finally
			  	{
	  				logger.debug(baseDistributionIterator.forageHitTrackingCollection.toString());
	  				
	  				synchronized (session.batchMessageHandlerHashSet)
	  				{
	  					session.batchMessageHandlerHashSet.remove(this);
	  				}
			  		session.activeMessageListenerHashSet.remove(this);
	  				session.createdVirtualConsumerVector.remove(this);
	  				session.createdVirtualDurableSubscriberVector.remove(this);
	  				
					  if (messageProxyVector != null)
					  {
					  	messageProxyVector.clear();
					  }
	  				// Called while holding activeMessageListenerHashSet's monitor, as
	  				// Object.notify requires; it wakes one thread waiting on that set.
	  				session.activeMessageListenerHashSet.notify();
			  	} // close consumer & divvy up associated resources
	  	  } //Synched
		  } //Synched
  	}
  	finally
  	{
  		session.decrementBlockingConsumerCount();
  	}
  } 

  private class CloseIterator extends DistributionIterator
  {

  	CloseIterator( FedexJmsVirtualDistribution jmsClient )
  	{
  		super( jmsClient, FedexJmsVirtualMessageConsumer.this.session.connection, FedexJmsVirtualMessageConsumer.this.session );
  	}
  	
		/**
		 * Closes the delegate consumer at index i; the null return carries no result.
		 */
		public Object onIteration(int i, Object junk) throws JMSException
		{
			MessageConsumer messageConsumer = (MessageConsumer)FedexJmsVirtualMessageConsumer.this.delegateVector.get(i);
			messageConsumer.close();
			return null;
		}
		
  	public void rollback(int i, Object junk, Vector types) throws JMSException
		{
			//nothing to rollback on a consumer close()
		};
  };
  
  /**
   * Zeroes remainingForageTime on each consumer registered in the session's batch handler set.
   * Other handler types are skipped, and the lock on this plus the set keeps the walk from
   * clashing with additions or removals made under that lock.
   */
  synchronized void resetForageTimeoutForActiveConsumers()
  {
  	synchronized (session.batchMessageHandlerHashSet)
  	{	
	  	Iterator iter = session.batchMessageHandlerHashSet.iterator();
	  	while (iter.hasNext())
	  	{
	  		BatchMessageHandler batchMessageHandler = (BatchMessageHandler)iter.next();
	  		
		  	if (batchMessageHandler instanceof FedexJmsVirtualMessageConsumer)
		  	{
			  	FedexJmsVirtualMessageConsumer sisterConsumer = (FedexJmsVirtualMessageConsumer)batchMessageHandler;
			  	logger.info("Resetting forage timer for " + (sisterConsumer == this ? "this" : "other") + " consumer.");
			  	{
			  		sisterConsumer.remainingForageTime = 0;
			  	}
		  	}
	  	}
  	}
  }  
  
  public String toString()
	{
		return getDecoratorDesc();
	} 
  
    private synchronized Thread getCurrentReceivingThread()
	  {
	  	return currentReceivingThread;
	  }
	  
		/**
		 * Rebuilds the delegate consumer at index from the session delegate at the same index,
		 * keeping the destination, selector and noLocal. On failure it marks that index's
		 * connection and sessions invalid and closes the delegate connection. Close errors are
		 * ignored and nothing propagates.
		 */
		private void replaceActualConsumer(int index)
		{
			try
			{
				delegateVector.set( index, ((Session)session.delegateVector.get(index)).createConsumer(getDelegateDestination(destination,index), selectorText, noLocal) );
			}
			catch (javax.jms.JMSException e)
			{
				logger.warn ("Problem on createConsumer(): " + e + ".  Marking connecting as invalid.");
		
				session.connection.virtualConnectionStatus.setConnectionAndSessionsStatusInvalid(index);
				
				try {((Connection)session.connection.delegateVector.get(index)).close();}
					catch (javax.jms.JMSException jmse){;}
			}
		} // replaceActualConsumer()
  
  	private long getForageTimeout()
  	{
  		// *** Note *** remainingForageTime is simply an optimization to contain the remainder of
  		// a forage timeout in order to start next forage from the current
  		// location and continue for whatever was left of the timeout. It does
  		// NOT signal that any actual receive has been performed on the last distro
    	long result;
  		// Zero means no leftover. A leftover of 1200 ms is returned once, and the next call
  		// returns the full timeout.
  		if (remainingForageTime == 0)
    	{
			  result = jmsClient.getStarvedConsumerForageTimeout();
    	}
    	else
    	{
    		result = remainingForageTime;
    	}
  		remainingForageTime = 0;
  		return result;
  	}
  	
 		/**
 		 * With replaceFlag set, it swaps the delegate in place and returns true even if the
 		 * rebuild failed. Otherwise it inserts a new delegate at index, adds a messageProxyVector
 		 * slot for batch non-transacted sessions and fresh metrics maps, and returns false after
 		 * marking the connection invalid if creation fails.
 		 */
 		public boolean addActualJMSComponent( int index, boolean replaceFlag )
		{
				if (replaceFlag)
				{
					replaceActualConsumer(index);
				}
				else
				{
					try
					{
						delegateVector.add( index, ((Session)session.delegateVector.get(index)).createConsumer(getDelegateDestination(destination,index), selectorText, noLocal) );
						if (session.batchSessionFlag && 
			 					(! session.transacted))
						{
			 				messageProxyVector.add( null );
						}
						topicsMetricsVector.add( new HashMap() );
					 	queuesMetricsVector.add( new HashMap() );
					}
					catch (javax.jms.JMSException e)
					{
						logger.warn ("Problem on createConsumer(): " + e + ".  Marking connecting as invalid.");
						session.connection.virtualConnectionStatus.setConnectionAndSessionsStatusInvalid(index);
						try {((Connection)session.connection.delegateVector.get(index)).close();}
						catch (javax.jms.JMSException jmse){;}
						return(false);
					}
				}
				return(true);
		} // Add actual consumer
 		
}
