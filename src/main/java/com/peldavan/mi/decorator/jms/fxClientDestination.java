/*
 * Destination settings read from directory Attributes, with identity taken from the
 * fxClientDestinationUID attribute. verifyAndSetAttributeValues checks that a name and a type are
 * present and that the type is Queue or Topic, logging and throwing a NamingException at the first
 * failure.
 */
package com.peldavan.mi.decorator.jms;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class fxClientDestination extends fxObject {
    public static Logger logger = LogManager.getLogger(fxClientDestination.class);
    
    public static final String fxClientDestinationUID         = "fxClientDestinationUID";
    public static final String fxClientDestinationName        = "fxClientDestinationName";
    public static final String fxClientDestinationType        = "fxClientDestinationType";
    public static final String fxClientDestinationDescription = "fxClientDestinationDescription";  
    /**
     * Same string as fxClient.fxClientProjectRef, so both classes read the attribute of that name.
     */
    public static final String fxClientProjectRef 	          = "fxClientProjectRef";
    
    public static final String LDAP_CLASSNAME = "fxClientDestination";
    
    public static final String QUEUE_TYPE 	  = "Queue";
    public static final String TOPIC_TYPE 	  = "Topic";
  

	public fxClientDestination(Attributes attributes) {
		super(attributes);
	}
    
    /**
     * Overrides the identity to be the UID attribute, so getID and getFxClientDestinationUID
     * return the same value.
     */
    public String getID() {
       	return get(fxClientDestinationUID);
    }
    
    /**
     * For UID q1 this yields fxClientDestinationUID=q1.
     */
    public String getLookupName() {
    	return fxClientDestinationUID + '=' + getFxClientDestinationUID();
    }
    
    public void verifyAndSetAttributeValues() throws NamingException {
        // Checks run in order (name present, type present, type value), so only the first problem
        // is reported.
        if (getFxClientDestinationName().length() == 0) {
		    NamingException ne = new NamingException(fxClientDestinationUID + '=' + getID()
			    + " has no " + fxClientDestinationName + " value.");
		    // The exception is logged before it is thrown, so each failure reaches the log even if
		    // the caller discards it.
		    logger.error(ne);
		    throw ne;
		} else if (getFxClientDestinationType().length() == 0) {
		    NamingException ne = new NamingException(fxClientDestinationUID + '=' + getID()
			    + " has no " + fxClientDestinationType + " value.");
		    logger.error(ne);
		    throw ne;
		} else if (!getFxClientDestinationType().equalsIgnoreCase(QUEUE_TYPE) &&
			   !getFxClientDestinationType().equalsIgnoreCase(TOPIC_TYPE)) {
		    NamingException ne = new NamingException(fxClientDestinationUID + '=' + getID()
			    + " has an invalid " + fxClientDestinationType + " value: " + getFxClientDestinationType());
		    logger.error(ne);
		    throw ne;
		}
    }

    public String getFxClientDestinationUID() {
		return get(fxClientDestinationUID);
    }

    public void setFxClientDestinationUID(String val) {
    	attributes.put(fxClientDestinationUID, val);
	}

    /**
     * Returns "" rather than null when the name is absent, which the length check in
     * verifyAndSetAttributeValues relies on.
     */
    public String getFxClientDestinationName() {
		return get(fxClientDestinationName);
    }

    public void setFxClientDestinationName(String val) {
    	attributes.put(fxClientDestinationName, val);
	}

    /**
     * @return the fxClientDestinationType, ensured not to be null
     */
    public String getFxClientDestinationType() {
    	return get(fxClientDestinationType);
    }

    public void setFxClientDestinationType(String val) {
    	attributes.put(fxClientDestinationType, val);
	}

    public String getFxClientDestinationDescription() {
		return get(fxClientDestinationDescription);
    }

    public void setFxClientDestinationDescription(String val) {
    	attributes.put(fxClientDestinationDescription, val);
	}

    /**
     * @return the fxClientProjectRef value
     */
    public String getFxClientProjectRef() {
		return get(fxClientProjectRef);
    }

    public void setFxClientProjectRef(String val) {
    	attributes.put(fxClientProjectRef, val);
	}
} // fxClientDestination
