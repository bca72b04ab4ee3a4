/*
 * Wraps a JMS TopicSession so that each publisher and subscriber it creates is built on the peer
 * session and then wrapped. The peer receives getDelegateTopic(topic), while the wrapper gets the
 * caller's original topic, its name, the server name and this session. The constructor passes the
 * peer and acknowledge mode to the superclass and keeps a typed TopicSession reference for these
 * calls.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class FedexJmsTopicSession extends FedexJmsSession implements TopicSession {
    protected TopicSession peerRef;

    public FedexJmsTopicSession(TopicSession peer, fxJMSClient jmsClient, String serverName, FedexJmsConnection connection, int ackMode) {
        super(peer, jmsClient, serverName, connection, ackMode );
        peerRef = peer;
    }

    public TopicPublisher createPublisher(Topic topic) throws JMSException {
       // The peer sees the result of getDelegateTopic, while the wrapper keeps the caller's topic
       // and the name that buildDestinationName reads from it.
       return new FedexJmsTopicPublisher(peerRef.createPublisher(getDelegateTopic(topic))
    		               , jmsClient, buildDestinationName(topic), topic, serverName, this);
    }

    public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
        return new FedexJmsTopicSubscriber(peerRef.createSubscriber(getDelegateTopic(topic))
        		,jmsClient, buildDestinationName(topic), topic, serverName, this);
    }

    public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal) throws JMSException {
        // The selector and noLocal go only to the peer; the wrapper is built the same way as in
        // the plain variant.
        return new FedexJmsTopicSubscriber(peerRef.createSubscriber(getDelegateTopic(topic), messageSelector, noLocal)
        		,jmsClient, buildDestinationName(topic), topic, serverName, this);
    }

}
