/*
 * Unchecked counterpart of JCoException, with the same group and optional key. toString prints the
 * class name, the group and, when present, the key. For example, a ConversionException with
 * message m prints "com.sap.conn.jco.ConversionException: (122) JCO_ERROR_CONVERSION: m".
 */
package com.sap.conn.jco;

public class JCoRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = 3L;

  protected final int group;
  protected final String key;

  public JCoRuntimeException(int group, String message)
  {
    this(group, null, message, null);
  }

  public JCoRuntimeException(int group, String key, String message)
  {
    this(group, key, message, null);
  }

  public JCoRuntimeException(int group, String key, String message, Throwable cause)
  {
    super(message, cause);
    this.group = group;
    this.key = key;
  }

  public int getGroup()
  {
    return group;
  }

  public String getKey()
  {
    return key;
  }

  @Override
  public String toString()
  {
    return getClass().getName() + ": (" + group + ") " + (key != null ? key + ": " : "") + getMessage();
  }
}
