package com.peldavan.mi.decorator.jms;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

//synchronizing methods in this class to ensure thread-safety
// this class is storing references to objects that are passed in
public class JMSServAndDestCollection {
		
	private Vector<ServAndDest> actualJMSServerAndDestinationVector = new Vector<ServAndDest>();
        
	/**
	 * This is an inner class, so instances are created through a collection instance, as
	 * collection.new ServAndDest().
	 */
	public class ServAndDest {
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
	
        // clients MUST use external synchronization to provide thread-safety
	public synchronized Iterator<ServAndDest> getIterator() {
		return actualJMSServerAndDestinationVector.iterator();
	}

	public synchronized void add(ServAndDest item) {
		actualJMSServerAndDestinationVector.add(item);
	}
	
        public synchronized void addAll(Collection<ServAndDest> c) {
		actualJMSServerAndDestinationVector.addAll(c);
	}
	
	/**
	 * Callers cast the result to ServAndDest. An index out of range throws.
	 */
	public synchronized  Object get(int index) {
		return actualJMSServerAndDestinationVector.get(index);
	}

	// clients MUST use external synchronization to provide thread-safety	
	public synchronized Vector<ServAndDest> getCollection() {
		// This is the live internal vector. Changes made through it show up here without taking
		// this object's lock.
		return actualJMSServerAndDestinationVector;				
	}
        
}
