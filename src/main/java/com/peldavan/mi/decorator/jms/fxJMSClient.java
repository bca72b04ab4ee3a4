/*
 * Wraps an LDAP attribute set that describes a JMS client and turns its string values into
 * settings a sender can use: factory type, transport, acknowledge and delivery modes, priority,
 * time-to-live, compression, and a comma-separated list of name=value tuning pairs. Derived fields
 * keep their defaults until verifyAndSetAttributeValues runs. That method fills defaults into the
 * attributes, parses the tuning pairs into fields, and reads the provider's single-message ack
 * constant by reflection before mapping the ack-mode string. Static helpers copy a text or bytes
 * message, with all its properties, into a new message made by another session.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * fxJMSClient models the LDAP attributes
 * associated with the class: fxJMSClient.  It extends fxClient.
 * Missing attributes are returned as the empty string.
 */
public class fxJMSClient extends fxClient {
	
	/**
	 * Names of LDAP attributes; each getter and setter below reads or writes the attributes under
	 * one of these strings.
	 */
	public static final String fxJMSClientID="fxJMSClientID";

	public static final String fxJMSClientServerURL="fxJMSClientServerURL";

	public static final String fxJMSClientFactoryType="fxJMSClientFactoryType";

    /**
     * Read by the overriding getFxClientTransport, which turns an empty value into tibjms.
     */
    public static final String fxClientTransport="fxClientTransport";

	public static final String fxJMSClientProperties="fxJMSClientProperties";

	public static final String fxJMSClientDestinationRef="fxJMSClientDestinationRef";

	public static final String fxJMSClientDeliveryMode="fxJMSClientDeliveryMode";

	public static final String fxJMSClientPriority="fxJMSClientPriority";

	public static final String fxJMSClientDurable="fxJMSClientDurable";

	public static final String fxJMSClientTransacted="fxJMSClientTransacted";

	public static final String fxJMSClientCompress="fxJMSClientCompress";

	public static final String fxJMSClientSubscriberName="fxJMSClientSubscriberName";

	public static final String fxJMSClientMessageType="fxJMSClientMessageType";
	
	public static final String fxJMSClientAutoRouting="fxJMSClientAutoRouting";

	public static final String fxJMSClientSelector="fxJMSClientSelector";
	
	public static final String fxJMSClientPreserveUndelivered="fxJMSClientPreserveUndelivered";

	public static final String fxJMSClientAckMode="fxJMSClientAckMode";

	/**
	 * The six factory names that verifyFactoryType accepts; the comparison is case-sensitive, so
	 * queueconnectionfactory is rejected.
	 */
	public static final String CONNECTION_TYPE = "ConnectionFactory";
	public static final String TOPIC_CONNECTION_TYPE = "TopicConnectionFactory";
	public static final String QUEUE_CONNECTION_TYPE = "QueueConnectionFactory";

	public static final String XA_CONNECTION_TYPE = "XAConnectionFactory";
	public static final String XA_QUEUE_CONNECTION_TYPE = "XAQueueConnectionFactory";
	public static final String XA_TOPIC_CONNECTION_TYPE = "XATopicConnectionFactory";
	
	/** the corresponding LDAP objectClass entitled with this class. */
	public static final String LDAP_CLASSNAME = "fxJMSClient";

	/**
	 * Defaults copied into the instance fields below; a positive value under the matching key in
	 * fxJMSClientProperties replaces them.
	 */
	public final static int DEFAULT_METRICS_INTERVAL_IN_SECONDS = 600;
	
	public final static int DEFAULT_SHUTDOWN_HOOK_WAIT_IN_SECONDS=5;
	
	public static final int DEFAULT_MAX_METRICS_RECORDS = 1000;
	
	/**
	 * Keys recognised inside fxJMSClientProperties, matched ignoring case by parseNameValuePairs.
	 */
	public static final String SHUTDOWN_HOOK_WAIT_IN_SECONDS_KEY = "shutdownHookWaitInSeconds";
	
	public static final String MAX_METRICS_RECORDS_KEY = "maxMetricsRecords";
	
	public static final String MAX_SEND_TPS_KEY="maxSendTPS";
	
	public static final String ENABLE_CONNECTION_AND_SESSION_POOLING_KEY = "enableConnectionAndSessionPooling";
	
	public static final String JMLD_HIT_MEMORY_MS_KEY = "jmldHitMemoryMS";
	
	public static final String SESSION_AFFINITY_COMMIT_TIMEOUT_KEY = "sessionAffinityCommitTimeout";

	/**
	 * Boolean keys are handled before the numeric parse, so their values never have to be numbers.
	 */
	public static final String JMLD_SYNC_SEND="jmldSyncSend";
	
	public static final String SET_PROPERTIES_ON_SEND="setPropertiesOnSend";
	
	/**
	 * Delivery-mode words matched ignoring case in verifyAndSetAttributeValues.
	 */
	public static final String NON_PERSISTENT="NON_PERSISTENT";
	
	public static final String PERSISTENT="PERSISTENT";

	/**
	 * Replaced by a positive Interval pair or by setMetricsIntevalInSeconds.
	 */
	private int metricsIntevalInSeconds=DEFAULT_METRICS_INTERVAL_IN_SECONDS;

