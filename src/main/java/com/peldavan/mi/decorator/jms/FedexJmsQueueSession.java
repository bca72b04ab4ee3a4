/*
 * Queue-typed session decorator built on FedexJmsSession. Each factory method first maps the
 * caller's queue to the vendor queue through the base class, then asks the vendor session.
 * Receivers and senders are wrapped in the queue decorators, with a name built from the caller's
 * queue and with this session. Browsers and temporary queues come back from the vendor with no
 * wrapper.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;

public class FedexJmsQueueSession extends FedexJmsSession implements QueueSession {

    private QueueSession peerRef;

    public FedexJmsQueueSession(QueueSession peerRef, fxJMSClient jmsClient, String serverName, FedexJmsConnection connection, int ackMode) {
        super(peerRef, jmsClient, serverName, connection, ackMode);
        this.peerRef = peerRef;
    }

    @Override
    public QueueReceiver createReceiver(Queue queue) throws JMSException {
        // The vendor receiver gets the mapped queue, while the decorator is given the caller's own
        // queue object.
        return new FedexJmsQueueReceiver(peerRef.createReceiver(super.getDelegateQueue(queue)), jmsClient, super.buildDestinationName(queue), queue, serverName, this);
    }

    @Override
    public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException {
        return new FedexJmsQueueReceiver(peerRef.createReceiver(super.getDelegateQueue(queue) , messageSelector), jmsClient, super.buildDestinationName(queue), queue, serverName, this);
    }

    @Override
    public QueueSender createSender(Queue queue) throws JMSException {
        return new FedexJmsQueueSender(peerRef.createSender(super.getDelegateQueue(queue)), jmsClient, super.buildDestinationName(queue), queue, serverName, this);
    }

    @Override
    public QueueBrowser createBrowser(Queue queue) throws JMSException {
        // Browsers are returned as the vendor object, with no decorator around them.
        return peerRef.createBrowser(super.getDelegateQueue(queue));
    }

    @Override
    public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
        return peerRef.createBrowser(super.getDelegateQueue(queue), messageSelector);
    }

    @Override
    public TemporaryQueue createTemporaryQueue() throws JMSException {
        return peerRef.createTemporaryQueue();
    }

}
