package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FedexJmsVirtualTopicSubscriber extends
		FedexJmsVirtualMessageConsumer implements TopicSubscriber {

	public static Logger logger = LogManager
			.getLogger(FedexJmsVirtualTopicSubscriber.class);

	/** BEGIN ATTRIBUTES */
	private FedexJmsVirtualTopic topic;
	private boolean noLocal;

	/** BEGIN CONSTRUCTORS */
	FedexJmsVirtualTopicSubscriber(Vector delegateVector,
			FedexJmsVirtualDistribution jmsClient, String topicName,
			FedexJmsVirtualTopic topic, String selectorText, boolean noLocal,
			Vector serverNameVector, FedexJmsVirtualSession session) {
		// noLocal goes to the base class and is also kept here for getNoLocal().
		super(delegateVector, jmsClient, topicName, topic, selectorText,
				noLocal, serverNameVector, session);
		this.topic = topic;
		this.noLocal = noLocal;
	}

	/**
	 * BEGIN INTERFACE
	 */
	public Topic getTopic() throws JMSException {
		return topic;
	}

	/**
	 * BEGIN INTERFACE
	 */
	public boolean getNoLocal() throws JMSException {
		return noLocal;
	}

	/**
	 * For a durable subscriber, creates the lower level durable subscriber on the delegate
	 * session at the given index, and either replaces the existing delegate at that index or
	 * appends it. Returns true on success, false on failure.
	 */
	public boolean addActualJMSComponent(int index, boolean replaceFlag) {
		// a subscriber that is not durable is restored as the consumer it is
		if (!session.createdVirtualDurableSubscriberVector.contains(this))
			return super.addActualJMSComponent(index, replaceFlag);
		TopicSubscriber subscriber = null;
		try {
			// destinationName holds the durable subscription name, used on the delegate session at
			// this index.
			subscriber = ((Session) session.delegateVector
					.get(index)).createDurableSubscriber(
					getDelegateTopic(topic, index), destinationName,
					selectorText, noLocal);
		} catch (JMSException e) {
			logger.warn("Problem on createDurableSubscriber(): " + e
					+ ".  Marking connecting as invalid.");
			// On failure the connection and sessions at this index are marked invalid and that
			// delegate connection is closed, ignoring errors from close. The caller gets false
			// rather than an exception.
			session.connection.virtualConnectionStatus.setConnectionAndSessionsStatusInvalid(index);
			try {((Connection)session.connection.delegateVector.get(index)).close();} catch (JMSException ex) {}
			return false;
		}
		// With replaceFlag false the subscriber is appended, so it lands at position index only
		// when index equals delegateVector.size().
		if (replaceFlag)
			delegateVector.set(index, subscriber);
		else
			delegateVector.add(subscriber);
		return true;
	}

}