	private int shutdownHookWaitInSeconds=DEFAULT_SHUTDOWN_HOOK_WAIT_IN_SECONDS;
	
	private int maxMetricsRecords = DEFAULT_MAX_METRICS_RECORDS;

	/**
	 * Stays null unless a positive maxSendTPS pair is parsed, so callers see null when no limit
	 * was given.
	 */
	private Long maxSendTPS = null;
	
	private Long jmldHitMemoryMS = new Long(60000L);
	
	/**
	 * getSessionAffinityCommitTimeout unboxes this, which works because it starts non-null and is
	 * only ever assigned new Long values.
	 */
	private Long sessionAffinityCommitTimeout = new Long(300000L);
	
	private boolean enableConnectionAndSessionPoolingFlag=false;
	
	/**
	 * Set by verifyAndSetAttributeValues() from
	 * the client transport.
	 */
	public boolean useActiveMQFlag=false;
	
	/**
	 * Initial value only: parseNameValuePairs overwrites it with the provider constant read by
	 * reflection, and several ack-mode strings map to whatever it holds at that point.
	 */
	protected int jmsProviderSpecific_SingleAckMode = 4;
	
	//Tibco JMS constants.
    protected static final int tibcoConstantRELIABLE_DELIVERY       = 22;
    //The following are special -- not part of the JMS API
    protected static final int tibcoConstantNO_ACKNOWLEDGE          = 22;
    protected static final int tibcoConstantEXPLICIT_CLIENT_ACKNOWLEDGE  = 22;
    /**
     * Used when the ack-mode attribute is EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE.
     */
    protected static final int tibcoConstantEXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE = 24;
    
    protected static final String tibjmsCompressString = "JMS_TIBCO_COMPRESS";
    protected static final String tibjmsPreserveUndeliveredString = "JMS_TIBCO_PRESERVE_UNDELIVERED";
    
    /**
     * Private and set only by a jmldSyncSend=true pair, so it returns to false only with a new
     * instance.
     */
    private boolean enableSyncSendFlag=false;
    
    /**
     * Defaults to true; only a setPropertiesOnSend=false pair turns it off.
     */
    private boolean setPropertiesOnSendFlag=true;    
    
    /**
     * for efficiency these values will be retrieved
     * once and cached for future use.
     */
    private Boolean cachedFxJMSClientCompress;
    /**
     * Filled lazily by the matching getters. A null read is not cached, so the next call reads the
     * attribute again. Once a value is cached, the setters change the attribute but no longer
     * change what the getter returns.
     */
    private Boolean cachedFxJMSClientPreserveUndelivered;
    private Integer cachedFxJMSDeliveryMode;
    private Integer cachedFxJMSClientPriority;

    /**
     * Holds the result of mapping the delivery-mode string in verifyAndSetAttributeValues; until
     * then it is PERSISTENT.
     */
    private int fxJMSClientDeliveryModeAsInt = DeliveryMode.PERSISTENT;
    
    /**
     * Initialised from the field declared above, so it starts with the value from before
     * reflection; every branch of the ack-mode mapping in verifyAndSetAttributeValues replaces it.
     */
    private int  fxJMSClientAckModeAsInt=jmsProviderSpecific_SingleAckMode;
        
    private String providerURL;
    
    private boolean LDAPDataFromLocalCacheFlag=false;
    	
    /**
     * A second client built from the metrics server attributes in the four-argument constructor;
     * null when none were given.
     */
    private fxJMSClient metricsServerInfo;
    
    private fxClientDestination metricsDestination;
    
    /** 
     * Tibco version, set by the client.
     **/
    private String tibcoVersion;

    /**
     * public constructor.
     */
    public fxJMSClient(Attributes attributes, Attributes metricsServerInfoAttributes, Attributes metricsDestinationAttributes, boolean LDAPDataFromLocalCacheFlag) throws NamingException {
    	// Java requires the delegating constructor call to come first, so the flag and the metrics
    	// objects are set after the base attributes are stored.
    	this(attributes);
    	this.LDAPDataFromLocalCacheFlag=LDAPDataFromLocalCacheFlag;
    	if (metricsServerInfoAttributes != null) {
    		// The metrics client has its tuning pairs parsed at once, but
    		// verifyAndSetAttributeValues is not called on it. Its useActiveMQFlag is therefore
    		// still false, the reflective lookup targets the Tibco class, and a NamingException is
    		// thrown if that class cannot be loaded.
    		this.metricsServerInfo = new fxJMSClient (metricsServerInfoAttributes);
    		this.metricsServerInfo.parseNameValuePairs();
    	}
    	if (metricsDestinationAttributes != null) {
    		this.metricsDestination = new fxClientDestination (metricsDestinationAttributes);
    	}

    }
    
    /**
     * Passes the attributes to the superclass; the derived fields keep their defaults until
     * verifyAndSetAttributeValues runs.
     */
    public fxJMSClient(Attributes attributes) {
    	super(attributes);
    }
    
    public fxJMSClient getMetricsServerInfo() {
    	return this.metricsServerInfo;
	}
    
    public fxClientDestination getMetricsDestination() {
    	return this.metricsDestination;
	}

