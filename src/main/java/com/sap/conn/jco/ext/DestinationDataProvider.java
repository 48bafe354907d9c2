/*
 * Caller-supplied source of destination settings by name; supportsEvents says whether changes get
 * reported to the listener.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider
{
  Properties getDestinationProperties(String destinationName);

  boolean supportsEvents();

  void setDestinationDataEventListener(DestinationDataEventListener eventListener);
}
