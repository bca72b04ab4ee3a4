/*
 * Management interface for the bean that JMX exposes to show a connection's description.
 */
package com.peldavan.mi.decorator.jms;

public interface FedexJmsConnectionInfoMBean 
{
	public String showConnectionInfo();
}
