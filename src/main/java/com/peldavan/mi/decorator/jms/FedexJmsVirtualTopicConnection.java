package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * A FedexJMSTopicConnection is an active connection to a PubSub JMS Provider for Topic.
 */
public class FedexJmsVirtualTopicConnection extends FedexJmsVirtualConnection
  implements TopicConnection {
	
	public static Logger logger = LogManager
			.getLogger(FedexJmsVirtualTopicConnection.class);
    
    /** BEGIN CONSTRUCTORS */

    /** 
     * Simple Constructor. Called from virtual connection factory, but cascades down to it's delegate supplied to super.
     */
    public FedexJmsVirtualTopicConnection(Vector delegateVector, 
    									  FedexJmsVirtualDistribution jmsClient,
                                          boolean decoratorSetClientID, VirtualConnectionStatus virtualConnectionStatus, FedexJmsVirtualConnectionFactory fcf, String user, String password) {
        super(delegateVector, jmsClient, decoratorSetClientID, virtualConnectionStatus, fcf, user, password);
    }

    /** END CONSTRUCTORS */
    
    /** BEGIN INTERFACE METHODS */

    /**
     *  TOPIC SESSION
     */
    public TopicSession createTopicSession(boolean transacted, int acknowledgeMode) throws JMSException {
    	
    	setJMLDExceptionListeners(false);
    	
        // A transacted session ignores the caller's acknowledge mode and uses 0, the value of
        // Session.SESSION_TRANSACTED. The same value is the key for the session pool.
        int ackMode = (transacted) ? Session.SESSION_TRANSACTED : acknowledgeMode;
        // A pooled session of this class with the same ack mode is returned before any delegate
        // session is created.
        FedexJmsVirtualSession session = getPooledVirtualSession(ackMode, FedexJmsVirtualTopicSession.class);
        if (session!= null) {
            return(TopicSession) session;
        }
        CreateTopicSessionIterator createTopicSessionIterator = new CreateTopicSessionIterator(jmsClient);
        // One delegate session per connection within the threshold; the Boolean reaches each
        // onIteration as the transacted flag.
        Vector sessionVector = createTopicSessionIterator.iterateFullDistroWithinThreshold(new Boolean(transacted));
        
        boolean batchSessionFlag = false;
        // Batch mode is on for transacted sessions, and when the configured client ack mode is 2
        // (CLIENT_ACKNOWLEDGE) or 3 (DUPS_OK_ACKNOWLEDGE).
        if (transacted) batchSessionFlag = true; // override value.
		if (jmsClient.getFxJMSClientAckModeAsInt() == Session.CLIENT_ACKNOWLEDGE) batchSessionFlag = true;
		if (jmsClient.getFxJMSClientAckModeAsInt() == Session.DUPS_OK_ACKNOWLEDGE) batchSessionFlag = true;
        
        FedexJmsVirtualTopicSession virtualSession = new FedexJmsVirtualTopicSession(sessionVector, jmsClient, serverNameVector,
        																		     this, batchSessionFlag, transacted, ackMode);
        // Registered with both the connection and its status tracker; the pooled path above skips
        // both.
        createdVirtualSessionVector.add(virtualSession);
        virtualConnectionStatus.addNewSession(virtualSession);
        return virtualSession;
    }
    
    /**
     * CREATE SESSION DISTRIBUTION ITERATOR
     */
    private class CreateTopicSessionIterator extends DistributionIterator {
        
        CreateTopicSessionIterator(FedexJmsVirtualDistribution jmsClient) {
            super(jmsClient, FedexJmsVirtualTopicConnection.this.thisReference, null, true);
        }

        /**
         * Overridden method from base class, overriding AUTO ACK mode for these.
         * 
         */
        public Object onIteration(int delegateIndex, Object transacted)throws JMSException {
        	// Delegate sessions use the configured client ack mode, not the caller's
        	// acknowledgeMode. AUTO_ACKNOWLEDGE (1) is replaced by the provider-specific
        	// single-ack mode.
        	int ackMode = FedexJmsVirtualTopicConnection.this.jmsClient.getFxJMSClientAckModeAsInt();
        	if (ackMode == Session.AUTO_ACKNOWLEDGE) {
        		ackMode = FedexJmsVirtualTopicConnection.this.jmsClient.jmsProviderSpecific_SingleAckMode;
        		logger.info("Overrideing AUTO ACK.");
        	} else {
        		logger.info("NOT Overrideing AUTO ACK.");
        	}
        	return ((TopicConnection) FedexJmsVirtualTopicConnection.this.delegateVector.get(delegateIndex)).createTopicSession((Boolean) transacted, ackMode);
        }

        /**
         * Closes the delegate session created at this index.
         */
        public void rollback(int delegateIndex, Object listener, Vector sessionVector) throws JMSException {
            ((TopicSession) sessionVector.get(delegateIndex)).close();
        }
    }
    
    /*
     *  Create connection consumer for this connection.
     * 
     * @param topic - the Topic to be monitored.
     * @param messageSelector - message filter to be applied.
     * @param sessionPool - server session pool for this ConnectionConsumer abd will be notified on new message.
     * @param maxMessages - max number of messages to be assigned to a server session at one time.
     * @throws JMSException - on underlying provider
     */
    public ConnectionConsumer createConnectionConsumer(Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
    	// Only narrows the destination type to Topic; all behaviour is the base class's.
    	return super.createConnectionConsumer(topic, messageSelector, sessionPool, maxMessages);
    }
    
}
