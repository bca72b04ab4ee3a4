/*
 * Wraps an XA topic session so that the publishers and subscribers it creates are themselves
 * wrappers, each given the client, a destination name built by the base class, the caller's topic,
 * the server name and this session. The peer's own topic session creates the underlying objects
 * against the topic returned by getDelegateTopic.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XATopicSession;

public class FedexJmsXATopicSession extends FedexJmsXASession implements XATopicSession, TopicSession {
    /**
     * The same peer passed to super, kept under its XATopicSession type so getTopicSession can be
     * called on it without a cast.
     */
    protected XATopicSession peerRef;

    public FedexJmsXATopicSession(XATopicSession peer, fxJMSClient jmsClient, String serverName, FedexJmsConnection connection, int ackMode) {
        super(peer, jmsClient, serverName, connection, ackMode);
        peerRef = peer;
    }

    public TopicPublisher createPublisher(Topic topic) throws JMSException {
        return new FedexJmsTopicPublisher(peerRef.getTopicSession().createPublisher(getDelegateTopic(topic)), jmsClient, buildDestinationName(topic), topic, serverName, this);
    }

    public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
        return new FedexJmsTopicSubscriber(peerRef.getTopicSession().createSubscriber(getDelegateTopic(topic)), jmsClient, buildDestinationName(topic), topic, serverName, this);
    }

    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal) throws JMSException {
        return new FedexJmsTopicSubscriber(peerRef.getTopicSession().createSubscriber(getDelegateTopic(topic), messageSelector, noLocal), jmsClient, buildDestinationName(topic), topic, serverName, this);
    }

    /**
     * Returns the wrapper rather than the peer's topic session, so objects created through the
     * result are wrapped as well.
     */
    public TopicSession getTopicSession() throws JMSException {
        return this;
    }
}
