package com.sap.conn.jco.util;

import java.util.Locale;

// SAP's one-character language keys and the ISO 639 codes
public final class Language
{
  private static final String SAP = "EDFSIJPRNLCQHTGBAK1M3VOU2W0845";
  private static final String[] ISO = { "EN", "DE", "FR", "ES", "IT", "JA", "PT", "RU", "NL", "PL", "CS", "SK", "HU", "TR", "EL",
      "HE", "AR", "DA", "ZH", "ZF", "KO", "SV", "NO", "FI", "TH", "BG", "SR", "UK", "RO", "SL" };

  private Language()
  {
  }

  // an ISO code or a SAP key in, the SAP key out; null if unknown
  public static String getSAPLanguage(String language)
  {
    if (language == null)
      return null;
    String lang = language.trim().toUpperCase(Locale.ENGLISH);
    if (lang.length() == 1)
      return SAP.indexOf(lang.charAt(0)) >= 0 ? lang : null;
    for (int i = 0; i < ISO.length; i++)
      if (ISO[i].equals(lang))
        return String.valueOf(SAP.charAt(i));
    return null;
  }

  public static String getISOLanguage(String sapLanguage)
  {
    if (sapLanguage == null || sapLanguage.length() != 1)
      return sapLanguage;
    int i = SAP.indexOf(Character.toUpperCase(sapLanguage.charAt(0)));
    return i >= 0 ? ISO[i] : sapLanguage;
  }
}
