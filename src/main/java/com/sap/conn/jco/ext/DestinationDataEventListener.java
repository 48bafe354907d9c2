/*
 * Receives notice that a named destination's settings were deleted or updated.
 */
package com.sap.conn.jco.ext;

public interface DestinationDataEventListener
{
  void deleted(String destinationName);

  void updated(String destinationName);
}
