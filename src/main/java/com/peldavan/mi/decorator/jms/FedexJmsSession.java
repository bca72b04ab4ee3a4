/*
 * Wraps a provider JMS session and forwards every call to it. The producer, consumer and
 * durable-subscriber factories first translate the caller's destination to the provider's own with
 * getDelegateDestination or getDelegateTopic. They then wrap the provider object in the matching
 * decorator, handing it this session, the server name and the name from buildDestinationName.
 * Browsers, destinations, temporary destinations and messages come back from the provider
 * unwrapped. The owning connection and the requested ack mode are kept so that close() can either
 * return the session to the connection's pool or close the provider session. The JMS 2.0 shared
 * and durable consumer factories throw.
 */
package com.peldavan.mi.decorator.jms;

import java.io.Serializable;
import java.util.Vector;

import javax.jms.BytesMessage;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps a provider Session. Producers, consumers and durable subscribers it creates are decorated
 * and built on the provider's destinations. With pooling enabled, close() hands the session back
 * to its connection instead of closing the delegate.
 */
public class FedexJmsSession extends FedexJmsCommon implements Session {
	public static Logger logger = LogManager.getLogger(FedexJmsSession.class);

	Session delegate;
	/**
	 * Owner of the session pool that close() hands this session back to; it is read only when the
	 * client enables pooling.
	 */
	FedexJmsConnection connection;

	/**
	 * The ack mode the session was asked for, which is the key of the connection's session pool.
	 * It can differ from the delegate's own mode.
	 */
	int acknowledgeMode;

	/**
	 * serverName is an inherited field and is assigned after super returns. Every producer and
	 * consumer this session creates receives it.
	 */
	public FedexJmsSession(Session delegate, fxJMSClient jmsClient, String serverName, FedexJmsConnection connection, int acknowledgeMode) {
		super(delegate, jmsClient, delegate);
		this.delegate = delegate;
		this.serverName = serverName;
		this.connection = connection;
		this.acknowledgeMode = acknowledgeMode;
	}

	/**
	 * With pooling on, the provider session stays open and the session can be handed out again
	 * from the connection's pool. With pooling off, the provider session is closed.
	 */
	public void close() throws JMSException {
		if (jmsClient.getEnableConnectionAndSessionPoolingFlag()) {
			// A session already waiting in the pool is not added a second time.
			synchronized (connection.availableSessionHashMap) {
				// The pool key is the requested ack mode as a decimal string followed by this
				// class's name, e.g. mode 1 gives "1" then the class name. A null Vector means
				// nothing with that key is pooled yet. The lookup and the add both run under the
				// map's lock, so two threads closing the same session cannot both find it absent
				// and pool it twice.
				Vector pooled = (Vector) connection.availableSessionHashMap.get(Integer.toString(acknowledgeMode) + getClass().getName());
				if (pooled == null || !pooled.contains(this))
					connection.addSessionToPool(this);
			}
		} else
			delegate.close();
	}

	/**
	 * The provider producer is built on the translated destination, while the decorator keeps the
	 * caller's destination and its built name.
	 */
	public MessageProducer createProducer(Destination destination) throws JMSException {
		return new FedexJmsMessageProducer(delegate.createProducer(getDelegateDestination(destination)), jmsClient, buildDestinationName(destination), destination, serverName, this);
	}

	/**
	 * The selector and noLocal overloads below wrap the result the same way and differ only in
	 * what they pass to the provider.
	 */
	public MessageConsumer createConsumer(Destination destination) throws JMSException {
		return new FedexJmsMessageConsumer(delegate.createConsumer(getDelegateDestination(destination)), jmsClient, buildDestinationName(destination), destination, serverName, this);
	}

