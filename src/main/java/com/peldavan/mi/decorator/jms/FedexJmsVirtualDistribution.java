/*
 * Holds the settings of a virtual JMS client that spreads work over several server/destination
 * entries. Each setting is read by name through the inherited get(), checked for format and range,
 * and replaced by a default constant with a logged message when it is missing or rejected.
 * verifyAndSetAttributeValues runs the parent's checks, then every loader, then walks the shared
 * JMSServAndDestCollection; the correlation flag must be loaded before that walk because the walk
 * reads it. That collection is the lock for every access to it here, and the validate*Correlation
 * methods use it to accept only destination names found in some entry while correlation is
 * enforced.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Iterator;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attributes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds distribution settings and destination-name checks on top of the parent client; all
 * per-setting state lives in plain fields that the load methods fill from the attribute map.
 */
public class FedexJmsVirtualDistribution extends fxJMSClient {
	
	public static Logger logger = LogManager.getLogger(FedexJmsVirtualDistribution.class);
    
	/**
	 * Attribute names passed to get() by the load methods below; each setting has a matching
	 * DEFAULT_ constant used when its entry is empty or fails validation.
	 */
	public static final String allowDistributedTopicSubscribersLLS = "fxJMSClientAllowDistributedTopicSubscribers";
	public static final String attemptReconnectIntervalLLS = "fxJMSClientAttemptReconnectInterval";
	public static final String clientDestinationTypeLLS = "fxJMSClientDestinationType";
	public static final String clientDistributeToTopicAllOrSingle = "fxJMSClientDistributeToTopicAllOrSingle";
	public static final String enforceJMSServerToDestinationCorrelationLLS = "fxJMSClientEnforceJMSServerToDestinationCorrelation";
	public static final String hideFailedConnectionsThresholdLLS = "fxJMSClientHideFailedConnectionsThreshold";
	public static final String loadDistributionMethodLLS = "fxJMSClientLoadDistributionMethod";
	public static final String refreshFromLDAPIntervalLLS = "fxJMSClientRefreshFromLDAPInterval";
	public static final String clientServerDestRefLLS = "fxJMSClientServerDestRef";
	public static final String starvedConsumerForageTimeoutLLS = "fxJMSClientStarvedConsumerForageTimeout";
	public static final String clientServerDestUIDLLS = "fxJMSClientServerDestUID";
	
	public static final String clientServerURLLLS = "fxJMSClientServerURL";
	public static final String clientDestinationNameLLS = "fxClientDestinationName";
	
	/**
	 * Defaults in milliseconds where numeric: 300000 is 5 minutes, 60000 is 1 minute, 5000 is 5
	 * seconds; the 0.3 threshold is logged as a percentage after multiplying by 100.
	 */
	public static final int DEFAULT_REFRESH_FROM_LDAP_INTERVAL = 300000;
	public static final int DEFAULT_ATTEMPT_RECONNECT_INTERVAL = 60000;
	public static final float DEFAULT_HIDE_FAILED_CONNECTION_THRESHOLD = (float).3;
	public static final long DEFAULT_STARVED_CONSUMER_FORAGE_TIMEOUT = 5000;
	public static final String ROUND_ROBIN_DISTRIBUTION_METHOD = "RoundRobin";
    public static final String ROUND_ROBIN_W_RANDOM_START_LOAD_DISTRIBUTION_METHOD = "RoundRobinWithRandomStart";
    public static final String ROUND_ROBIN_THRU_RANDOMIZED_ORDER_LOAD_DISTRIBUTION_METHOD = "RoundRobinThruRandomOrder";
	/**
	 * The default distribution method is RoundRobinWithRandomStart, which is what
	 * loadLoadDistributionMethodLDAPValue stores when its entry is missing or unrecognised.
	 */
	public static final String DEFAULT_LOAD_DISTRIBUTION_METHOD = ROUND_ROBIN_W_RANDOM_START_LOAD_DISTRIBUTION_METHOD;
	public static final String DEFAULT_FX_CLIENT_DESTINATION_TYPE = "Queue";
	public static final String DEFAULT_DISTRIBUTE_TO_TOPIC_ALL_OR_SINGLE = "SingleViaRoundRobin";
	public static final boolean DEFAULT_ENFORCE_JMS_SERVER_TO_DESTINATION_CORRELATION = true;
	public static final boolean DEFAULT_ALLOW_DISTRIBUTED_TOPIC_SUBSCRIBERS = false;
	
	
	//****************************************************************************//

