/*
 * Topic destination whose name comes from the vendor topic once a delegate is set, and from the
 * LDAP lookup record's destination name before that.
 */
package com.peldavan.mi.decorator.jms;

import javax.jms.JMSException;
import javax.jms.Topic;

public class FedexJmsTopic extends FedexJmsDestination implements Topic {
	
	public FedexJmsTopic(fxClientDestination ldapDestination, String providerURL) {
		super(ldapDestination, providerURL);
	}

	public String getTopicName() throws JMSException {
		if(super.delegate != null)
			return ((Topic)super.delegate).getTopicName();
		else
			return super.ldapLookupInfo.getFxClientDestinationName();
	}

}
