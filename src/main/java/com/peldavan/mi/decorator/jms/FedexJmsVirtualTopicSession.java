/*
 * Builds publishers and subscribers for a virtual topic session by running a distribution iterator
 * over the delegate sessions and wrapping the delegate objects it returns in one virtual publisher
 * or subscriber. With the SingleViaRoundRobin setting only the active delegate is used, otherwise
 * every delegate in the distribution. Each creation validates the topic, resolves its virtual
 * topic and records the result in the session's created producer or consumer list. Subscriber
 * options reach the iterator through session fields, so they must be set before it runs.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Virtual topic session. Publishers and subscribers are created on either the
 * active delegate only ("SingleViaRoundRobin") or on every delegate session of
 * the distribution, and wrapped into a single virtual publisher or subscriber.
 */
public class FedexJmsVirtualTopicSession extends FedexJmsVirtualSession
		implements TopicSession {

	/**
	 * These three fields carry subscriber options into CreateSubscriberIterator.onIteration, which
	 * receives only the topic as its argument. useExtraParms picks which delegate createSubscriber
	 * overload is called.
	 */
	private boolean useExtraParms = false;
	private String messageSelector = null;
	private boolean noLocal = false;

	/** BEGIN CONSTRUCTORS */

	public FedexJmsVirtualTopicSession(Vector delegateVector,
			FedexJmsVirtualDistribution jmsClient, Vector serverNameVector,
			FedexJmsVirtualConnection connection, boolean batchSessionFlag,
			boolean transacted, int ackMode) {
		super(delegateVector, jmsClient, serverNameVector, connection, batchSessionFlag, transacted, ackMode);
	}

	/** BEGIN INTERFACE METHODS */

	/**
	 * Session method to create a publisher.
	 */
	public TopicPublisher createPublisher(Topic topic) throws JMSException {
		
		jmsClient.validateDestinationCorrelation(topic);
		
		FedexJmsVirtualTopic virtualTopic = (FedexJmsVirtualTopic) getVirtualDestination(topic);
		CreatePublisherIterator createPublisherIterator = new CreatePublisherIterator(jmsClient);
		Vector publisherVector;
		// The distribution mode is compared as an exact string. Any other value, including a
		// different letter case, creates a delegate publisher on every delegate session.
		if (jmsClient.getFxJMSClientDistributeToTopicAllOrSingle().equals("SingleViaRoundRobin")) {
			publisherVector = createPublisherIterator.iterateActiveDistroAllOrNothing(virtualTopic);
		} else {
			publisherVector = createPublisherIterator.iterateFullDistroAllOrNothing(virtualTopic);
		}
		FedexJmsVirtualTopicPublisher virtualPublisher = new FedexJmsVirtualTopicPublisher(publisherVector, jmsClient, 
				buildDestinationName(topic), virtualTopic, serverNameVector, this);
        // Publishers, unlike subscribers, join the batch message handler set. The add is made
        // while holding that set's lock, so it cannot interleave with other code synchronized on
        // the same set.
        synchronized (batchMessageHandlerHashSet) {
        	batchMessageHandlerHashSet.add(virtualPublisher);
        }
		createdVirtualProducerVector.add(virtualPublisher);
		return virtualPublisher;
	}

	/**
	 * Iterator used to create publishers.
	 */
	private class CreatePublisherIterator extends DistributionIterator {

		CreatePublisherIterator(FedexJmsVirtualDistribution jmsClient) {
			super(jmsClient, FedexJmsVirtualTopicSession.this.connection,
					FedexJmsVirtualTopicSession.this.thisSessionReference);
		}

		/**
		 * Overridden method from base class to create a delegate publisher.
		 */
		public Object onIteration(int delegateIndex, Object topic)
				throws JMSException {
			// Each delegate session gets the delegate topic that matches its own index, not the
			// virtual topic passed in.
			return ((TopicSession) FedexJmsVirtualTopicSession.this.delegateVector.get(delegateIndex))
					.createPublisher(FedexJmsVirtualTopicSession.this.getDelegateTopic((Topic) topic,
							delegateIndex));
		}

		/**
		 * Closes the publisher already created at this index, undoing a partial creation.
		 */
		public void rollback(int delegateIndex, Object listener,
				Vector publisherVector) throws JMSException {
			((TopicPublisher) publisherVector.get(delegateIndex)).close();
		}
	}

	/**
	 * Session method to create a subscriber.
	 */
	public TopicSubscriber createSubscriber(Topic topic) throws JMSException {

		jmsClient.validateDestinationCorrelation(topic);

		FedexJmsVirtualTopic virtualTopic = (FedexJmsVirtualTopic) getVirtualDestination(topic);
		// Reset so that a selector and noLocal left over from an earlier three-argument call are
		// not applied to this plain subscriber.
		useExtraParms = false;
		CreateSubscriberIterator createSubscriberIterator = new CreateSubscriberIterator(jmsClient);
		Vector subscriberVector;
		if (jmsClient.getFxJMSClientDistributeToTopicAllOrSingle().equals("SingleViaRoundRobin")) {
			subscriberVector = createSubscriberIterator.iterateActiveDistroAllOrNothing(virtualTopic);
		} else {
			subscriberVector = createSubscriberIterator.iterateFullDistroAllOrNothing(virtualTopic);
		}
		// A null selector and false noLocal match the plain delegate overload used during
		// iteration.
		FedexJmsVirtualTopicSubscriber virtualSubscriber = new FedexJmsVirtualTopicSubscriber(subscriberVector, jmsClient, 
				buildDestinationName(topic), virtualTopic, null, false, serverNameVector, this);
		createdVirtualConsumerVector.add(virtualSubscriber);
		return virtualSubscriber;
	}

	/**
	 * Iterator used to create subscribers.
	 */
	private class CreateSubscriberIterator extends DistributionIterator {

		CreateSubscriberIterator(FedexJmsVirtualDistribution jmsClient) {
			super(jmsClient, FedexJmsVirtualTopicSession.this.connection,
					FedexJmsVirtualTopicSession.this.thisSessionReference);
		}

		/**
		 * Overridden method from base class to create a delegate subscriber.
		 */
		public Object onIteration(int delegateIndex, Object topic)
				throws JMSException {
			// This is true only after a three-argument createSubscriber call, so the stored
			// selector and noLocal then apply to each delegate subscriber.
			if (FedexJmsVirtualTopicSession.this.useExtraParms) {
				return ((TopicSession) FedexJmsVirtualTopicSession.this.delegateVector.get(delegateIndex))
						.createSubscriber(FedexJmsVirtualTopicSession.this.getDelegateTopic((Topic) topic,
								delegateIndex), FedexJmsVirtualTopicSession.this.messageSelector,
								FedexJmsVirtualTopicSession.this.noLocal);
			} else {
				return ((TopicSession) FedexJmsVirtualTopicSession.this.delegateVector.get(delegateIndex))
						.createSubscriber(FedexJmsVirtualTopicSession.this.getDelegateTopic((Topic) topic,
								delegateIndex));
			}

		}

		public void rollback(int delegateIndex, Object junk,
				Vector subscriberVector) throws JMSException {
			((TopicSubscriber) subscriberVector.get(delegateIndex)).close();
		}
	}

	/**
	 * Session method.
	 */
	public TopicSubscriber createSubscriber(Topic topic, String messageSelector,
			boolean noLocal) throws JMSException {

		jmsClient.validateDestinationCorrelation(topic);

		// Stored before the iterator is built because onIteration reads these fields for every
		// delegate. The flag stays true until the next one-argument createSubscriber resets it.
		this.messageSelector = messageSelector;
		this.noLocal = noLocal;
		useExtraParms = true;

		FedexJmsVirtualTopic virtualTopic = (FedexJmsVirtualTopic) getVirtualDestination(topic);
		CreateSubscriberIterator createSubscriberIterator = new CreateSubscriberIterator(jmsClient);
		Vector subscriberVector;
		if (jmsClient.getFxJMSClientDistributeToTopicAllOrSingle().equals("SingleViaRoundRobin")) {
			subscriberVector = createSubscriberIterator.iterateActiveDistroAllOrNothing(virtualTopic);
		} else {
			subscriberVector = createSubscriberIterator.iterateFullDistroAllOrNothing(virtualTopic);
		}
		FedexJmsVirtualTopicSubscriber virtualSubscriber = new FedexJmsVirtualTopicSubscriber(subscriberVector, jmsClient, 
				buildDestinationName(topic), virtualTopic, messageSelector, noLocal, serverNameVector, this);
		createdVirtualConsumerVector.add(virtualSubscriber);
		return virtualSubscriber;
	}

}
