// Stand-in: IEEE 754-2008 decimal64 (16 digits) and decimal128 (34 digits), big or little endian
package com.sap.i18n.decfloat;

public enum DecFloatType
{
  DECFLOAT16_BE, DECFLOAT16_LE, DECFLOAT34_BE, DECFLOAT34_LE
}
