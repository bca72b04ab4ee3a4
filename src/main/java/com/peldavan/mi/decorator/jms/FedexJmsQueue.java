/*
 * Queue destination whose name comes from the vendor queue once a delegate is set, and from the
 * LDAP lookup record before that.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.Queue;

public class FedexJmsQueue extends FedexJmsDestination implements Queue {
	
	public FedexJmsQueue(fxClientDestination ldapDestination, String providerURL) {
		super(ldapDestination, providerURL);
	}

	public String getQueueName() throws JMSException {
		if(super.delegate != null)
			return ((Queue)super.delegate).getQueueName();
		else
			return super.ldapLookupInfo.getFxClientDestinationName();
	}

}
