/*
 * Wraps a raw Vector of JMSServerAndDestination holders behind synchronized methods. getIterator
 * and getCollection hand out the internal Vector or its iterator, so any iteration happens after
 * the wrapper's monitor is released.
 */
package com.peldavan.mi.decorator.jms;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

//synchronizing methods in this class to ensure thread-safety
// this class is storing references to objects that are passed in
public class JMSServerAndDestinationCollection {
	
	private Vector actualJMSServerAndDestinationVector = new Vector();
	
	/**
	 * Not static, so instances are created through an enclosing collection, as outer.new
	 * JMSServerAndDestination().
	 */
	public class JMSServerAndDestination {
		public String fxJMSClientServerDestUID;
		public String fxJMSClientServerURL;
		public String fxClientDestinationName;		
	}

	public synchronized void clear() {
		actualJMSServerAndDestinationVector.clear();
	}

	public synchronized int size() {
		return actualJMSServerAndDestinationVector.size();		
	}
	
	public synchronized Iterator getIterator() {
		return actualJMSServerAndDestinationVector.iterator();
	}

	public synchronized void add(JMSServerAndDestination item) {
		actualJMSServerAndDestinationVector.add(item);
	}
	
	/**
	 * Takes a raw Collection, so get returns Object and callers cast.
	 */
	public synchronized void addAll(Collection c) {
		actualJMSServerAndDestinationVector.addAll(c);
	}
	
	public synchronized  Object get(int index) {
		return actualJMSServerAndDestinationVector.get(index);
	}

	public synchronized Vector getCollection() {
		return actualJMSServerAndDestinationVector;				
	}
        
}
