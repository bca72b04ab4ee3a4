package com.peldavan.mi.decorator.jms;

import javax.jms.Connection;

/**
 * MBean that exposes a connection's description through the
 * PlatformMBeanServer.
 */
public class FedexJmsConnectionInfo 
implements FedexJmsConnectionInfoMBean
{
    Connection connection;
    
    public FedexJmsConnectionInfo(Connection connection)
    {
        this.connection = connection;
    }
    
    public String showConnectionInfo()
    {
        // Delegates to the connection's toString(), which may create a temporary topic on its
        // first call.
        return connection.toString();
    }
    
}
