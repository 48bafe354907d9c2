package com.sap.conn.jco;

// an ABAP class-based exception; Mode says whether a call reports them
public class AbapClassException extends AbapException
{
  private static final long serialVersionUID = 3L;

  public enum Mode { OFF }

  public AbapClassException(String key, String message)
  {
    super(key, message);
  }
}
