/*
 * Abstract base for client settings held as directory Attributes: each accessor reads or writes
 * one named attribute through the inherited get and attributes.put, so values are strings and a
 * missing one reads as "". Several getters fall back along a chain when empty: description to
 * agent ID to getID(), and agent name to agent ID. The time-to-live is parsed once and cached
 * until its setter runs. The metrics publisher object is kept in a field while its ID is stored as
 * an attribute.
 */
package com.peldavan.mi.decorator.jms;

import javax.naming.directory.Attributes;

public abstract class fxClient extends fxObject {
    public static final String fxClientUID                = "fxClientUID";
    public static final String fxClientDescription        = "fxClientDescription";
    public static final String fxClientConnectionRetries  = "fxClientConnectionRetries";
    public static final String fxClientTransport          = "fxClientTransport";
    public static final String fxClientUser               = "fxClientUser";
    public static final String fxClientPassword           = "fxClientPassword";
    public static final String fxClientTimeToLive         = "fxClientTimeToLive";
    public static final String fxClientProjectRef         = "fxClientProjectRef";
      
    public static final String fxClientHawkAgentID        = "fxClientHawkAgentID";
    public static final String fxClientHawkAgentName      = "fxClientHawkAgentName";
    public static final String fxClientHawkTraceFile      = "fxClientHawkTraceFile";
    public static final String fxClientHawkTraceDir       = "fxClientHawkTraceDir";
    public static final String fxClientHawkTraceLevel     = "fxClientHawkTraceLevel";
    public static final String fxClientHawkTraceMaxFile   = "fxClientHawkTraceMaxFile";
    public static final String fxClientHawkFileSize       = "fxClientHawkFileSize";
    public static final String fxClientHawkClientRef      = "fxClientHawkClientRef";
    
  
    public static final String LDAP_CLASSNAME = "fxClient";
    
    protected static final int  HOUR_IN_MILLISECONDS = 1000 * 60 * 60;
    protected static final long DEFAULT_TIME_TO_LIVE_MILLISECONDS = 0;
    /**
     * Concatenation gives the string "0", the attribute form of the default.
     */
    public static final String DEFAULT_TIME_TO_LIVE_VALUE = "" + DEFAULT_TIME_TO_LIVE_MILLISECONDS;

    /**
     * NO_TRACEMAX_ATTRIBUTE and NO_FILESIZE_ATTRIBUTE are what the trace max and file size getters
     * return when the attribute is empty or not a number.
     */
    public static int    NO_TRACELEVEL_ATTRIBUTE = -1;
    public static int    NO_TRACEMAX_ATTRIBUTE   = -1; 
    public static long   NO_FILESIZE_ATTRIBUTE   = -1;
 
    /**
     * Null until getFxClientTimeToLive parses a value, and reset to null by setFxClientTimeToLive.
     */
    private Long cachedClientTimeToLive;
	
    /**
     * Set only by setFxClientHawkClient; setFxClientHawkClientRef changes the stored ID but not
     * this field.
     */
    protected fxJMSClient metricsPublisher;
 
    public fxClient(Attributes attributes) {
		super(attributes);	
    }
    public String getFxClientUID() {
    	return get(fxClientUID);
    }
	public void setFxClientUID(String val) {  	
		attributes.put(fxClientUID, val);
	}
    public String getFxClientTransport() {
    	return get(fxClientTransport);
    }
    
  	public void setFxClientTransport(String val) {  	
  		attributes.put(fxClientTransport, val);
  	}    
    public String getFxClientDescription() {
    	String s = get(fxClientDescription);
    	// An empty description falls back to the agent ID, which itself may fall back to getID().
    	if (s.length() == 0) {
    	    return this.getFxClientHawkAgentID();	
    	}
    	return s;
    }
    
	public void setFxClientDescription(String val) {  	
		attributes.put(fxClientDescription, val);
	}
    public String getFxClientUser() {
    	return get(fxClientUser);
    }
    
	public void setFxClientUser(String val) {  	
		attributes.put(fxClientUser, val);
	}
    public String getFxClientPassword() {
    	return get(fxClientPassword);
    }
    
	public void setFxClientPassword(String val) {  	
		attributes.put(fxClientPassword, val);
	}

    public boolean usingDecoratorTimeToLive()
    {
    	// True whenever the attribute exists, even when its value is empty or not a number.
    	if(attributes.get(fxClientTimeToLive) == null)
    	{
    		return false;
    	}
    	return true;
    }
    
