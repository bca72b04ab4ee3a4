/*
 * Holds a mutable int index plus randomStartSetFlag, which starts false.
 */
package com.peldavan.mi.decorator.jms;

public class IteratorIndex {
	public int index;
	public boolean randomStartSetFlag = false;
}
