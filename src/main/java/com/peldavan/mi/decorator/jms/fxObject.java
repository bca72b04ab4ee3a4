package com.peldavan.mi.decorator.jms;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class fxObject {
    public static Logger logger = LogManager.getLogger(fxObject.class);
    public Attributes attributes;
    
    
    /**
     * create a new fxObject.
     */
    public fxObject(Attributes attributes) {
		this.attributes = attributes;
    }
    
    /**
     * Lookup an attribute String within this Object's Attributes
     * and return its value or "" if no value exists.
     * 
     * @param attributeName
     * @return the attribute value or "" if no value exists.
     */
    public String get(String attributeName) {
		// An absent attribute and a null value both give "", so callers test length rather than
		// null.
		try {
		    Attribute attribute = attributes.get(attributeName);
		    if (attribute == null) {
		    	return "";
		    }
			// A value that is not a String fails this cast with ClassCastException.
			String newValue = (String) attribute.get();
			if (newValue == null) {
				return "";
			}
			return newValue.trim();
			
		} catch (NamingException ne) {
	    	// Wrapped in an unchecked exception so callers of get need not handle NamingException.
	    	throw new IllegalStateException("fedexjms Decorator Internal Error: NamingException thrown"
					+ " when getting attribute: " + attributeName + " [" + attributes.toString() + "] " + ne.toString());
		}
    }
    
    
    /**
     * Verifies there are no missing or invalid attributes.
     * Sets attributes which are missing and have defaults.
     * 
     * @throws NamingException describing missing or invalid attributes
     */
    public abstract void verifyAndSetAttributeValues() throws NamingException;
    
 	public abstract String getID();

 	/**
 	 * Writes one attribute per line. If enumeration fails, the exception text is returned instead,
 	 * and the enumeration is closed either way.
 	 */
 	public String toString() {
	    if(attributes != null ) {
	        NamingEnumeration e = attributes.getAll(); 
	        StringBuffer sb = new StringBuffer();
	    
	        try {
	            while (e.hasMore()) {
	                Object o = e.next();
	                if (o != null) {
	                    sb.append(o.toString() + FedexJmsCommon.getNewLine());
	                }
	            }
			    
			    } catch (NamingException ne) {
			        return ne.toString();
			        
			    } finally {
			    	try { e.close(); } catch (NamingException ne1) {
			    	logger.debug(ne1.toString());}
			    }
			    
			    return sb.toString();
	    }
	    else {
	    	return "ERROR: attributes fields == null";
	    }
	}

    /**
     * Returns null for empty text or for anything other than true or false, in any letter case.
     */
    protected Boolean getBoolean(String attributeName) {
		String value = get(attributeName);
		if (value.length() == 0) {
			return null;
		}
		
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
		    return Boolean.valueOf(value);
		}
		
		return null;
    }

	public Attributes getAttributes() {
		return attributes;
	}
  
    
    /**
     * Returns null for empty or unparseable text. get() trims first, so " 42 " gives 42 and "4x"
     * gives null.
     */
    protected Integer getInteger(String attributeName) {
		String s = get(attributeName);
		
		if (s.length() == 0) return null;
		
		Integer i = null;
		
		try {
		    i = new Integer(s);
	
		} catch (NumberFormatException nef) {
		    logger.debug(nef.toString());
		    i = null;
		}
		return i;	
    }

    /**
     * Same rules as getInteger, for long values.
     */
    protected Long getLong(String attributeName) {
		String s = get(attributeName);
		
		if (s.length() == 0) return null;
		
		Long l = null;
		
		try {
		    l = new Long(s);
	
		} catch (NumberFormatException nef) {
		    logger.debug(nef.toString());
		    l = null;
		}
		return l;	
    }


    /**
     * only allowed values are true or false, anything else throws exception 
     */
    protected String verifyBoolean(String s) {
	// Returns the input unchanged, case included, so "TRUE" stays "TRUE".
	if (!s.equalsIgnoreCase("false") && !s.equalsIgnoreCase("true")) {
	    throw new IllegalArgumentException("Value must be true or false. Value found: " + s);
	}

	return s;
    }
    
    /**
     * Returns this instance's LDAP search term.
     */
    protected abstract String getLookupName();
   
        
}// end class
