/*
 * Unchecked error a provider raises, tagged with a Reason; INVALID_CONFIGURATION is the one reason
 * defined.
 */
package com.sap.conn.jco.ext;

public class DataProviderException extends RuntimeException
{
  private static final long serialVersionUID = 3L;

  public enum Reason { INVALID_CONFIGURATION }

  private final Reason reason;

  public DataProviderException(Reason reason, String message, Throwable cause)
  {
    super(message, cause);
    this.reason = reason;
  }

  public Reason getReason()
  {
    return reason;
  }
}