	// the attribute that holds the virtual client's UID: its fxClientUID
	String virtualClientUID = fxClientUID;
	/**
	 * These fields hold their initial values only until the matching load method runs from
	 * verifyAndSetAttributeValues; each loader overwrites its field on every path.
	 */
	int refreshFromLDAPInterval = DEFAULT_REFRESH_FROM_LDAP_INTERVAL;
	int attemptReconnectInterval = DEFAULT_ATTEMPT_RECONNECT_INTERVAL;
	float hideFailedConnectionsThreshold = DEFAULT_HIDE_FAILED_CONNECTION_THRESHOLD;
	/**
	 * Starts as RoundRobin, but the loader replaces it with RoundRobinWithRandomStart whenever the
	 * attribute is absent or not one of the three accepted names.
	 */
	String loadDistributionMethod = ROUND_ROBIN_DISTRIBUTION_METHOD;
	String fxClientDestinationType = DEFAULT_FX_CLIENT_DESTINATION_TYPE;
	String fxJMSClientDistributeToTopicAllOrSingle = DEFAULT_DISTRIBUTE_TO_TOPIC_ALL_OR_SINGLE;
	/**
	 * Kept as a Boolean; callers such as the validate methods rely on auto-unboxing when testing
	 * it in an if.
	 */
	Boolean enforceServerToDestCorrelationFlag = new Boolean(DEFAULT_ENFORCE_JMS_SERVER_TO_DESTINATION_CORRELATION);
	/**
	 * Shared list of server URL / destination name entries; every method here synchronizes on this
	 * very object before reading or changing it, so it must be non-null before any of them runs.
	 */
	private JMSServAndDestCollection jmsServAndDestCollection;
	long starvedConsumerForageTimeout = DEFAULT_STARVED_CONSUMER_FORAGE_TIMEOUT;
	Boolean allowDistributedTopicSubscribersFlag = new Boolean(DEFAULT_ALLOW_DISTRIBUTED_TOPIC_SUBSCRIBERS);
	
	/**
	 * Stores the given collection reference as is; the parent constructor receives the attribute
	 * sets and the cache flag.
	 */
	public FedexJmsVirtualDistribution(Attributes attributes,
			Attributes metricsServerInfoAttributes,
            Attributes metricsDestinationAttributes,
            JMSServAndDestCollection serverDestCollection,
            boolean fromCacheFlag) throws NamingException {
		
		super(attributes, metricsServerInfoAttributes, metricsDestinationAttributes, fromCacheFlag);

		jmsServAndDestCollection = serverDestCollection;
		
	}

	/**
	 * Throws an exception if the factory type is not ConnectionFactory,
	 * QueueConnectionFactory or TopicConnectionFactory.
	 *
	 * @param value
	 */
	@Override
	public void setFxJMSClientFactoryType(String value) {
		
		// The check returns the exception instead of throwing it, so nothing is written to the
		// attributes unless the value passes.
		IllegalArgumentException exception = verifyFactoryType(value);
		if (exception!=null)
			throw exception;
		
		// Only one of the three accepted factory type names can reach this put.
		attributes.put("fxJMSClientFactoryType",value);
	}

	/**
	 * Returns null when the value is acceptable, otherwise an IllegalArgumentException describing
	 * the found value.
	 */
	private IllegalArgumentException verifyFactoryType(String value) {
		
		// An empty value is swapped for a pair of quote characters so the message shows something
		// visible after "Found:"; it still fails the check below.
		if(value.length() == 0)
			value = "\"\"";
		
		// Matching is exact and case-sensitive, so "queueconnectionfactory" is rejected.
		if (!(value.equals("ConnectionFactory") ||
				value.equals("QueueConnectionFactory") ||
				value.equals("TopicConnectionFactory")))
			return new IllegalArgumentException("The LDAP attribute: " +
					"fxJMSClientFactoryType" + " must be set to "+
					"ConnectionFactory, "+
					"QueueConnectionFactory, or "+
					"TopicConnectionFactory.  " +
					"Found: "+value+
					" Please contact EIT and report this message.");
		return null;
	}

