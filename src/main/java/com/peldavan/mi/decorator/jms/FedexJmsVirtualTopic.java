package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Topic;

/**
 * Delegate is supplied by Inner class definitions. All methods are already
 * refactored and linked to the abstract destination class.
 * 
 * @see com.peldavan.mi.decorator.jms.FedexJmsVirtualTemporaryTopic
 */
public class FedexJmsVirtualTopic extends FedexJmsVirtualDestination
		implements Topic {

	/** BEGIN CONSTRUCTORS */
	public FedexJmsVirtualTopic(Vector delegateVector, String topicName,
			FedexJmsVirtualDistribution jmsClient,
			FedexJmsVirtualConnection connection, FedexJmsVirtualSession session) {
		// The destination reference is read from jmsClient, so jmsClient must not be null here.
		super(delegateVector, topicName, jmsClient.getFxJMSClientDestinationRef(), jmsClient, connection, session);

	}

	/**
	 * BEGIN INTERFACE METHODS
	 */

	/**
	 * Return the topic Name associated with FedexJmsVirtualTopic, taken from
	 * the first delegate Topic that answers successfully.
	 */
	public String getTopicName() throws JMSException {
		GetTopicNameIterator getTopicNameIterator = new GetTopicNameIterator(
				jmsClient);
		// Delegates are asked in turn until one returns a name; the null argument is unused by
		// onIteration.
		return (String) getTopicNameIterator.iterateUntilSuccess(null);
	}

	/**
	 * TOPIC NAME REQUEST ITERATOR.
	 */
	private class GetTopicNameIterator extends DistributionIterator {
		GetTopicNameIterator(FedexJmsVirtualDistribution jmsClient) {
			super(jmsClient, FedexJmsVirtualTopic.this.connection, FedexJmsVirtualTopic.this.session);
		}

		/**
		 * Overridden method from base class to read the delegate topic name.
		 */
		public Object onIteration(int delegateIndex, Object junk)
				throws JMSException {
			return ((Topic) FedexJmsVirtualTopic.this.delegateVector.get(delegateIndex)).getTopicName();
		}

		/**
		 * Empty because reading a name creates nothing to undo.
		 */
		public void rollback(int delegateIndex, Object listener,
				Vector producerVector) throws JMSException {
		}
	}

	/**
	 * UTILITY
	 */
	public Topic getDelegateTopic(int topicIndex) {
		// topicIndex must be a valid index into delegateVector, or Vector.get throws
		// ArrayIndexOutOfBoundsException.
		return (Topic) delegateVector.get(topicIndex);
	}

}
