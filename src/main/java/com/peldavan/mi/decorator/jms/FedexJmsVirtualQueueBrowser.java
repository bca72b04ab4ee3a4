/*
 * Wraps one real QueueBrowser per distribution index behind a single QueueBrowser. getEnumeration
 * collects each delegate's enumeration through a DistributionIterator and chains them into
 * CombinedEnums, which walks them in index order. close closes the delegates and then removes this
 * browser from its creating session's list. addActualJMSComponent builds or replaces the delegate
 * browser at one index from the session's delegate session at that same index.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Virtual QueueBrowser over all destinations of the distribution.
 * 
 *       In the case of multiple destinations, with Enumerations of the same message selector
 *       a combined Enumeration is produced.
 */
public class FedexJmsVirtualQueueBrowser extends FedexJmsVirtualCommon implements
		QueueBrowser 
{
	public static Logger logger = LogManager.getLogger(FedexJmsVirtualQueueBrowser.class);

	FedexJmsVirtualQueue     queue;
	String                   messageSelector;
	/**
	 * The iterators read connection and session from here, so this must be non-null before any of
	 * them is built.
	 */
	FedexJmsVirtualSession   session;  //Session that created this

	FedexJmsVirtualQueueBrowser(Vector         delegateVector,
			                    FedexJmsVirtualDistribution jmsClient,
			                FedexJmsVirtualQueue   queue,
			                String             messageSelector,
			                FedexJmsVirtualSession session)
	{
		super(delegateVector, jmsClient);
		this.queue = queue;
		this.messageSelector = messageSelector;	
		this.session = session;
	}



	public Queue getQueue() {

		return queue;
	}

	public String getMessageSelector() {

		return messageSelector;
	}

	public Enumeration getEnumeration() throws JMSException 
	{
		GetEnumerationIterator getEnumerationIterator = new GetEnumerationIterator(jmsClient);

		// The vector may hold null entries, and CombinedEnums skips them.
		Vector enumVector = getEnumerationIterator.iterateFullDistroWithinThreshold(null);
		return new CombinedEnums(enumVector);

	}

	/**
	 * vectorIndex only moves forward, so once an enumeration is passed over it is never visited
	 * again.
	 */
	private class CombinedEnums implements Enumeration
	{
		//Private variables to hold the collection and point to the current Enum
		private Vector enumVector;
		private int vectorIndex = 0;

		public CombinedEnums(Vector enumVector)
		{
			this.enumVector = enumVector;
	
		}	

		/* (non-Javadoc)
		 * @see java.util.Enumeration#hasMoreElements()
		 */
		public boolean hasMoreElements()
		{
			// Example: with enumerations [A empty, null, B holding one message], index 0 fails
			// this test and is not equal to size 3. The loop then skips index 1 because it is null
			// and stops at 2 for B, returning true. Once B is drained, the loop bumps the index to
			// 3, which equals size, and returns false.
			if ((vectorIndex <  enumVector.size())  && 
				enumVector.get(vectorIndex) != null &&	
				((Enumeration)enumVector.get(vectorIndex)).hasMoreElements()) {
				logger.debug("vectorIndex < enumVector.size and that vector element has elements: TRUE.");
				return true; }
			else
				if (vectorIndex == enumVector.size())
				{
					logger.debug("vectorIndex == enumVector.size: FALSE.");
					return false;
				}
			
			 
			while (vectorIndex < enumVector.size())
			{
				vectorIndex++;  //bump on to the next enumeration
				
				if (vectorIndex == enumVector.size())
				{
					logger.debug("vectorIndex++ == enumVector.size: FALSE.");
					return false;
				}
	
				if ((enumVector.get(vectorIndex) != null) &&
					(((Enumeration)enumVector.get(vectorIndex)).hasMoreElements())) 
	
				{
					logger.debug("vectorIndex++ < enumVector.size and that vector element has elements: TRUE.");
					return true;
				}
			}//while ()
			logger.debug("vectorIndex > enumVector.size: FALSE.");
			return false;
			
		}//hasMoreElements()
		
		/* (non-Javadoc)
		 * @see java.util.Enumeration#nextElement()
		 */
		public Object nextElement() throws NoSuchElementException 
		{

			// hasMoreElements is what advances vectorIndex to a non-empty enumeration, so it must
			// run before the element is read.
			if (hasMoreElements())
			{
				//return the current element
				return ((Enumeration)enumVector.get(vectorIndex)).nextElement();
			}
			else
			{
				throw new NoSuchElementException("FedexJMS QueueBrowser Enumeration has no more elements.");
			}
		}
	
	}
	private class GetEnumerationIterator extends DistributionIterator
	{
		GetEnumerationIterator(FedexJmsVirtualDistribution jmsClient)
		{
			super(jmsClient, session.connection, session);
		}
			
		public Object onIteration(int i, Object junk) throws JMSException 
		{
			logger.debug("onIteration(" + i + ") Returning enumeratin with hasMoreElements flag: " + ((QueueBrowser)delegateVector.get(i)).getEnumeration().hasMoreElements());
			// The returned enumeration becomes element i of the vector that getEnumeration wraps.
			return ((QueueBrowser)delegateVector.get(i)).getEnumeration();
		}

		public void rollback(int i, Object junk, Vector trash)
				throws JMSException 
		{			
		}

	}


	public void close() throws JMSException {
		try
		{
			CloseIterator closeIterator = new CloseIterator(jmsClient);
			// The finally block removes this browser from the session's list even when a delegate
			// close throws.
			closeIterator.iterateFullDistroIgnoreThreshold(null);
		}
		finally
		{
			session.createdVirtualQueueBrowserVector.remove(this);
		}
	}

	private class CloseIterator extends DistributionIterator
	{
		CloseIterator(FedexJmsVirtualDistribution jmsClient)
		{
			super(jmsClient, session.connection, session);
		}
			
		public Object onIteration(int i, Object junk) throws JMSException 
		{
			((QueueBrowser)delegateVector.get(i)).close();
			// Close has no result, so null fills slot i of the result vector.
			return null;
		}

		public void rollback(int i, Object junk, Vector trash)
				throws JMSException 
		{			
		}

	}
/**
 * Builds the browser for one index by using the session's delegate session at that index and the
 * matching delegate queue. When replaceFlag is true the browser overwrites slot index. Otherwise
 * it is appended to the end of delegateVector, wherever that is.
 */
@Override
public boolean addActualJMSComponent(int index, boolean replaceFlag)
{
	QueueBrowser browser = null;
	try
	{
		browser = ((Session)session.delegateVector.get(index)).createBrowser(getDelegateQueue(queue, index), messageSelector);
	} catch (JMSException e) {
		// On failure, the connection and its sessions at this index are marked invalid, and the
		// real connection is closed before false is returned.
		logger.warn("Problem on createBrowser(): " + e + ".  Marking connecting as invalid.");
		session.connection.virtualConnectionStatus.setConnectionAndSessionsStatusInvalid(index);
		// Any error from close is swallowed, so the caller learns of the failure only through the
		// false return.
		try {((Connection)session.connection.delegateVector.get(index)).close();} catch (JMSException je){}
		return false;
		}
	if (replaceFlag) delegateVector.set(index, browser);	
	else delegateVector.add(browser);
	return true;
}
}