	/**
	 * Validates the parent attributes first, then loads and logs each virtual-client setting, then
	 * checks every server/destination entry.
	 */
	@Override
	public void verifyAndSetAttributeValues() throws NamingException {
		
		// The parent's checks run first so a failure there stops processing before any virtual
		// settings are loaded.
		super.verifyAndSetAttributeValues();
		
		// Load attribute values specific to Virtual Clients
        
		loadRefreshFromLDAPIntervalLDAPValue();
        logger.info("Using REFRESH FROM LDAP INTERVAL  : "+getRefreshFromLDAPInterval()+" milli seconds.");  
		
        // Each loader is followed by a log line showing the value it settled on, which is either
        // the parsed value or its default.
        loadAttemptReconnectIntervalLDAPValue();
        logger.info("Using ATTEMPT RECONNECT INTERVAL  : "+getAttemptReconnectInterval()+" milli seconds.");
        
        loadHideFailedConnectionsThresholdLDAPValue();
        logger.info("Using HIDE FAILED CONNECTION THRESHOLD  : "+getHideFailedConnectionsThreshold()*100+"%.");  
        
		loadLoadDistributionMethodLDAPValue();
        logger.info("Using LOAD DISTRIBUTION METHOD  : "+getLoadDistributionMethod());  
        
        loadFxJMSClientDistributeToTopicAllOrSingle();
        logger.info("Using FX CLIENT DISTRIBUTE TO TOPIC ALL OR SINGLE  : "+getFxJMSClientDistributeToTopicAllOrSingle());  
        
        loadStarvedConsumerForageTimeoutLDAPValue();
        logger.info("Using STARVED CONSUMER FORAGE TIMEOUT: "+getStarvedConsumerForageTimeout());
        
        // Loaded before the entry walk below, which decides from this flag whether blank
        // destination names are an error.
        loadEnforceJMSServerToDestinationCorrelationLDAPValue();
        logger.info("Using ENFORCE JMS SERVER TO DESTINATION CORRELATION FLAG: "+getEnforceJMSServerToDestinationCorrelation());
        
        loadAllowDistributedTopicSubscribersLDAPValue();
        logger.info("Using ALLOW DISTRIBUTED TOPIC SUBSCRIBERS FLAG: "+getAllowDistributedTopicSubscribers());
        
        loadFxClientDestinationTypeLDAPValue();
        logger.info("Using CLIENT DESTINATION TYPE: "+getFxClientDestinationType());
        

		
		// Validate every server/destination entry of the distribution.
		
		synchronized (jmsServAndDestCollection) {
			
			// The iterator is used while the lock on the collection is held, so a concurrent
			// setJmsServAndDestCollection cannot clear it mid-walk.
			Iterator iter = jmsServAndDestCollection.getIterator();
			
			// A distribution with zero entries is rejected outright; PartialResultException is a
			// NamingException, matching this method's throws clause.
			if (!iter.hasNext()) {
				throw new PartialResultException("Fedex JMS Virtual Destination has no ServerDestRef entries!");
			}
			
			while (iter.hasNext()) {
				
				// Entries are stored untyped in the collection and cast to its nested ServAndDest
				// type.
				JMSServAndDestCollection.ServAndDest serverAndDest = (JMSServAndDestCollection.ServAndDest)iter.next();
				
				// When correlation is enforced, each entry must name a destination;
				// otherwise we throw an exception.
				
				if (getEnforceJMSServerToDestinationCorrelation())
					if (serverAndDest.fxClientDestinationName == null || 
							serverAndDest.fxClientDestinationName.trim().length() == 0)
						throw new PartialResultException("Fedex JMS Virtual Destination fxClientDestinationName is blank and EnforceJMSServerToDestinationCorrelation is true!");

				// Reached for each entry that passed; with correlation off, entries with null or
				// blank destination names are logged and accepted.
				logger.info("Validated VIRTUAL ENDPOINT with URL = " + serverAndDest.fxJMSClientServerURL + " and Dest = " + serverAndDest.fxClientDestinationName);
			
			}
					
		}
	}

	/**
	 * @return Returns the virtual client UID.
	 */
	public String getFxVirtualClientUID() {
		// Looks up the attribute whose name is held in virtualClientUID, which was copied from the
		// inherited fxClientUID when this object was built.
		return get(virtualClientUID);
	}
	/**
	 * @param value The virtual client UID to set.
	 */
	public void setFxVirtualClientUID(String value) {
		// Writes under the same attribute name that getFxVirtualClientUID reads.
		attributes.put(virtualClientUID, value);
	}

	/**
	 * Accepts 0 or 30000 to 3600000 ms; anything else, unparsable text, or an empty entry leaves
	 * the interval at the 300000 default.
	 */
	public void loadRefreshFromLDAPIntervalLDAPValue() {

	      // If LDAP value is zero, then no need to use default
	      //
	      int retVal ;
	      String sRetVal = get(refreshFromLDAPIntervalLLS);
	      String errorMsg = "";
	      if(sRetVal.length() != 0) {
	          try {
	              // Integer.parseInt rejects decimals and spaces, so "300000.0" or " 60000" go to
	              // the NumberFormatException branch.
	              retVal = (Integer.parseInt(sRetVal));
	              // Zero is let through as a special value; for example 10000 is non-zero and
	              // below 30000, so it is replaced by 300000 with a warning.
	              if((retVal != 0)  && ((retVal < 30000)||(retVal > 3600000))) {
	                  errorMsg = "LDAP entry for refreshFromLDAPInterval("+sRetVal+ 
	                  "):  out of valid range (0 or 30 sec. - 1 hour)."+
	                  "Using default of "+DEFAULT_REFRESH_FROM_LDAP_INTERVAL +" milliseconds.";
	                  logger.warn(errorMsg);
	                  setRefreshFromLDAPInterval(DEFAULT_REFRESH_FROM_LDAP_INTERVAL);
	              } else {
	                  refreshFromLDAPInterval = retVal;
	              }
	          }   catch ( NumberFormatException nfe) {
	              errorMsg = "Problem parsing LDAP entry for refreshFromLDAPInterval("+ sRetVal+"): "+nfe +
	              " Using default of "+DEFAULT_REFRESH_FROM_LDAP_INTERVAL +" milliseconds."; 
	              logger.warn(errorMsg);
	              setRefreshFromLDAPInterval(DEFAULT_REFRESH_FROM_LDAP_INTERVAL);
	          }
	      } else {
	          // An empty entry is treated as absent and logged at info level, not as a warning.
	          logger.info( "Value not found for LDAP entry " +
	          refreshFromLDAPIntervalLLS +
	          ". Using default of " +
	          DEFAULT_REFRESH_FROM_LDAP_INTERVAL+
	          " milliseconds.");
	          setRefreshFromLDAPInterval(DEFAULT_REFRESH_FROM_LDAP_INTERVAL);
	      }
	}

