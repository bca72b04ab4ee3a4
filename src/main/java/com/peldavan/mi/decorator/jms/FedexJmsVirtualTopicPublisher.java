/*
 * Topic publisher built on the virtual producer. Its publish forms call the inherited send forms,
 * so each publish is throttled, converted and distributed exactly like a send. Because its
 * destination is a topic, a publish goes to every server unless the client's topic distribution is
 * SingleViaRoundRobin.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class FedexJmsVirtualTopicPublisher extends FedexJmsVirtualMessageProducer implements TopicPublisher
{
	/**
	 * Kept with its topic type, so getTopic can return it without casting the inherited
	 * destination.
	 */
	private FedexJmsVirtualTopic topic;

	public FedexJmsVirtualTopicPublisher(Vector publisherVector,
			                   FedexJmsVirtualDistribution jmsClient,
			                   String topicName,
			                   FedexJmsVirtualTopic topic,
			                   Vector serverNameVector,
			                   FedexJmsVirtualSession session) throws JMSException
	{
		super(publisherVector, jmsClient, topicName, topic, serverNameVector, session);
		this.topic = topic;
	}

	public Topic getTopic() throws JMSException
	{
		return topic;
	}

	/**
	 * The publish forms only forward to the send forms, which distribute to the servers.
	 */
	public void publish(Message message) throws JMSException
	{
		super.send(message);
	}

	public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
	{
		super.send(message, deliveryMode, priority, timeToLive);
	}

	public void publish(Topic topic, Message message) throws JMSException
	{
		super.send(topic, message);
	}

	public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
	{
		super.send(topic, message, deliveryMode, priority, timeToLive);
	}
}
