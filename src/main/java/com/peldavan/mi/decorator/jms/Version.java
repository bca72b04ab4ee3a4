package com.peldavan.mi.decorator.jms;

/**
 * The decorator's version, as FedexJmsCommon states it.
 */
public class Version {

	public static String getFedexJMSVersion() {
		return new FedexJmsCommon((fxJMSClient) null, (String) null, null).getFedexjmsVersion();
	}
}