	public int getRefreshFromLDAPInterval() {
		return refreshFromLDAPInterval;
	}

	public void setRefreshFromLDAPInterval(int i) {
		refreshFromLDAPInterval = i;
	}
	
	/**
	 * Same pattern as the refresh interval with a 10-minute ceiling: 0 or 30000 to 600000 ms is
	 * kept, everything else becomes 60000.
	 */
	public void loadAttemptReconnectIntervalLDAPValue() {

	      // If LDAP value is zero, then no need to use default
	      //
	      int retVal;
	      String sRetVal = get(attemptReconnectIntervalLLS);
	      String errorMsg = "";
	      if(sRetVal.length() != 0) {
	          try {
	              retVal = (Integer.parseInt(sRetVal));
	              // For example 700000 is above 600000 and is replaced by 60000; 0 is kept as
	              // entered.
	              if((retVal != 0) && ((retVal < 30000)||(retVal > 600000))) {
	                  errorMsg = "LDAP entry for attemptReconnectInterval("+sRetVal + 
	                  ") not in valid range (0 or 30 sec - 10 min)."+
	                  " Using default of "+DEFAULT_ATTEMPT_RECONNECT_INTERVAL +
	                  " milliseconds.";
	                  logger.warn(errorMsg);
	                  setAttemptReconnectInterval(DEFAULT_ATTEMPT_RECONNECT_INTERVAL);
	              } else {
	                  attemptReconnectInterval = retVal;
	              }
	          }   catch ( NumberFormatException nfe) {
	              errorMsg = "Problem parsing LDAP entry for attemptReconnectInterval("+ sRetVal+"): "+nfe +
	              ". Using default of "+DEFAULT_ATTEMPT_RECONNECT_INTERVAL +" milliseconds."; 
	              logger.warn (errorMsg);
	              setAttemptReconnectInterval(DEFAULT_ATTEMPT_RECONNECT_INTERVAL);
	          }
	      } else {
	          logger.info("Value not found for LDAP entry for "+ 
			attemptReconnectIntervalLLS +
			". Using default of "+
			DEFAULT_ATTEMPT_RECONNECT_INTERVAL +
			" milliseconds.");
	          setAttemptReconnectInterval(DEFAULT_ATTEMPT_RECONNECT_INTERVAL);
	      }
	}

	public int getAttemptReconnectInterval() {
		return attemptReconnectInterval;
	}

	public void setAttemptReconnectInterval(int i) {
		attemptReconnectInterval = i;
	}

	/**
	 * Accepts a fraction from 0.0 to 0.90 inclusive; there is no special zero case because 0.0 is
	 * already in range.
	 */
	public void loadHideFailedConnectionsThresholdLDAPValue() {

	      float retVal;
	      String sRetVal = get(hideFailedConnectionsThresholdLLS);
	      String errorMsg = "";
	      if(sRetVal.length() != 0) {
	          try {
	              retVal = Float.parseFloat(sRetVal);
	              // Written as a negated range test so a parsed "NaN", which fails both
	              // comparisons, is also rejected and replaced by 0.3; for example 0.95 becomes
	              // 0.3.
	              if(!((retVal >= 0.0F) && (retVal <= 0.90))) {
	                  errorMsg = "LDAP entry for loadHideFailedConnectionsThresholdLDAPValue("+ sRetVal 
					+ ") not in valid range (0.0 - 0.9)."+
					" Using default of "+DEFAULT_HIDE_FAILED_CONNECTION_THRESHOLD +".";
	                  logger.warn (errorMsg);
	                  setHideFailedConnectionsThreshold(DEFAULT_HIDE_FAILED_CONNECTION_THRESHOLD);
	              } else {
	                  hideFailedConnectionsThreshold = retVal;
	              }
	          }   catch ( NumberFormatException nfe) {
	              errorMsg = "Problem parsing LDAP entry for hideFailedConnectionsThreshold("+ sRetVal+"): "+nfe +
	              " Using default of "+DEFAULT_HIDE_FAILED_CONNECTION_THRESHOLD +"."; 
	              logger.warn (errorMsg);
	              setHideFailedConnectionsThreshold(DEFAULT_HIDE_FAILED_CONNECTION_THRESHOLD);
	          }
	      } else {
	          logger.info("LDAP entry for "+ 
			hideFailedConnectionsThresholdLLS +
			" not found."+
			" Using default of "+
			DEFAULT_HIDE_FAILED_CONNECTION_THRESHOLD +
			".");
	          setHideFailedConnectionsThreshold(DEFAULT_HIDE_FAILED_CONNECTION_THRESHOLD);
	      }
	  }
    