	/**
     * verify that required fields have values and set defaults.
     * @throws NamingException 
     */
	@Override
    public void verifyAndSetAttributeValues() throws NamingException {

		// The getter throws IllegalArgumentException here when the stored factory type is not one
		// of the six accepted names, so verification stops before anything else is changed.
		if (getFxJMSClientFactoryType().length() == 0) {
			setFxJMSClientFactoryType(CONNECTION_TYPE);
		}

		// Matched ignoring case. With no transport attribute the getter returns tibjms, so the
		// flag is false and the Tibco path is taken.
		if(getFxClientTransport().equalsIgnoreCase("ActiveMQ")) {
			this.useActiveMQFlag=true;
		} else {
			this.useActiveMQFlag=false;
		}
				
		// Must run after the flag is set and before the ack mode is mapped: it picks the provider
		// class from useActiveMQFlag and fills jmsProviderSpecific_SingleAckMode, which several
		// branches below use.
		this.parseNameValuePairs();
		
		String ackMode = getFxJMSClientAckMode();
		
		// An empty value, EXPLICIT_CLIENT_ACKNOWLEDGE, INDIVIDUAL_ACKNOWLEDGE and any unrecognised
		// name all map to the provider's single-message ack mode. The standard Session names map
		// to the javax.jms constants, for example dups_ok_acknowledge matches DUPS_OK_ACKNOWLEDGE.
		if (ackMode.length() == 0) {
			logger.info(
					"No value found - "+
					"javax.jms.Session ACK Mode will be set to: " + ( (this.useActiveMQFlag) ? "INDIVIDUAL_ACKNOWLEDGE":"com.tibco.tibjms.Tibjms.EXPLICIT_CLIENT_ACKNOWLEDGE") +
			" User cannont override this value.");
			
			setFxJMSClientAckModeAsInt(jmsProviderSpecific_SingleAckMode);
		} else if (ackMode.equalsIgnoreCase("EXPLICIT_CLIENT_ACKNOWLEDGE") ||
				   ackMode.equalsIgnoreCase("INDIVIDUAL_ACKNOWLEDGE")) {

			setFxJMSClientAckModeAsInt(this.jmsProviderSpecific_SingleAckMode);
			logger.info("javax.jms.Session ACK Mode is set to: com.tibco.tibjms.Tibjms.EXPLICIT_CLIENT_ACKNOWLEDGE or INDIVIDUAL_ACKNOWLEDGE"+
			" User cannont override this value.");
		}
		else {
			// These provider-specific names are not reflected; they use the fixed int constants
			// declared near the top of the class.
			if (ackMode.equalsIgnoreCase("EXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE")) {
				setFxJMSClientAckModeAsInt(tibcoConstantEXPLICIT_CLIENT_DUPS_OK_ACKNOWLEDGE);
				logger.info("javax.jms.Session ACK Mode is set to: com.tibco.tibjms.Tibjms.EXPLICIT_CLIENT_ACKNOWLEDGE"+
						" User cannont override this value.");
			}
			else  if (ackMode.equalsIgnoreCase("NO_ACKNOWLEDGE")) {
				setFxJMSClientAckModeAsInt(tibcoConstantNO_ACKNOWLEDGE);
				logger.info("javax.jms.Session ACK Mode is set to: com.tibco.tibjms.Tibjms.NO_ACKNOWLEDGE"+
				" User cannont override this value.");
			}
			else  if (ackMode.equalsIgnoreCase("AUTO_ACKNOWLEDGE")) {
				setFxJMSClientAckModeAsInt(Session.AUTO_ACKNOWLEDGE);
				logger.info("javax.jms.Session ACK Mode is set to: javax.jms.Session.AUTO_ACKNOWLEDGE"+
				" User cannont override this value.");	
			}
			else  if (ackMode.equalsIgnoreCase("CLIENT_ACKNOWLEDGE")) {
				setFxJMSClientAckModeAsInt(Session.CLIENT_ACKNOWLEDGE);
				logger.info("javax.jms.Session ACK Mode is set to: javax.jms.Session.CLIENT_ACKNOWLEDGE"+
				" User cannont override this value.");						
			}
			else  if (ackMode.equalsIgnoreCase("DUPS_OK_ACKNOWLEDGE")) {
				setFxJMSClientAckModeAsInt(Session.DUPS_OK_ACKNOWLEDGE);
				logger.info("javax.jms.Session ACK Mode is set to: javax.jms.Session.DUPS_OK_ACKNOWLEDGE"+
				" User cannont override this value.");							
			}
			else  if (ackMode.equalsIgnoreCase("SESSION_TRANSACTED")) {
				setFxJMSClientAckModeAsInt(Session.SESSION_TRANSACTED);
				logger.info("javax.jms.Session ACK Mode is set to: javax.jms.Session.SESSION_TRANSACTED"+
				" User cannont override this value.");							
			} else {
				logger.info("INVALID fxJMSClientAckMode found: "+ackMode+
				" - javax.jms.Session ACK Mode will be set to: com.tibco.tibjms.Tibjms.EXPLICIT_CLIENT_ACKNOWLEDGE or AtiveMQSession.INDIVIDUAL_ACKNOWLEDGE"+
				" User cannont override this value unless user chooses transacted session.");							
					setFxJMSClientAckModeAsInt( this.jmsProviderSpecific_SingleAckMode);
			}
		}
		
		// A missing time-to-live is stored as 0, which the log below describes as never expiring.
		// The next check unboxes the value, so it must be non-null by then.
		if (this.getFxClientTimeToLive() == null) {
			this.setFxClientTimeToLive(0L); //messages will live forever by default..
		}
		
		if (this.getFxClientTimeToLive().longValue() == 0) {
			logger.info("Using fxClientTimeToLive : "+this.getFxClientTimeToLive().longValue()+" milliseconds. Messages will "+
					"live forever or until consumed or explicitly purged.");
		} else {
			// Reports the value in hours by float division by the inherited HOUR_IN_MILLISECONDS.
			logger.info("Using fxClientTimeToLive : "+this.getFxClientTimeToLive().longValue()+" milliseconds. (" +
							((float)this.getFxClientTimeToLive().longValue()/HOUR_IN_MILLISECONDS) +
							" hours)");
		}
		
		// A null here means nothing was cached. After true is stored, the next getter call reads
		// the attribute again and caches the result.
		if (this.getFxJMSClientCompress() == null) {
			logger.info("Setting fxJMSClientCompress to default: true");
			setFxJMSClientCompress(true);
		}
		
		if (this.getFxJMSClientPreserveUndelivered() == null) {
			logger.info("fxJMSClientPreserveUndelivered not found. Setting fxJMSClientPreserveUndelivered to default: true");
			setFxJMSClientPreserveUndelivered(true);			
		}
		
		String nl=FedexJmsCommon.getNewLine();
		if (this.getFxJMSClientPreserveUndelivered()) {
			logger.info("fxJMSClientPreserveUndelivered : "+this.getFxJMSClientPreserveUndelivered() + 
					" -- Tibco specific message property set by fedexjms decorator. "+
					"This property will place expired/undeliverable queue messages into a "+
					"special system queue for possible later retrival.");			
		} else {
			logger.info("fxJMSClientPreserveUndelivered : "+nl+
	               " Expired Queue messages will not be moved to to $SYSUNDELIVED queue");			
		}
		
		
		String deliveryMode = this.getFxJMSClientDeliveryMode();
		// An empty value or PERSISTENT in any case gives DeliveryMode.PERSISTENT, and
		// NON_PERSISTENT and RELIABLE_DELIVERY get their own ints. Anything else is logged and
		// falls back to PERSISTENT, so after this block the int field holds one of three values.
		if (deliveryMode.length() == 0 || deliveryMode.equalsIgnoreCase(PERSISTENT)) {
			setFxJMSClientDeliveryModeAsInt(DeliveryMode.PERSISTENT);
		} else {
			if(deliveryMode.equalsIgnoreCase(NON_PERSISTENT)) {
				setFxJMSClientDeliveryModeAsInt(DeliveryMode.NON_PERSISTENT);
			}
			else {
				if (deliveryMode.equalsIgnoreCase("RELIABLE_DELIVERY")) {
					setFxJMSClientDeliveryModeAsInt(tibcoConstantRELIABLE_DELIVERY);
				} else {
					logger.warn("Invalid fxJMSClientDeliveryMode value: "+ deliveryMode + 
							" Setting to default value: "+ PERSISTENT);
					setFxJMSClientDeliveryModeAsInt(DeliveryMode.PERSISTENT);
				}
			}
		}
		
		// Only logs; the three branches cover every value the block above can set.
		if (this.getFxJMSClientDeliveryModeAsInt() == DeliveryMode.PERSISTENT) {
			logger.info("fxJMSClientDeliveryMode="+PERSISTENT);
		} else if (this.getFxJMSClientDeliveryModeAsInt() == DeliveryMode.NON_PERSISTENT) {
			logger.info("fxJMSClientDeliveryMode="+NON_PERSISTENT);
		} else if (this.getFxJMSClientDeliveryModeAsInt() == tibcoConstantRELIABLE_DELIVERY) {
			logger.info("fxJMSClientDeliveryMode=RELIABLE_DELIVERY");
		}
		
		// A missing priority is stored as Message.DEFAULT_PRIORITY; a present one is kept as
		// given, with no range check.
		if (this.getFxJMSClientPriority() == null) {
			this.setFxJMSClientPriority( Message.DEFAULT_PRIORITY );
		} else {
			logger.info("Set jmsClientPriority: "+getFxJMSClientPriority()+" Users may override this value");	
		}
		
    }

