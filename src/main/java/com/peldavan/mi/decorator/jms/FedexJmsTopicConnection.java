/*
 * Wraps a JMS TopicConnection so that each topic session comes from a session pool when one is
 * free, and is otherwise opened on the peer connection and wrapped. The constructor gives the peer
 * to the superclass and also keeps it as a typed TopicConnection. createTopicSession uses that
 * typed copy to open new peer sessions. Both connection-consumer methods pass their arguments
 * straight to the superclass.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

public class FedexJmsTopicConnection extends FedexJmsConnection implements javax.jms.TopicConnection {

	/**
	 * Same object as the peer held by the superclass, typed as TopicConnection so topic calls need
	 * no cast.
	 */
	private TopicConnection peerRef;


    public FedexJmsTopicConnection(TopicConnection peer, FedexJmsConnectionFactory factory, fxJMSClient jmsClient, boolean
                                   decoratorSetClientID, String userName, String password) {
        super(peer, factory, jmsClient, decoratorSetClientID, userName, password);
        this.peerRef = peer;
    }

    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
        // With pooling enabled, the pooling exception listener is set before any session is looked
        // up or created.
        if (jmsClient.getEnableConnectionAndSessionPoolingFlag())
        {
        	 setPoolingConnectionExceptionListener();
        }
    	// A transacted request is looked up and tagged as SESSION_TRANSACTED whatever
    	// acknowledgeMode says; e.g. (true, AUTO_ACKNOWLEDGE) gives ackMode SESSION_TRANSACTED.
    	int ackMode = transacted ? Session.SESSION_TRANSACTED :  acknowledgeMode;
        FedexJmsSession session = getPooledSession(ackMode,FedexJmsTopicSession.class );
        if(session != null){
        	return (TopicSession)session;
        }
        try {
            // The peer session's acknowledge mode comes from the client configuration, not the
            // caller; the caller's resolved ackMode goes only to the wrapper.
            TopicSession delegateSession = peerRef.createTopicSession(transacted, jmsClient.getFxJMSClientAckModeAsInt());
            return new FedexJmsTopicSession(delegateSession, jmsClient, getServerName(), this,ackMode);
        } catch (JMSException e) {
            // The exception is logged and rethrown unchanged, so the caller still sees the
            // provider's error.
            logger.error("Caught exception during delegate.createTopicSession: " + e);
            throw e;
        }
    }

    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool,
    		int maxMessages) throws JMSException {

    		return super.createConnectionConsumer(topic, messageSelector, sessionPool, maxMessages);
    		
    }
        
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
                                                              String messageSelector, ServerSessionPool sessionPool, int maxMessages)
            throws JMSException {
    	 
    	return super.createDurableConnectionConsumer(topic, subscriptionName, messageSelector, sessionPool, maxMessages);
    	 
    }

}
