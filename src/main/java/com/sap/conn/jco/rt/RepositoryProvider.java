package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;

/**
 * Gives the repository that decodes what a call brings back (class exceptions, ASXML).
 */
public interface RepositoryProvider {
    JCoRepository getRepository() throws JCoException;
}
