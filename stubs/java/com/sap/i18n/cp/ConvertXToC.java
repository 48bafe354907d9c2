// Stand-in for SAP's code page converter: SAP code page 0100 (EBCDIC) through the JDK's IBM1047 charset
package com.sap.i18n.cp;

import java.nio.charset.Charset;

public class ConvertXToC
{
  private final Charset charset;

  /**
   * sapCodepage is ignored, and every instance decodes IBM1047.
   */
  public ConvertXToC(String sapCodepage)
  {
    charset = Charset.forName("IBM1047");
  }

  public char[] ConvertArr(byte[] bytes, int offset, int length)
  {
    return new String(bytes, offset, length, charset).toCharArray();
  }
}
