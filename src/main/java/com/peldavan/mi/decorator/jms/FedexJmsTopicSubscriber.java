/*
 * Wraps a JMS TopicSubscriber: the constructor hands everything to the message-consumer superclass
 * and keeps a typed peer, which answers getTopic and getNoLocal directly.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class FedexJmsTopicSubscriber extends
        FedexJmsMessageConsumer implements TopicSubscriber {
    private TopicSubscriber peerRef;

    FedexJmsTopicSubscriber(TopicSubscriber peer, fxJMSClient jmsClient, String topicName, Topic topic, String serverName
    		, FedexJmsSession session) {
       
    	super(peer, jmsClient, topicName, topic, serverName, session);
        this.peerRef = peer;
    }

    /**
     * Answered by the peer, so the result is the topic the peer subscriber holds, not the topic
     * object given to this wrapper's constructor.
     */
    public Topic getTopic() throws JMSException {
        return peerRef.getTopic();
    }

    public boolean getNoLocal() throws JMSException {
        return peerRef.getNoLocal();
    }

}