    public String getFxJMSClientDestinationRef() {
        return get(fxJMSClientDestinationRef);
    }

    public void setFxJMSClientDestinationRef(String val) {
        attributes.put(fxJMSClientDestinationRef, val);
    }

    public String getFxJMSClientAckMode() {
        return get(fxJMSClientAckMode);
    }

    public void setFxJMSClientAckMode(String val) {
        attributes.put(fxJMSClientAckMode, val);
    }

    public String getFxJMSClientID() {
        return get(fxJMSClientID);
    }

    public void setFxJMSClientID(String val) {
        attributes.put(fxJMSClientID, val);
    }

    public String getFxJMSClientServerURL() {
        return get(fxJMSClientServerURL);
    }

    public void setFxJMSClientServerURL(String val) {
        attributes.put(fxJMSClientServerURL, val);
    }

    /**
     * @return the factory type, ConnectionFactory when none is set.
     */
    public String getFxJMSClientFactoryType() {
		String valueToReturn = get(fxJMSClientFactoryType);

		// Missing attributes come back as the empty string, so length is checked rather than null.
		if (valueToReturn.length() == 0) {
			return CONNECTION_TYPE;
		} else {
		   // Validation happens at read time, so a bad stored value makes every call throw
		   // IllegalArgumentException instead of returning.
		   IllegalArgumentException ex = verifyFactoryType(valueToReturn);
			if (ex == null) {
				return valueToReturn;
			} else {
				throw ex;
			}
		}
    }
    