 public float getHideFailedConnectionsThreshold() {
		return hideFailedConnectionsThreshold;
	}

 public void setHideFailedConnectionsThreshold(float threshold) {
		hideFailedConnectionsThreshold = threshold;
	}

 /**
  * Accepts one of the three distribution method names; anything else is replaced by the
  * RoundRobinWithRandomStart default.
  */
 public void loadLoadDistributionMethodLDAPValue() {

      String sRetVal = get(loadDistributionMethodLLS);
      String errorMsg = "";
      if(sRetVal.length() != 0) {
       // Uses equals, so the names are case-sensitive here, unlike the destination type and topic
       // settings which ignore case.
       if(!(sRetVal.equals(ROUND_ROBIN_DISTRIBUTION_METHOD)||sRetVal.equals(ROUND_ROBIN_THRU_RANDOMIZED_ORDER_LOAD_DISTRIBUTION_METHOD)||
       	sRetVal.equals(ROUND_ROBIN_W_RANDOM_START_LOAD_DISTRIBUTION_METHOD))){

			  errorMsg = "Problem parsing LDAP entry for loadDistributionMethod("+sRetVal+").";
			  errorMsg += "Should be one of: "+ROUND_ROBIN_DISTRIBUTION_METHOD+
			  " or "+ROUND_ROBIN_THRU_RANDOMIZED_ORDER_LOAD_DISTRIBUTION_METHOD + " or " + 
			  ROUND_ROBIN_W_RANDOM_START_LOAD_DISTRIBUTION_METHOD;
			  errorMsg += " Using default of "+DEFAULT_LOAD_DISTRIBUTION_METHOD+"."; 
			  logger.warn (errorMsg);
			  setLoadDistributionMethod(DEFAULT_LOAD_DISTRIBUTION_METHOD);
          } else {
              loadDistributionMethod = sRetVal;
          }
      } else {
          logger.info("LDAP entry for " + 
			loadDistributionMethodLLS +
			" not found."+
			" Using default of "+
			DEFAULT_LOAD_DISTRIBUTION_METHOD +
			".");
          setLoadDistributionMethod(DEFAULT_LOAD_DISTRIBUTION_METHOD);
      }
  }
    
 public String getLoadDistributionMethod() {
		return loadDistributionMethod;
	}

 public void setLoadDistributionMethod(String method) {
		loadDistributionMethod = method;
	}

 /**
  * Accepts Queue, Topic or Destination in any letter case; other values and empty entries become
  * Queue.
  */
 public void loadFxClientDestinationTypeLDAPValue() {

     String sRetVal = get(clientDestinationTypeLLS);
     String errorMsg = "";
     if(sRetVal.length() != 0) {
         if (!(sRetVal.equalsIgnoreCase("Queue") || sRetVal.equalsIgnoreCase("Topic") 
         	|| sRetVal.equalsIgnoreCase("Destination"))){
             
                 errorMsg = "Problem parsing LDAP entry for "+ clientDestinationTypeLLS+"("+
                 sRetVal+").";
                 errorMsg += " Using default of "+DEFAULT_FX_CLIENT_DESTINATION_TYPE+"."; 
                 logger.warn (errorMsg);
                 setFxClientDestinationType(DEFAULT_FX_CLIENT_DESTINATION_TYPE);
             } else {
                 // The value is stored exactly as written, so "topic" stays lowercase; readers of
                 // getFxClientDestinationType must compare without case.
                 fxClientDestinationType = sRetVal;
             }
     } else {
         logger.info("LDAP entry for "+ 
         		clientDestinationTypeLLS +
		" not found."+
		" Using default of "+
		DEFAULT_FX_CLIENT_DESTINATION_TYPE +
		".");
         setFxClientDestinationType(DEFAULT_FX_CLIENT_DESTINATION_TYPE);
     }
 }
   
 public String getFxClientDestinationType() {
	return fxClientDestinationType;
	}
 
