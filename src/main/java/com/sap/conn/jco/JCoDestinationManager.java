/*
 * Abstract destination manager plus the static lookup that callers use. getDestination asks the
 * runtime's manager with a null scope type, so its callers can't choose a scope type.
 * JCoInterface.getRuntime starts the runtime on demand.
 */
package com.sap.conn.jco;

import java.util.List;

import com.sap.conn.jco.monitor.JCoDestinationMonitor;

public abstract class JCoDestinationManager
{
  protected JCoDestinationManager()
  {
  }

  public static JCoDestination getDestination(String destinationName) throws JCoException
  {
    return JCoInterface.getRuntime().getDestinationManager().getDestinationInstance(destinationName, null);
  }

  public abstract JCoDestination getDestinationInstance(String destinationName, String scopeType) throws JCoException;

  public abstract List<String> getDestinationIDs();

  public abstract List<String> getCustomDestinationIDs(String destinationID);

  public abstract JCoDestinationMonitor getDestinationMonitor(String destinationID);

  public abstract JCoDestinationMonitor getRepositoryDestinationMonitor(String destinationID);
}
