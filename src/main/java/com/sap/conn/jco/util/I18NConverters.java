/*
 * Static factory that creates a new ConvertXToC for the given code page name on each call.
 */
package com.sap.conn.jco.util;

import com.sap.i18n.cp.ConvertXToC;

// converters for SAP code pages
public final class I18NConverters
{
  private I18NConverters()
  {
  }

  public static ConvertXToC getConvertXToC(String codepage)
  {
    return new ConvertXToC(codepage);
  }
}