 /**
  * Normalises the topic distribution setting to one of two stored spellings, AllInDistro or
  * SingleViaRoundRobin.
  */
 public void loadFxJMSClientDistributeToTopicAllOrSingle() {
	 
	 String sRetVal = get(clientDistributeToTopicAllOrSingle);
	 String errorMsg = "";
	 if (sRetVal.length() != 0) {
		 // Both the short and long forms are accepted in any case; for example "all" is stored as
		 // "AllInDistro".
		 if (sRetVal.equalsIgnoreCase("All") 
			 || sRetVal.equalsIgnoreCase("AllInDistro")) {
			 fxJMSClientDistributeToTopicAllOrSingle = "AllInDistro";
		 } else if (sRetVal.equalsIgnoreCase("Single") 
				 || sRetVal.equalsIgnoreCase("SingleViaRoundRobin")) {
			 // DEFAULT_DISTRIBUTE_TO_TOPIC_ALL_OR_SINGLE == "SingleViaRoundRobin"
			 fxJMSClientDistributeToTopicAllOrSingle = DEFAULT_DISTRIBUTE_TO_TOPIC_ALL_OR_SINGLE;
		 } else {
			 // Any other text falls back to SingleViaRoundRobin, the same as a missing entry but
			 // logged as a warning.
			 errorMsg = "Problem parsing LDAP entry for fxJMSClientDistributeToTopicAllOrSingle("+sRetVal+").";
			 errorMsg += " Using default of "+DEFAULT_DISTRIBUTE_TO_TOPIC_ALL_OR_SINGLE+"."; 
			 logger.warn (errorMsg);
			 fxJMSClientDistributeToTopicAllOrSingle = DEFAULT_DISTRIBUTE_TO_TOPIC_ALL_OR_SINGLE;
		 }
	 } else {
		 logger.info("LDAP entry for "+clientDistributeToTopicAllOrSingle+" not found."+
		 		 " Using default of "+DEFAULT_DISTRIBUTE_TO_TOPIC_ALL_OR_SINGLE + ".");
		 fxJMSClientDistributeToTopicAllOrSingle = DEFAULT_DISTRIBUTE_TO_TOPIC_ALL_OR_SINGLE;
	 }
 }
 
 public String getFxJMSClientDistributeToTopicAllOrSingle(){
	 return fxJMSClientDistributeToTopicAllOrSingle;
 }
 
 public void setFxClientDestinationType(String type) {
	 fxClientDestinationType = type;
 }
 
// ******************************************************************************
 
	public void loadStarvedConsumerForageTimeoutLDAPValue() {

	      long retVal ;
	      String sRetVal = get(starvedConsumerForageTimeoutLLS);
	      String errorMsg = "";
	      if(sRetVal.length() != 0) {
	          try {
	              // Parsed as a long, so values beyond int range still parse and then fail the
	              // range check.
	              retVal = (Long.parseLong(sRetVal));
	              // For example 100 is below 250 and is replaced by 5000; 250 and 300000
	              // themselves are kept.
	              if((retVal < 250)||(retVal > 300000)) {
	                  errorMsg = "LDAP entry for starvedConsumerForageTimeout("+sRetVal+ 
	                  ") not in valid range (.25 sec - 5 min)"+
	                  " Using default of "+DEFAULT_STARVED_CONSUMER_FORAGE_TIMEOUT +
	                  " millisecons.";
	                  logger.warn(errorMsg);
	                  setStarvedConsumerForageTimeout(DEFAULT_STARVED_CONSUMER_FORAGE_TIMEOUT);
	              } else {
	            	  starvedConsumerForageTimeout = retVal;
	              }
	          }   catch ( NumberFormatException nfe) {
	              errorMsg = "Problem parsing LDAP entry for starvedConsumerForageTimeout("+ sRetVal+"): "+nfe +
	              " Using default of "+DEFAULT_STARVED_CONSUMER_FORAGE_TIMEOUT +".";
	              logger.warn(errorMsg);
	              setStarvedConsumerForageTimeout(DEFAULT_STARVED_CONSUMER_FORAGE_TIMEOUT);
	          }
	      } else {
	          logger.info("LDAP entry for "+ starvedConsumerForageTimeoutLLS +
			" not found. Using default of "+ DEFAULT_STARVED_CONSUMER_FORAGE_TIMEOUT +".");
	          setStarvedConsumerForageTimeout(DEFAULT_STARVED_CONSUMER_FORAGE_TIMEOUT);
	      }
	}

	public long getStarvedConsumerForageTimeout() {
		return starvedConsumerForageTimeout;
	}

	public void setStarvedConsumerForageTimeout(long value) {
		starvedConsumerForageTimeout = value;
	}

	
	
// ***************************************************************************