    /**
     * @return the transport, "tibjms" when none is set.
     */
    @Override
    public String getFxClientTransport() {
        String valueToReturn = get(fxClientTransport);

        if (valueToReturn.length() == 0) {
            return "tibjms";
        } else {
            return valueToReturn;
        }
    }

    /**
     * @param valueToCheck
     * @return an exception for an unknown factory type, otherwise null
     */
    private IllegalArgumentException verifyFactoryType(String valueToCheck) {
    	
        // An empty input is shown as a pair of quotes in the message. That text matches no factory
        // name, so an empty value is always rejected and setFxJMSClientFactoryType("") throws.
        if (valueToCheck.length() == 0) {
           valueToCheck = "\"\"";
        }

        // Exact, case-sensitive comparison against the six names.
        if (!(valueToCheck.equals(CONNECTION_TYPE) ||
					valueToCheck.equals(TOPIC_CONNECTION_TYPE) ||
					valueToCheck.equals(XA_CONNECTION_TYPE) ||					
					valueToCheck.equals(XA_QUEUE_CONNECTION_TYPE) ||					
					valueToCheck.equals(XA_TOPIC_CONNECTION_TYPE) ||
					valueToCheck.equals(QUEUE_CONNECTION_TYPE ))) {
            // The exception is returned, not thrown, so the getter and the setter each decide to
            // throw it.
            return  new IllegalArgumentException
                ("The LDAP attribute: " + 
						fxJMSClientFactoryType+
						" must be set to " + 
						XA_CONNECTION_TYPE+", "+
						XA_TOPIC_CONNECTION_TYPE+", "+
						XA_QUEUE_CONNECTION_TYPE+", "+	
						CONNECTION_TYPE+", "+
						TOPIC_CONNECTION_TYPE+" or "+
						QUEUE_CONNECTION_TYPE + " Found: "+valueToCheck+
						" Please contact EIT and report this message.");
        }
		return null;
	}

    public void setFxJMSClientFactoryType(String val) {
		// Validates before writing, so an invalid value never reaches the attributes.
		IllegalArgumentException ex = verifyFactoryType(val);
		if (ex != null) {
			throw ex;
		}
        attributes.put(fxJMSClientFactoryType, val);
    }

    public String getFxJMSClientProperties() {
        return get(fxJMSClientProperties);
    }

    public void setFxJMSClientProperties(String val) {
        attributes.put(fxJMSClientProperties, val);
    }

    public Boolean getFxJMSClientTransacted() {
        return getBoolean(fxJMSClientTransacted);
    }

    public void setFxJMSClientTransacted(boolean val) {
        attributes.put(fxJMSClientTransacted, val + "");
    }
    
    public Boolean getFxJMSClientCompress() {
    	
        if (cachedFxJMSClientCompress == null) {
            cachedFxJMSClientCompress = getBoolean(fxJMSClientCompress);
        }
        
        return cachedFxJMSClientCompress;
    }    

    public void setFxJMSClientCompress(boolean val) {
        attributes.put(fxJMSClientCompress, val + "");
    }
    public Boolean getFxJMSClientPreserveUndelivered() {
    	
        if (this.cachedFxJMSClientPreserveUndelivered == null) {
            cachedFxJMSClientPreserveUndelivered = getBoolean(fxJMSClientPreserveUndelivered);
        }
        
        return cachedFxJMSClientPreserveUndelivered;
    }    
    
   public void setFxJMSClientPreserveUndelivered(boolean b) {
       attributes.put(fxJMSClientPreserveUndelivered, b + "");
   }
   


	/**
	 * @return the shutdownHookWaitInSeconds
	 */
	public int getShutdownHookWaitInSeconds() {
		return shutdownHookWaitInSeconds;
	}
	
    public int getMaxMetricsRecords() {
		return maxMetricsRecords;
	}	