	public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
		return new FedexJmsMessageConsumer(delegate.createConsumer(getDelegateDestination(destination), messageSelector), jmsClient, buildDestinationName(destination), destination, serverName, this);
	}

	public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {
		return new FedexJmsMessageConsumer(delegate.createConsumer(getDelegateDestination(destination), messageSelector, noLocal), jmsClient, buildDestinationName(destination), destination, serverName, this);
	}

	/**
	 * The provider identifies the durable subscription by name; only the topic is translated
	 * before the subscriber is wrapped.
	 */
	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
		return new FedexJmsTopicSubscriber(delegate.createDurableSubscriber(getDelegateTopic(topic), name), jmsClient, buildDestinationName(topic), topic, serverName, this);
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
		return new FedexJmsTopicSubscriber(delegate.createDurableSubscriber(getDelegateTopic(topic), name, messageSelector, noLocal), jmsClient, buildDestinationName(topic), topic, serverName, this);
	}

	/**
	 * Browsers are not decorated; the caller gets the provider's browser, and only the queue is
	 * translated.
	 */
	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		return delegate.createBrowser(getDelegateQueue(queue));
	}

	public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
		return delegate.createBrowser(getDelegateQueue(queue), messageSelector);
	}

	/**
	 * Destinations made here are the provider's own objects and are returned without wrapping.
	 */
	public Queue createQueue(String queueName) throws JMSException {
		return delegate.createQueue(queueName);
	}

	public Topic createTopic(String topicName) throws JMSException {
		return delegate.createTopic(topicName);
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException {
		return delegate.createTemporaryQueue();
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		return delegate.createTemporaryTopic();
	}

	/**
	 * Messages of every type are created by the provider and returned as they are.
	 */
	public BytesMessage createBytesMessage() throws JMSException {
		return delegate.createBytesMessage();
	}

	public MapMessage createMapMessage() throws JMSException {
		return delegate.createMapMessage();
	}

	public Message createMessage() throws JMSException {
		return delegate.createMessage();
	}

	public ObjectMessage createObjectMessage() throws JMSException {
		return delegate.createObjectMessage();
	}

	public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
		return delegate.createObjectMessage(object);
	}

	public StreamMessage createStreamMessage() throws JMSException {
		return delegate.createStreamMessage();
	}

	public TextMessage createTextMessage() throws JMSException {
		return delegate.createTextMessage();
	}

	public TextMessage createTextMessage(String text) throws JMSException {
		return delegate.createTextMessage(text);
	}

	public boolean getTransacted() throws JMSException {
		return delegate.getTransacted();
	}

	/**
	 * Reports the provider's mode, not the acknowledgeMode field that keys the pool.
	 */
	public int getAcknowledgeMode() throws JMSException {
		return delegate.getAcknowledgeMode();
	}

	/**
	 * Transaction control goes straight to the provider; this decorator keeps no transaction state
	 * of its own.
	 */
	public void commit() throws JMSException {
		delegate.commit();
	}

	public void rollback() throws JMSException {
		delegate.rollback();
	}

	public void recover() throws JMSException {
		delegate.recover();
	}

	public void unsubscribe(String name) throws JMSException {
		delegate.unsubscribe(name);
	}

	public MessageListener getMessageListener() throws JMSException {
		return delegate.getMessageListener();
	}

	public void setMessageListener(MessageListener listener) throws JMSException {
		delegate.setMessageListener(listener);
	}

	public void run() {
		delegate.run();
	}

	public String toString() {
		return getDecoratorDesc();
	}

// ---------------------------------------------------------
// JMS 2.0, NOT IMPLEMENTED by Decorator

	public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName) throws JMSException {
		// JMSRuntimeException is unchecked, so a caller that catches only JMSException will not
		// catch it. The five methods below behave the same way.
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

	public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName, String messageSelector) throws JMSException {
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

	public MessageConsumer createDurableConsumer(Topic topic, String name) throws JMSException {
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

	public MessageConsumer createDurableConsumer(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

	public MessageConsumer createSharedDurableConsumer(Topic topic, String name) throws JMSException {
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}

	public MessageConsumer createSharedDurableConsumer(Topic topic, String name, String messageSelector) throws JMSException {
		throw new JMSRuntimeException("The FedexJMSDecorator does not yet support this JMS 2.0 method.");
	}
}
