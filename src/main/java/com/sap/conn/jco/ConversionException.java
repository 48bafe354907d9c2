/*
 * Unchecked error in group 122 whose key is always JCO_ERROR_CONVERSION, wrapping the underlying
 * cause.
 */
package com.sap.conn.jco;

public class ConversionException extends JCoRuntimeException
{
  private static final long serialVersionUID = 3L;

  public static final int JCO_ERROR_CONVERSION = 122;

  public ConversionException(String message, Throwable cause)
  {
    super(JCO_ERROR_CONVERSION, "JCO_ERROR_CONVERSION", message, cause);
  }
}