	private void parseNameValuePairs() throws NamingException {
		
    	String props = get(fxJMSClientProperties);
    	int valueAsInt=0;
    	long valueAsLong=0;
    	
    	// An empty property string leaves every tuning field at its default but still runs the
    	// provider lookup at the end.
    	if (props.length() == 0) {
    		logger.info("fxJMSClientProperties not found. If applicable, using the following default: "+SHUTDOWN_HOOK_WAIT_IN_SECONDS_KEY+"="+shutdownHookWaitInSeconds);
    	} else {
        	logger.info("Parsing: [" + props + "]");        	
        	// Pairs are split on commas and trimmed. For example, " shutdownHookWaitInSeconds = 10
        	// ,bogus" gives the name shutdownHookWaitInSeconds with value 10, and the bogus token
        	// is ignored.
        	StringTokenizer tokens = new StringTokenizer(props,",");
        	while (tokens.hasMoreTokens()) {
        		String nameValuePair=tokens.nextToken().trim();
        		if (nameValuePair.length()>0) {
        			// Requires exactly one '=' that is not the first character: "a=b=c" and "=5"
        			// are skipped without a log.
        			if ((nameValuePair.indexOf('=')>0) && (nameValuePair.indexOf('=') == nameValuePair.lastIndexOf('='))) {
        				StringTokenizer nameValueTokens = new StringTokenizer(nameValuePair,"=");
        				// "name=" yields a single token and is dropped here.
        				if (nameValueTokens.countTokens() == 2) {
        					String name = nameValueTokens.nextToken().trim();

        					String value = nameValueTokens.nextToken().trim();
        					if ((name.length() >= 1) && (value.length() >= 1)) {
        						
        						// Each boolean key can only move its flag away from the default.
        						// Any value other than the triggering word leaves the flag
        						// unchanged, and continue skips the numeric handling.
        						if (name.equalsIgnoreCase(ENABLE_CONNECTION_AND_SESSION_POOLING_KEY)) {
        							if (value.equalsIgnoreCase("true")) { 
        						    	this.enableConnectionAndSessionPoolingFlag=true;
        							}
        							continue;
        						} 
        						
        						if (name.equalsIgnoreCase(JMLD_SYNC_SEND)) { 
        							if (value.equalsIgnoreCase("true")) {
        						    	this.enableSyncSendFlag=true;
        						    	logger.info("fxJMSClient:Setting SYNC_SEND to true");
        							}
        							continue;
        						}
        						
        						if (name.equalsIgnoreCase(SET_PROPERTIES_ON_SEND)) { 
        							if (value.equalsIgnoreCase("false")) {
        						    	this.setPropertiesOnSendFlag=false;
        						    	logger.info("fxJMSClient:Setting SET_PROPERTIES_ON_SEND to false");
        							}
        							continue;
        						}        						
        						
        						// Both parses must succeed, so long-valued keys are also limited
        						// to the int range: 3000000000 parses as a long but not as an int,
        						// and the pair is ignored with a log.
        						try {
               						valueAsLong = Long.parseLong(value);
        							valueAsInt = Integer.parseInt(value);

        						} catch (Throwable t) {
        							logger.info("Igoring nameValuePair: "+nameValuePair+" Error Found: "+t);
        							continue;
        						}
        						
        						// Zero and negative values are rejected. Names compare ignoring
        						// case, so interval and INTERVAL both set the metrics rate, and a
        						// positive pair with an unknown name is logged and ignored.
        						if ((valueAsInt > 0) && (valueAsLong > 0)) {
	        						if (name.equalsIgnoreCase(SHUTDOWN_HOOK_WAIT_IN_SECONDS_KEY)) {
	        							shutdownHookWaitInSeconds=valueAsInt;
	        							logger.info("Setting "+SHUTDOWN_HOOK_WAIT_IN_SECONDS_KEY+" : "+valueAsInt);
	        						} else if (name.equalsIgnoreCase("Interval")) {
	        							metricsIntevalInSeconds=valueAsInt;
	        							logger.info("Setting Interval (metrics publication rate) : "+valueAsInt);
	        						} else if (name.equalsIgnoreCase(MAX_METRICS_RECORDS_KEY)) {
	        							maxMetricsRecords=valueAsInt;
	        							logger.info("Setting "+MAX_METRICS_RECORDS_KEY+" : "+valueAsInt);
	        						}  else if (name.equalsIgnoreCase(MAX_SEND_TPS_KEY)) {
	        							maxSendTPS=new Long(valueAsLong);
	        							logger.info("Setting "+MAX_SEND_TPS_KEY+" : "+valueAsLong);
	        						} else if (name.equalsIgnoreCase(JMLD_HIT_MEMORY_MS_KEY)) {
	        							jmldHitMemoryMS=new Long(valueAsLong);
	        							logger.info("Setting "+JMLD_HIT_MEMORY_MS_KEY+" : "+valueAsLong);	       
	        						} else if (name.equalsIgnoreCase(SESSION_AFFINITY_COMMIT_TIMEOUT_KEY)) {
	        							sessionAffinityCommitTimeout = new Long(valueAsLong);
	        							logger.info("Setting "+SESSION_AFFINITY_COMMIT_TIMEOUT_KEY+" : "+valueAsLong);	        							        							
	        						} else {
	        							logger.info("Found but Ignoring ["+name+"] = ["+valueAsInt+"]");
	        						}        						
	        					} else {
	        						logger.info("Ignoring NameValuePair: "+nameValuePair+" Value must be > 0 Found: "+valueAsInt);
	        					}
        					}
        				}        				
        			}
        		}        		
        	}
    	}
    	
    	// the provider's single-message ack mode is read by reflection so the provider jars stay optional
    	if (this.useActiveMQFlag) {
    		// Runs on every call, whatever the property string holds. The static field is read
    		// with getInt(null), and any failure, such as a missing class or field, becomes a
    		// NamingException that stops verification.
    		try {
    			Class activeMQClass = Class.forName("org.apache.activemq.ActiveMQSession");
    			jmsProviderSpecific_SingleAckMode = activeMQClass.getDeclaredField("INDIVIDUAL_ACKNOWLEDGE").getInt(null);
    		} catch (Exception e) {
    			throw new NamingException("Could not load ActiveMQSession class.  Verify that ActiveMQ jars are in the classpath. "+e.toString());
    		}
    	} else {
    		// Taken whenever the flag is false, which includes the case where no transport is set.
    		try {
    			Class tibjmsClass = Class.forName("com.tibco.tibjms.Tibjms");
    			jmsProviderSpecific_SingleAckMode = tibjmsClass.getDeclaredField("EXPLICIT_CLIENT_ACKNOWLEDGE").getInt(null);
    		} catch (Exception e) {
    			throw new NamingException("Could not load Tibjms class.  Verify that Tibco jars are in the classpath. "+e.toString());
    		}
    	}
	}	
    