	public void loadAllowDistributedTopicSubscribersLDAPValue() {

      // Only "true" or "false" in any case are accepted; other text or an empty entry leaves the
      // flag false.
      String sRetVal = get(allowDistributedTopicSubscribersLLS);
      String errorMsg = "";
      if(sRetVal.length() != 0) {
          if (!(sRetVal.equalsIgnoreCase("True") || sRetVal.equalsIgnoreCase("False"))){           
              errorMsg = "Problem parsing LDAP entry for fxJMSClientenforceServerToDestCorrelationFlag("+sRetVal+").";
              errorMsg += " Using default of "+DEFAULT_ALLOW_DISTRIBUTED_TOPIC_SUBSCRIBERS +"."; 
              logger.warn (errorMsg);
              setAllowDistributedTopicSubscribers(DEFAULT_ALLOW_DISTRIBUTED_TOPIC_SUBSCRIBERS);
          } else {
              // Boolean.valueOf ignores case, so "TRUE" yields true once the check above has
              // passed.
              allowDistributedTopicSubscribersFlag = Boolean.valueOf(sRetVal);
          }
      } else {
          logger.info("LDAP entry for "+ allowDistributedTopicSubscribersLLS +
		" not found. Using default of "+DEFAULT_ALLOW_DISTRIBUTED_TOPIC_SUBSCRIBERS + ".");
          setAllowDistributedTopicSubscribers(DEFAULT_ALLOW_DISTRIBUTED_TOPIC_SUBSCRIBERS);
      }
	}

	public Boolean getAllowDistributedTopicSubscribers() {
		return allowDistributedTopicSubscribersFlag;
	}

	/**
	 * Wraps the primitive so the field's Boolean type is kept for the getter.
	 */
	public void setAllowDistributedTopicSubscribers(boolean flag) {
		allowDistributedTopicSubscribersFlag = new Boolean(flag);		
	}	

	
	// **************************************************************************

	public String  getFxJMSClientServerURL (int i) {
		// Looks up the URL of entry i while holding the collection's lock, so the read cannot
		// interleave with a replacement of the entries.
		String retVal;

		synchronized (jmsServAndDestCollection) {

			retVal = 
				((JMSServAndDestCollection.ServAndDest) jmsServAndDestCollection.get(i)).fxJMSClientServerURL;

		}
		
		return retVal ;
	}

	// ************************************************************************** 
	
	public void loadEnforceJMSServerToDestinationCorrelationLDAPValue() {

      // Only "true" or "false" in any case are accepted; other text or an empty entry leaves
      // correlation enforced.
      String sRetVal = get(enforceJMSServerToDestinationCorrelationLLS);
      String errorMsg = "";
      if(sRetVal.length() != 0) {
          if (!(sRetVal.equalsIgnoreCase("True") || sRetVal.equalsIgnoreCase("False"))){           
              errorMsg = "Problem parsing LDAP entry for fxJMSClientenforceServerToDestCorrelationFlag("+sRetVal+").";
              errorMsg += " Using default of "+DEFAULT_ENFORCE_JMS_SERVER_TO_DESTINATION_CORRELATION +"."; 
              logger.warn (errorMsg);
              setEnforceJMSServerToDestinationCorrelation(DEFAULT_ENFORCE_JMS_SERVER_TO_DESTINATION_CORRELATION);
          } else {
              // Stored case-insensitively through Boolean.valueOf, so "False" switches enforcement
              // off.
              enforceServerToDestCorrelationFlag = Boolean.valueOf(sRetVal);
          }
      } else {
          logger.info("LDAP entry for "+ enforceJMSServerToDestinationCorrelationLLS +
		" not found. Using default of "+DEFAULT_ENFORCE_JMS_SERVER_TO_DESTINATION_CORRELATION + ".");
          setEnforceJMSServerToDestinationCorrelation(DEFAULT_ENFORCE_JMS_SERVER_TO_DESTINATION_CORRELATION);
      }
	}

	public Boolean getEnforceJMSServerToDestinationCorrelation() {
		return enforceServerToDestCorrelationFlag;
	}

	/**
	 * Wraps the primitive flag so the Boolean field and getter keep their type.
	 */
	public void setEnforceJMSServerToDestinationCorrelation(boolean flag) {
		enforceServerToDestCorrelationFlag = new Boolean(flag);		
	}	
	
	// **************************************************************************
	
	public void validateDestinationCorrelation(Destination destination) 
		throws InvalidDestinationException, JMSException  {

		// A Destination that is neither a Queue nor a Topic returns without any check. So does a
		// temporary destination, which the distribution itself created on its servers.
		if (!getEnforceJMSServerToDestinationCorrelation() ||
				destination instanceof TemporaryQueue || destination instanceof TemporaryTopic)
			return;
		
		// A destination implementing both Queue and Topic goes through both checks, and each must
		// find a matching entry.
		if (destination instanceof Queue) {
			validateQueueCorrelation((Queue) destination);
		}
		
		if (destination instanceof Topic) {
			validateTopicCorrelation((Topic) destination);
		}
		
	}
		
