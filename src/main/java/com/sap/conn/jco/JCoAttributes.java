package com.sap.conn.jco;

// the partner's attributes of a connection
public interface JCoAttributes
{
  String getSystemID();

  String getClient();

  String getPartnerHost();
}
