/*
 * Checked JCo error carrying a numeric group and an optional key; every constructor funnels into
 * the four-argument one. toString leaves out the key part when key is null. For example, group 123
 * with no key and message m gives "(123) m", while an AbapException with key K gives "(123) K: m".
 */
package com.sap.conn.jco;

public class JCoException extends Exception
{
  private static final long serialVersionUID = 3L;

  protected final int group;
  protected final String key;

  public JCoException(int group, String message)
  {
    this(group, null, message, null);
  }

  public JCoException(int group, String message, Throwable cause)
  {
    this(group, null, message, cause);
  }

  public JCoException(int group, String key, String message)
  {
    this(group, key, message, null);
  }

  public JCoException(int group, String key, String message, Throwable cause)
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