	// **************************************************************************
	
	public void validateQueueCorrelation(Queue queue) 
		throws InvalidDestinationException, JMSException  {
		
		// Repeats the enforcement test so the method is also safe to call directly, not only
		// through validateDestinationCorrelation.
		if (!enforceServerToDestCorrelationFlag) {
				return;
			}
		
		synchronized (jmsServAndDestCollection) {
	
			// Linear scan by index under the lock; the first exact, case-sensitive match returns,
			// and entries with a null name never match because equals(null) is false.
			for (int i=0; i < jmsServAndDestCollection.size();i++) {
								
				if (queue.getQueueName().equals(((JMSServAndDestCollection.ServAndDest)
						jmsServAndDestCollection.get(i)).fxClientDestinationName)) {
					return;
				}
			}
		}
		
		// Reached only when no entry matched, including when the collection has no entries at all.
		throw new InvalidDestinationException
			("Queue ("+queue.getQueueName() + 
					") passed to FedexJMS Virtual method "+
					"does not match any Queue name "+
					"configured in LDAP for this Distribution.");
		
	}
	
	// **************************************************************************
	
	public void validateQueueCorrelation(String queueName) 
		throws InvalidDestinationException, JMSException  {
		
		if (!enforceServerToDestCorrelationFlag) {
			return;
		}
	
		synchronized (jmsServAndDestCollection) {

			for (int i=0; i < jmsServAndDestCollection.size();i++) {
				
				// The comparison is against the same per-entry destination name used for topics,
				// so any configured name passes whether it was meant for a queue or a topic.
				if (queueName.equals(((JMSServAndDestCollection.ServAndDest)
						jmsServAndDestCollection.get(i)).fxClientDestinationName)) {
					return;
				}
			}
		}
		
			// Thrown after the lock is released, when none of the entries carried this name.
			throw new InvalidDestinationException
				("Queue ("+queueName + 
					") passed to FedexJMS Virtual method "+
					"does not match any Queue name(s) "+
					"configured in LDAP for this Distribution.");
	}
	
	// **************************************************************************
	
	public void validateTopicCorrelation(Topic topic) 
		throws InvalidDestinationException, JMSException  {
	
		if (!enforceServerToDestCorrelationFlag) {
			return;
		}

		synchronized (jmsServAndDestCollection) {

			for (int i=0; i < jmsServAndDestCollection.size();i++) {
				
				// getTopicName may throw JMSException, which is why the method declares it
				// alongside InvalidDestinationException.
				if (topic.getTopicName().equals(((JMSServAndDestCollection.ServAndDest)
						jmsServAndDestCollection.get(i)).fxClientDestinationName)) {
					return;
				}
			}
		}
	
		// Raised only after every entry has been compared without an exact match.
		throw new InvalidDestinationException
			("Topic ("+topic.getTopicName() + 
					") passed to FedexJMS Virtual method "+
					"does not match any Topic name "+
					"configured in LDAP for this Distribution.");
			}

	// **************************************************************************
	
	public void validateTopicCorrelation(String topicName) 
		throws InvalidDestinationException, JMSException  
	{
	
		if (!enforceServerToDestCorrelationFlag) {
			return;
		}

		synchronized (jmsServAndDestCollection) {

			for (int i=0; i < jmsServAndDestCollection.size();i++) {
				
				if (topicName.equals(((JMSServAndDestCollection.ServAndDest)
						jmsServAndDestCollection.get(i)).fxClientDestinationName)) {
					return;
				}
			}
		}
		
		// Reached only when no entry matched the given topic name.
		throw new InvalidDestinationException
		("Topic ("+topicName + 
				") passed to FedexJMS Virtual method "+
				"does not match any Topic name "+
				"configured in LDAP for this Distribution.");
	}
	
	// **************************************************************************
	
	public JMSServAndDestCollection getJmsServAndDestCollection() {
		
		// Returns the live shared object rather than a copy; the lock is released on return, so a
		// caller that iterates it should synchronize on it as the methods here do.
		synchronized (jmsServAndDestCollection) {
		
			return jmsServAndDestCollection;
		
		}
	
	}

	// **************************************************************************
	
	public void setJmsServAndDestCollection(JMSServAndDestCollection collection) {
	
		// Locks the current collection, not the argument, because that object is the one every
		// other method synchronizes on.
		synchronized (jmsServAndDestCollection) {

			// the entries are replaced in place, so every reader keeps locking the same object
			jmsServAndDestCollection.clear();
			// Copies the new entries into the existing object after clearing it; readers that take
			// the lock see either the old list or the new one, never a half-filled mix.
			jmsServAndDestCollection.addAll(collection.getCollection());
		}
	}	

}
