package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class FedexJmsTopicPublisher extends FedexJmsMessageProducer implements TopicPublisher {

	private Topic peerTopic;

	public FedexJmsTopicPublisher(TopicPublisher peer, fxJMSClient jmsClient, String topicName, Topic topic, String serverName, FedexJmsSession session) {
		super(peer, jmsClient, topicName, topic, serverName, session);
		peerTopic = topic;
	}

	/**
	 * Returns the decorator topic given at creation rather than the peer's vendor topic.
	 */
	public Topic getTopic() throws JMSException {
		return peerTopic;
	}

	/**
	 * Routes through the inherited send forms, so throttling, conversion and fixed delivery
	 * settings still apply.
	 */
	public void publish(Message message) throws JMSException {
		super.send(message);
	}

	public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		super.send(message, deliveryMode, priority, timeToLive);
	}

	public void publish(Topic topic, Message message) throws JMSException {
		super.send(topic, message);
	}

	public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		super.send(topic, message, deliveryMode, priority, timeToLive);
	}

}
