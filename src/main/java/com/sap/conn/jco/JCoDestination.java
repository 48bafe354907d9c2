/*
 * Interface only; instances come from JCoDestinationManager.getDestination. Most operations reach
 * the partner system and declare JCoException. Name, type, properties, isValid and setThroughput
 * are declared without it. TIDs and unit execution serve transactional and queued calls.
 */
package com.sap.conn.jco;

import java.util.Properties;

// a logical ABAP system: connection settings and the entries that call it
public interface JCoDestination
{
  String getDestinationName();

  char getType();

  Properties getProperties();

  boolean isValid();

  JCoRepository getRepository() throws JCoException;

  void ping() throws JCoException;

  JCoAttributes getAttributes() throws JCoException;

  String createTID() throws JCoException;

  void confirmTID(String tid) throws JCoException;

  void execute(JCoFunctionUnit unit) throws JCoException;

  void execute(JCoRequestUnit unit) throws JCoException;

  void confirmFunctionUnit(JCoUnitIdentifier unitIdentifier) throws JCoException;

  void changePassword(String oldPassword, String newPassword) throws JCoException;

  void setThroughput(JCoThroughput throughput);
}
