package com.sap.conn.jco;

// an exception raised by an ABAP function module; the key is the ABAP exception's name
public class AbapException extends JCoException
{
  private static final long serialVersionUID = 3L;

  public static final int JCO_ERROR_ABAP_EXCEPTION = 123;

  public AbapException(String key, String message)
  {
    super(JCO_ERROR_ABAP_EXCEPTION, key, message);
  }
}
