/*
 * Declares a session ID and the calls that mark the start and finish of one of its contexts.
 */
package com.sap.conn.jco.ext;

public interface JCoSessionReference
{
  String getID();

  void contextStarted();

  void contextFinished();
}