    public int getMetricsIntevalInSeconds() {
		return metricsIntevalInSeconds;
	}

    public Long getFxClientMaxSendsPerSecond() {
    	return  this.maxSendTPS;
    }
    
    public Long getFxClientJMLDHitMemoryMS() {
    	return this.jmldHitMemoryMS;
    }
    
    public long getSessionAffinityCommitTimeout() {
    	return this.sessionAffinityCommitTimeout;
    }
        
	/**
	 * Overrides any value parsed from an Interval pair; no range check is made.
	 */
	public void setMetricsIntevalInSeconds(int metricsIntevalInSeconds) {
		this.metricsIntevalInSeconds = metricsIntevalInSeconds;
	}

	/**
	 * @return the enableConnectionAndSessionPooling
	 */
	public boolean getEnableConnectionAndSessionPoolingFlag() {
		return enableConnectionAndSessionPoolingFlag;
	}

	/**
	 * @param enableConnectionAndSessionPooling the enableConnectionAndSessionPooling to set
	 */
	public void setEnableConnectionAndSessionPoolingFlag(
			boolean enableConnectionAndSessionPooling) {
		this.enableConnectionAndSessionPoolingFlag = enableConnectionAndSessionPooling;
	}  
	
	/**
	 * 
	 * Returns true if user has specified 
	 * ActiveMQ transport.  Set by
	 * verifyAndSetAttributeValues().
	 * 
	 * @return true for the ActiveMQ transport
	 */
	public boolean getUseActiveMQFlag() {		
		return this.useActiveMQFlag;
	}    
	
    public String getFxJMSClientDeliveryMode() {
        return get(fxJMSClientDeliveryMode);
    }

    public void setFxJMSClientDeliveryMode(String val) {
        attributes.put(fxJMSClientDeliveryMode, val);
    }    
   
    /**
     * Returns the cached field, so verifyAndSetAttributeValues treats a null result as a missing
     * priority and stores the default.
     */
    public Integer getFxJMSClientPriority() {

        if (this.cachedFxJMSDeliveryMode == null) {
        	cachedFxJMSClientPriority = getInteger(fxJMSClientPriority );
        }
        
        return cachedFxJMSClientPriority;
            	
    }

    public void setFxJMSClientPriority(int val) {
        attributes.put(fxJMSClientPriority, val + "");
    }	

	/**
	 * @return the delivery mode as an int
	 */
	public int getFxJMSClientDeliveryModeAsInt() {
		return this.fxJMSClientDeliveryModeAsInt;
	} 
	
	/**
	 * @param fxJMSClientDeliveryModeAsInt the fxJMSClientDeliveryModeAsInt to set
	 */
	public void setFxJMSClientDeliveryModeAsInt(int fxJMSClientDeliveryModeAsInt) {
		this.fxJMSClientDeliveryModeAsInt = fxJMSClientDeliveryModeAsInt;
	}
	
	/**
	 * @return the ack mode as an int
	 */
	public int getFxJMSClientAckModeAsInt() {
		return this.fxJMSClientAckModeAsInt;
	}

	/**
	 * @param fxJMSClientAckModeAsInt the fxJMSClientAckModeAsInt to set
	 */
	public void setFxJMSClientAckModeAsInt(int fxJMSClientAckModeAsInt) {
		this.fxJMSClientAckModeAsInt = fxJMSClientAckModeAsInt;
	}

	/**
	 * @return the fxClientUID attribute
	 */
	@Override
	public String getID() {
		// Reads the fxClientUID attribute, not fxJMSClientID; that name has no constant in this
		// class.
		return get("fxClientUID");
	}

	/**
	 * @return the providerURL
	 */
	public String getProviderURL() {
		return providerURL;
	}

	/**
	 * @param providerURL the providerURL to set
	 */
	public void setProviderURL(String providerURL) {
		this.providerURL = providerURL;
	}

	/**
	 * @return the tibcoVersion
	 */
	public String getTibcoVersion() {
		return tibcoVersion;
	}

	/**
	 * @param tibcoVersion the tibcoVersion to set
	 */
	public void setTibcoVersion(String tibcoVersion) {
		this.tibcoVersion = tibcoVersion;
	}

	/**
	 * @return the lDAPDataFromLocalCacheFlag
	 */
	public boolean getLDAPDataFromLocalCacheFlag() {
		return LDAPDataFromLocalCacheFlag;
	}

