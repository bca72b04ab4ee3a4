package com.peldavan.mi.decorator.jms;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/**
* Delegate supplied by Inner class definitions.
* 
* @see com.peldavan.mi.decorator.jms.FedexJmsVirtualTopic
*/
public class FedexJmsVirtualTemporaryTopic extends FedexJmsVirtualTopic
implements TemporaryTopic {
    
    /** BEGIN CONSTRUCTORS */
    FedexJmsVirtualTemporaryTopic(Vector delegateVector, 
    		FedexJmsVirtualDistribution jmsClient, 
            FedexJmsVirtualConnection connection, FedexJmsVirtualSession session) {
        // A null topic name is passed up; getTopicName() still reads the name from the delegate
        // topics, so it does not depend on this argument.
        super(delegateVector, null, jmsClient, connection, session);
    }

    /** 
     * Deletes the temporary topic. 
     * Deletes every delegate TemporaryTopic and removes this topic from the
     * session's list of created temporary topics.
     */
    public void delete() throws JMSException {
         try {
             DeleteIterator deleteIterator = new DeleteIterator(jmsClient);
             // Every delegate is visited regardless of the threshold; null is passed because
             // onIteration ignores its argument.
             deleteIterator.iterateFullDistroIgnoreThreshold(null);
         }
         finally {
        	 // In a finally block so the topic leaves the session's list of created temporary
        	 // topics even when a delegate delete() throws.
        	 session.createdVirtualTemporaryTopicVector.remove(this);
         }
     }
    
    /**
     * DELETE DISTRIBUTION ITERATOR
     */
    private class DeleteIterator extends DistributionIterator {
        
        DeleteIterator(FedexJmsVirtualDistribution jmsClient) {
            super(jmsClient, FedexJmsVirtualTemporaryTopic.this.connection, FedexJmsVirtualTemporaryTopic.this.session);
        }

        /**
         * Overridden method from base class to delete the delegate temporary topic.
         */
        public Object onIteration(int delegateIndex, Object junk)throws JMSException {
            ((TemporaryTopic) FedexJmsVirtualTemporaryTopic.this.delegateVector.get(delegateIndex)).delete();
            return null;
        }

        /**
         * Left empty, so nothing is undone for delegates already deleted.
         */
        public void rollback(int delegateIndex, Object listener, Vector producerVector) throws JMSException {
        }
    }
    
}
