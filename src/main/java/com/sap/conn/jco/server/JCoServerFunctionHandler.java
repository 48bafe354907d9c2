/*
 * Runs one called function in place; an AbapException it throws is sent to the caller as an
 * ABAP_EXCEPTION answer.
 */
package com.sap.conn.jco.server;

import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;

public interface JCoServerFunctionHandler
{
  void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException;
}