	/**
	 * @param ldapDataFromLocalCacheFlag the lDAPDataFromLocalCacheFlag to set
	 */
	public void setLDAPDataFromLocalCacheFlag(boolean ldapDataFromLocalCacheFlag) {
		this.LDAPDataFromLocalCacheFlag = ldapDataFromLocalCacheFlag;
	}

	public boolean getFxJMSClientSyncSend() {
		return this.enableSyncSendFlag;
	}	
	
	/**
	 * @return the setPropertiesOnSendFlag
	 */
	public boolean getSetPropertiesOnSendFlag() {
		return setPropertiesOnSendFlag;
	}

	/**
	 * @return the jmsProviderSpecific_SingleAckMode
	 */
	public int getJmsProviderSpecific_SingleAckMode() {
		// Holds the reflected provider constant only after parseNameValuePairs has run; before
		// that it has the initial field value.
		return jmsProviderSpecific_SingleAckMode;
	}	

	/**
	 * 
	 * Copies a text or bytes message into a new message created by the given session.
	 * 
	 * @param inBoundMessage
	 *            message to convert
	 * @param sendingToActiveMQ
	 *            not used
	 * @param session
	 *            session that creates the new message
	 * @return the new message
	 * @throws JMSException
	 */
	public static Message convertVendorMessage(Message inBoundMessage, boolean sendingToActiveMQ, Session session)
			throws JMSException {
		
	    // Only TextMessage and BytesMessage are supported. The copy is created by the given
	    // session, so it belongs to that session's provider, and every property is then copied
	    // across.
	    if (inBoundMessage instanceof TextMessage) {

	    	TextMessage textMessage = session.createTextMessage(((TextMessage) inBoundMessage).getText());
	    	TransferProperties(inBoundMessage, textMessage);
			return textMessage;
			
	    } else if (inBoundMessage instanceof BytesMessage) {

	    	BytesMessage bytesMessage = session.createBytesMessage();
			// The whole body is read into one array sized from getBodyLength; readBytes advances
			// the inbound message's read position.
			long bodyLength = ((BytesMessage) inBoundMessage).getBodyLength();
			byte[] holdBytes = new byte[(int) bodyLength];
			((BytesMessage) inBoundMessage).readBytes(holdBytes);
			bytesMessage.writeBytes(holdBytes);
	    	TransferProperties(inBoundMessage, bytesMessage);
			
			return bytesMessage;
			
		} else {
			throw new JMSException("While attempting to convert Tibco or ActiveMQ message to ActiveMQ or Tibco message, " + 
					"encountered an unsupported message type(" + inBoundMessage.getClass().getName() + ").  Must be TextMessage or BytesMessage");
		}

	}

	/**
	 * 
	 * Copies all properties of message onto newMessage.
	 * 
	 * @param message
	 * @param newMessage
	 * @throws JMSException
	 */
	public static void TransferProperties(Message message, Message newMessage) throws JMSException {
		// Each name from getPropertyNames is looked up with getObjectProperty and written again
		// using the value's runtime class, so the copy keeps the original type.
		Enumeration propertiesEnum = message.getPropertyNames();
		while (propertiesEnum.hasMoreElements()) {
			String name = (String) propertiesEnum.nextElement();
			
			Object object = message.getObjectProperty(name);
			// Object is one of { Boolean, Byte, Short, Integer, Long, Float,
			// Double or String }
			Class theClass = object.getClass();
			setMessageProperty(newMessage, name, object, theClass);
		}
	}
	
	/**
	 * Chooses the wrapper type by class name and rebuilds the value from its string form; for
	 * example, an Integer 42 becomes "42" and then new Integer(42). A type outside the seven
	 * listed wrappers is stored as its toString text.
	 */
	public static void setMessageProperty(Message createMessage, String propertyName, Object value, Class valueType) throws JMSException {
		// Object is one of { Boolean, Byte, Short, Integer, Long, Float, Double
		// or String }
		if (valueType.getName().equals("java.lang.Boolean")) {
			createMessage.setObjectProperty(propertyName, new Boolean(Boolean.parseBoolean(value.toString())));
		} else if (valueType.getName().equals("java.lang.Byte")) {
			createMessage.setObjectProperty(propertyName, new Byte(Byte.parseByte(value.toString())));
		} else if (valueType.getName().equals("java.lang.Short")) {
			createMessage.setObjectProperty(propertyName, new Short(Short.parseShort(value.toString())));
		} else if (valueType.getName().equals("java.lang.Integer")) {
			createMessage.setObjectProperty(propertyName, new Integer(Integer.parseInt(value.toString())));
		} else if (valueType.getName().equals("java.lang.Long")) {
			createMessage.setObjectProperty(propertyName, new Long(Long.parseLong(value.toString())));
		} else if (valueType.getName().equals("java.lang.Float")) {
			createMessage.setObjectProperty(propertyName, new Float(Float.parseFloat(value.toString())));
		} else if (valueType.getName().equals("java.lang.Double")) {
			createMessage.setObjectProperty(propertyName, new Double(Double.parseDouble(value.toString())));
		} else {
			createMessage.setObjectProperty(propertyName, value.toString());
		}
	}

}
