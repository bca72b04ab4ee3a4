package com.peldavan.mi.decorator.jms;

import javax.naming.NamingException;

/**
 * Session pool uses this interface to notify that the connection was replaced for the give connection index
 *
 */
interface ConnectionUpdatedListener {
    public boolean addActualJMSComponent(int iterationIndex, boolean replaceExistingFlag) throws NamingException;
}
