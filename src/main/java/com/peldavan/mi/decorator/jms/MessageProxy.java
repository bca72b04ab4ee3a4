package com.peldavan.mi.decorator.jms;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
	MessageProxy is called by JMLD components to process messages. The proxied
    messages prevent ack from being called on the actual message, saving ack 
    calls up until the point where it goes across to new ack logic.
 **/
public class MessageProxy
	implements InvocationHandler, Serializable
{	
	/// log4j logger so newLD classes can use the log4j logging framework.
	public static Logger	logger = LogManager.getLogger(MessageProxy.class);
	
	/**
	 * The provider's real message. Every call not intercepted below is forwarded to it, and the
	 * internal getObjectProperty key returns it unwrapped.
	 */
	private Message originalMessage;

	private FedexJmsVirtualSession session;

	/**
	 * Defaults to true, so the constructor without baFlag always uses batched acks.
	 */
	boolean batchAckFlag = true;  ///< Flag indicating ack behavior to use.

	/**
	 * Index into session.connection.delegateVector. It picks the provider connection used to judge
	 * whether an ack failure is a connection exception.
	 */
	int			delegateIndex;
	
	/**
	 * Constructor
	 * @param origMsg
	 * @param vsession
	 * @param dindex
	 */
	private MessageProxy(Message origMsg, FedexJmsVirtualSession vsession, int dindex)
	{
		originalMessage = origMsg;
		session = vsession;
		delegateIndex = dindex;
	}

	/**
	 * Constructor
	 * @param origMsg
	 * @param vsession
	 * @param baFlag
	 * @param dindex
	 */
	private MessageProxy(Message origMsg, FedexJmsVirtualSession vsession,
						 boolean baFlag, int dindex)
	{
		originalMessage = origMsg;
		session = vsession;
		batchAckFlag = baFlag;
		delegateIndex = dindex;
	}

	/**
		Create a proxy for the given Message, which is associated with the given
        Session, which is associated with the actual provider's connection on 
        the delegateIndex delegate object.

        Proxies are used to re-direct the acknowledge method on the message to 
        the rest of the code in the NewJMLD which can do proper batched acks.

        @param message The provider's actual Message instance.

        @param vsession The FedexJmsVirtualSession instance for the message.

        @param dindex The index of the delegate object being associated
            with the given message and session.

        @return Proxied object that is subsequently passed into the appropriate
            consumer code.

    **/
	public static Object ProxyFor(Message message, FedexJmsVirtualSession vsession, int dindex)
	{		
		logger.info("Method called.");
		// getInterfaces lists only the interfaces the message class declares itself, not those
		// inherited from superclasses, so the proxy can be cast only to those.
		return Proxy.newProxyInstance(message.getClass().getClassLoader(),
									  message.getClass().getInterfaces(),
									  new MessageProxy(message, vsession, dindex));
	}

	/**
		Same as the other ProxyFor, with an explicit ack behavior.

        @param baFlag true indicates a batched ack is required on the delegate.
    **/
	public static Object ProxyFor(Message message, FedexJmsVirtualSession vsession,
								  boolean baFlag, int dindex)
	{		
		logger.info("Method called.");
		return Proxy.newProxyInstance(message.getClass().getClassLoader(),
									  message.getClass().getInterfaces(),
									  new MessageProxy(message, vsession, baFlag, dindex));
	}

	/**
		Handles method calls for the message.  Only executes the method on the 
        original provider implementation object if the method is not the 
        acknowledge method.  Handles batch or regular acks for the 
        proxy/provider session/connection.

		@param proxy	The proxied object instance.
		@param method	The java.lang.reflect.Method instance to be executed.
		@param args		The arguments for the method call.
	 
		@return	The return value of the method call.

		@throws Throwable
		Propagates any exceptions thrown by the method invoked by proxy.
    **/
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
		throws Throwable
	{
		try
		{
			// This key returns the wrapped provider message instead of a property. It must match
			// the spelling here exactly.
			if( method.getName().equals("getObjectProperty") && 
				((String)args[0]).equals("__FedexJMSInteralObject")
			)
			{
				logger.debug("Intercepted call to getObjectProperty");
				return originalMessage;
			}

			// Matched by name only, so any method called acknowledge is intercepted whatever its
			// parameters.
			if (method.getName().equals("acknowledge"))
			{
				if(!batchAckFlag)
				{
					try
					{
						// In non-batch mode only this message's own acknowledge is called.
						originalMessage.acknowledge();
						return null;
					}
					catch(JMSException jmsExcp)
					{
						logger.warn("MessageProxy:virtualAcknowledge Caught exception: "+jmsExcp);
						
						// Failures that are not connection exceptions reach the caller unchanged.
						if(!DistributionIterator.IsConnectionException(
								jmsExcp,
								(javax.jms.Connection)session.connection.delegateVector.get(delegateIndex)))
						{
							throw jmsExcp;
						}
						else
						{
							// The delegate's connection and sessions are marked invalid before the
							// threshold check, so they are marked even when the exception is
							// rethrown.
							session.connection.virtualConnectionStatus.
								setConnectionAndSessionsStatusInvalid(delegateIndex);
							
							// Below the threshold the ack returns normally although it did not
							// succeed, and recovery is left to the reconnect timer.
							if(DistributionIterator.checkConnectionExceptionThreshold(
								   session.connection, session.jmsClient))
							{
								throw jmsExcp;				
							}
							else
							{
								logger.debug("Setting reconnect timer, otherwise, ignoring connection exception.");
								session.connection.setReconnectTimer();
								return null;
							}
						}
					}
				}
				else
				{
					logger.debug("Intercepted call to acknowledge, calling for all affected actual sessions.");
	
					virtualAcknowledge();
	
					return null;
				}
			}

			logger.debug("Forwarding call to method: " + method.getName());
			// args is null for methods without parameters, which Method.invoke accepts.
			return method.invoke(originalMessage, args);
		}
		catch (IllegalAccessException exception)
		{
			// Reflection access failures reach callers as JMSException, the type that Message
			// methods declare.
			throw new JMSException(
					"Caught IllegalAccessException in invoke() call to method " +
					method.getName() + ".  Original exception: " + exception);
		}
		catch (InvocationTargetException exception)
		{
			// Unwraps the reflection wrapper so callers see the provider's own exception, such as
			// a JMSException.
			throw exception.getTargetException();
		}
	}

	
	/**
		Sends the batched ack across all filled message proxy array slots in the
        actual consumers associated with the virtual session.

		@throws JMSException
		Indicates an underlying JMS provider exception.
    **/
	private void virtualAcknowledge()
		throws JMSException
	{
		// Only the first ack attempted may throw a non-connection exception; any later failure is
		// logged and ignored.
		boolean firstAckFlag = true;
		
		try
		{
			// iterate through ALL the primary and backup FedexJmsVirtualMessageConsumer instances.
			synchronized (session.batchMessageHandlerHashSet) 
			{
				Iterator batchMessageHandlerIterator = session.batchMessageHandlerHashSet.iterator();
				
				FedexJmsVirtualMessageConsumer virtualConsumer = null;
				boolean[] ackSentForSessionFlagArray = null;
				int virtualConsumerCount = 0;
				
				while(batchMessageHandlerIterator.hasNext())
		        {
					BatchMessageHandler batchMessageHandler = (BatchMessageHandler)batchMessageHandlerIterator.next();
					
					if(batchMessageHandler instanceof FedexJmsVirtualMessageConsumer)
					{
						// get the next batch message handler
						virtualConsumer = (FedexJmsVirtualMessageConsumer)batchMessageHandler;
						
						if(ackSentForSessionFlagArray==null)
						{
							// Sized from the first consumer's vector, one flag per slot index and
							// shared by all consumers. A slot acked for one consumer is skipped
							// for every later one, so no later vector may be longer than the
							// first.
							ackSentForSessionFlagArray = new boolean[virtualConsumer.messageProxyVector.size()];
							
							// initialize the array
							for(int ii=0; ii<virtualConsumer.messageProxyVector.size(); ii++)
							{
								ackSentForSessionFlagArray[ii] = false;
							}
						}
			
						logger.info("virtual consumer # "+virtualConsumerCount+" has messageProxy count of "+
								virtualConsumer.messageProxyVector.size());
						virtualConsumerCount++;
						
						// iterate through all the MessageProxy object for this virtual consumer.
						for (int mm= 0; mm < virtualConsumer.messageProxyVector.size(); mm++)
						{
							// get the next message proxy in this message proxy vector
							Message originalMessage = (Message)virtualConsumer.messageProxyVector.get(mm);
							
							if (originalMessage != null)
							{
								if(!ackSentForSessionFlagArray[mm])
								{
									logger.debug("acking message: " + mm + " of " + 
										virtualConsumer.messageProxyVector.size());
		
									try
									{
										// Per JMS, acknowledge covers every message consumed so
										// far on that message's session, not only this message.
										originalMessage.acknowledge();
									}
									catch(JMSException jmsExcp)
									{
										// The check uses this proxy's delegate connection, not the
										// connection of the message in slot mm.
										if(firstAckFlag && !DistributionIterator.IsConnectionException(
												jmsExcp,
												(javax.jms.Connection)session.connection.delegateVector.get(delegateIndex)))
										{
											throw jmsExcp;
										}

										logger.debug("Ignoring connection exception or acknowledge failure on subsequent ack.");
									}
									
									// Set even when the ack failed, so that slot is not tried
									// again for later consumers.
									firstAckFlag = false;
									ackSentForSessionFlagArray[mm] = true;
								}
								else
								{
									logger.debug("ack already sent for: " + mm + " of " + 
										virtualConsumer.messageProxyVector.size());
								}
							}
							else
							{
								logger.debug("message: " + mm + " of " + 
									virtualConsumer.messageProxyVector.size()+" is null, no ack.");
							}
						}
					}
				}
			}
		}
		finally
		{
			/* **************************************
				in the finally block we set the 
				messageProxyVector to all nulls in the 
				primary and all backup consumers.
			   ************************************** */
			
			synchronized (session.batchMessageHandlerHashSet) 
			{
				// Runs even when an ack threw, so every consumer's slots are emptied before the
				// next batch.
				Iterator batchMessageHandlerIterator = session.batchMessageHandlerHashSet.iterator();
				
				FedexJmsVirtualMessageConsumer virtualConsumer = null;
				
				while(batchMessageHandlerIterator.hasNext())
		        {
					BatchMessageHandler batchMessageHandler = (BatchMessageHandler)batchMessageHandlerIterator.next();
					
					if(batchMessageHandler instanceof FedexJmsVirtualMessageConsumer)
					{
						// get the next batch message handler
						virtualConsumer = (FedexJmsVirtualMessageConsumer)batchMessageHandler;
			
						synchronized(virtualConsumer.messageProxyVector)
						{
							// iterate through all the MessageProxy object for this virtual consumer.
							for (int mm= 0; mm < virtualConsumer.messageProxyVector.size(); mm++)
							{
								// set the entry to null
								virtualConsumer.messageProxyVector.set(mm,null);
							}
						}
					}
				}
			}
		} // end finally.
		
		// get the next primary batch message handler
		BatchMessageHandler batchMessageHandler = null;
		// Reached only when no ack threw. The shared iterator advances only after a completed ack
		// pass.
		FedexJmsVirtualMessageConsumer consumer = null;
		
		synchronized (session.batchMessageHandlerHashSet) 
		{
		
			Iterator batchMessageHandlerIterator = session.batchMessageHandlerHashSet.iterator();
			
			while(batchMessageHandlerIterator.hasNext())
	        {
				batchMessageHandler = (BatchMessageHandler)batchMessageHandlerIterator.next();
						
				if (batchMessageHandler instanceof FedexJmsVirtualMessageConsumer)
				{
					consumer = (FedexJmsVirtualMessageConsumer)batchMessageHandler;
					break;
				}
			}
		}

		// If no handler is a virtual consumer, this still holds the last handler iterated. It is
		// null only when the set is empty.
		if(batchMessageHandler!=null)
		{
			logger.debug("Incrementing shared batchMessageHandler baseDistributionIterator.");
			batchMessageHandler.baseDistributionIterator.markStartingPoint();
			batchMessageHandler.baseDistributionIterator.incrementIterationIndex();
		}
		
		if (consumer != null)
		{
			consumer.resetForageTimeoutForActiveConsumers();
		}

	}		
}
