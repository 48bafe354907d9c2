package com.sap.conn.jco;

// stateful call sequences: all calls between begin and end use one connection of the destination
public abstract class JCoContext
{
  protected JCoContext()
  {
  }

  public static void begin(JCoDestination destination)
  {
    JCoInterface.getRuntime().beginSequence(destination);
  }

  public static void end(JCoDestination destination) throws JCoException
  {
    JCoInterface.getRuntime().endSequence(destination);
  }

  public static boolean isStateful(JCoDestination destination)
  {
    return JCoInterface.getRuntime().isStateful(destination);
  }
}