    // the time to live of a message sent by this client, in milliseconds
    public Long getFxClientTimeToLive() {
    	if(cachedClientTimeToLive == null)
    	{
    		// getLong gives null for an empty or unparsable value, so the cache stays null, the
    		// attribute is parsed again on the next call, and this method can return null.
    		cachedClientTimeToLive = getLong(fxClientTimeToLive);
    	}
    	
        return cachedClientTimeToLive;
    }
    
    public boolean usingFxClientTimeToLive()
    {
    	// Reports false until getFxClientTimeToLive has filled the cache, so the value must be
    	// read first; after that, values below 1 such as 0 count as unset.
    	if(cachedClientTimeToLive == null)
    	{
    		return false;
    	}
    	
    	if(getFxClientTimeToLive() < 1)
    	{
    		return false;
    	}
    	return true;
    }

	public void setFxClientTimeToLive(long val) {  	
		// Stored as text, e.g. 5000 becomes "5000".
		attributes.put(fxClientTimeToLive, val + "");
		// the next read takes the new value
		cachedClientTimeToLive = null;
	}
    public String getFxClientProjectRef() {
    	return get(fxClientProjectRef);
    }
    
	public void setFxClientProjectRef(String val) {  	
		attributes.put(fxClientProjectRef, val);
	}

    public String getFxClientHawkAgentID() {
    	String s = get(fxClientHawkAgentID);
    	if (s.length() == 0) {
    	    // getID() is the subclass's identifier, used when no agent ID is configured.
    	    return this.getID();	
    	}
    	return s;
    }
    
	public void setFxClientHawkAgentID(String val) {  	
		attributes.put(fxClientHawkAgentID, val);
	}
	
    public String getFxClientHawkAgentName() {
    	String s = get(fxClientHawkAgentName);
    	if (s.length() == 0) {
    	    return this.getFxClientHawkAgentID();	
    	}
        return s;
    }
    
	public void setFxClientHawkAgentName(String val) {  	
		attributes.put(fxClientHawkAgentName, val);
	}

    public String getFxClientHawkTraceFile() {
    	return get(fxClientHawkTraceFile);
    }
    
	public void setFxClientHawkTraceFile(String val) {  	
		attributes.put(fxClientHawkTraceFile, val);
	}
    public String getFxClientHawkTraceDir() {
    	return get(fxClientHawkTraceDir);
    }
    
	public void setFxClientHawkTraceDir(String val) {  	
		attributes.put(fxClientHawkTraceDir, val);
	}
	public void setFxClientHawkTraceLevel(String val) {
	    attributes.put(fxClientHawkTraceLevel, val);
	}
	public int getFxClientHawkTraceMaxFile() {
	    String value = get(fxClientHawkTraceMaxFile);
	    // Empty and unparsable values both yield -1, e.g. "5" gives 5 and "five" gives -1.
	    if (value.length() == 0) {
		return NO_TRACEMAX_ATTRIBUTE;
	    }
	    try {
		return Integer.parseInt(value);
	    } catch (NumberFormatException ex) {
		return NO_TRACEMAX_ATTRIBUTE;
	    }
	}
	
	public void setFxClientHawkTraceMaxFile(String val) {
	    attributes.put(fxClientHawkTraceMaxFile, val);
	}
		    
	public long getFxClientHawkFileSize() {
	    String value = get(fxClientHawkFileSize);
	    // Same rule as the trace max getter, parsed as a long.
	    if (value.length() == 0) {
		return NO_FILESIZE_ATTRIBUTE;
	    }
	    try {
		return Long.parseLong(value);
	    } catch (NumberFormatException ex) {
		return NO_FILESIZE_ATTRIBUTE;
	    }
	}
 
 	public void setFxClientHawkFileSize(String val) {
	    attributes.put(fxClientHawkFileSize, val);
	} 
		    
    public fxJMSClient getFxClientHawkClient() {
    	return metricsPublisher;
    }
 
    public String getFxClientHawkClientRef() {
		return get(fxClientHawkClientRef);
    }

 
        /**
         * Keeps the attribute and the field in step: the publisher's ID goes into the ref
         * attribute and the object into metricsPublisher; a null publisher throws on getID before
         * either changes.
         */
        public void setFxClientHawkClient(fxJMSClient metricsPublisher) {  	
    attributes.put(fxClientHawkClientRef, metricsPublisher.getID());
    this.metricsPublisher = metricsPublisher;
    }	
    
        public void setFxClientHawkClientRef(String val) {  	
		attributes.put(fxClientHawkClientRef, val);
	} 
	
    public String getLookupName() {
    	// Builds a search term of the form name=value, e.g. UID abc gives fxClientUID=abc.
    	return fxClientUID + '=' + getFxClientUID();
    }
} // fxClient
