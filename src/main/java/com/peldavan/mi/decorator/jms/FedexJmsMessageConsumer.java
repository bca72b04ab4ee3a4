/*
 * Wraps a vendor MessageConsumer so that synchronous receives, selector lookup and close go
 * straight to the peer, while asynchronous delivery runs through this object as the peer's
 * listener and is then handed to the client's listener. The peer, client and session are also
 * passed to the common base class, which builds the description used by toString.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

public class FedexJmsMessageConsumer extends FedexJmsCommon implements MessageConsumer, MessageListener {

	/**
	 * The vendor consumer that every call is forwarded to.
	 */
	protected MessageConsumer peer;
	protected MessageListener clientMsgListener;
	protected FedexJmsSession session;

	FedexJmsMessageConsumer(MessageConsumer messageConsumer, fxJMSClient jmsClient, String destinationName, Destination destination, String serverName, FedexJmsSession session) {
		super(messageConsumer, jmsClient, session);
		this.peer = messageConsumer;
		this.serverName = serverName;
		this.session = session;
	}

	public String getMessageSelector() throws JMSException {
		return peer.getMessageSelector();
	}

	/**
	 * Returns the client's own listener, not this decorator, which is what the peer actually
	 * holds.
	 */
	public MessageListener getMessageListener() throws JMSException {
		return clientMsgListener;
	}

	public void setMessageListener(MessageListener messageListener) throws JMSException {
		// store the client's listener first, so a message already waiting reaches it, then register
		// this decorator with the peer (or clear the peer's listener with the client's)
		clientMsgListener = messageListener;
		peer.setMessageListener(messageListener == null ? null : this);
	}

	public Message receive() throws JMSException {
		return peer.receive();
	}

	public Message receive(long timeout) throws JMSException {
		return peer.receive(timeout);
	}

	public Message receiveNoWait() throws JMSException {
		return peer.receiveNoWait();
	}

	public void close() throws JMSException {
		peer.close();
	}

	/**
	 * The peer calls this only after setMessageListener registered this object for a non-null
	 * client listener, so the forward has a target.
	 */
	public void onMessage(Message message) {
		clientMsgListener.onMessage(message);
	}
	
	public String toString() {
		return getDecoratorDesc();
	}
}
