/*
 * Wraps a provider ConnectionConsumer held by the shared base class, forwarding
 * getServerSessionPool and close to it and describing itself with the base class's decorator text.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

public class FedexJmsConnectionConsumer extends FedexJmsCommon implements ConnectionConsumer
{
    //----------------------------------------------------------------
    FedexJmsConnectionConsumer (
        ConnectionConsumer peer, 
        fxJMSClient jmsClient)
    {
        super(peer, jmsClient, null);
    }
    
    
    @Override
    public ServerSessionPool getServerSessionPool() throws JMSException
    {
        // For consumers built by FedexJmsConnection, this is the decorator's wrapping pool that
        // was handed to the provider, not the caller's original pool.
        return ((ConnectionConsumer)objectDelegate).getServerSessionPool();
    }
    
    @Override
    public void close() throws JMSException
    {
       ((ConnectionConsumer)objectDelegate).close();
    }
    
    /**
     * Provide a short summary of the ConnectionConsumer.
     */
    public String toString ()
    {
        return this.getDecoratorDesc();
    }
}
