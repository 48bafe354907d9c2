// Stand-in: writes and reads IEEE 754-2008 decimal floating point numbers (binary integer coefficient encoding); BigDecimal does the arithmetic
package com.sap.i18n.decfloat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

public class DecFloat
{
  public static void fromString(DecFloatType type, String value, byte[] result, int offset, int length)
  {
    boolean is16 = type == DecFloatType.DECFLOAT16_BE;
    int digits = is16 ? 16 : 34, bias = is16 ? 398 : 6176, expBits = is16 ? 10 : 14, size = is16 ? 8 : 16;
    BigDecimal bd = new BigDecimal(value.trim()).round(new MathContext(digits, RoundingMode.HALF_EVEN));
    int exp = -bd.scale();
    BigInteger coeff = bd.unscaledValue().abs();
    int maxExp = (1 << expBits) * 3 / 4 - 1 - bias; // the two top bits of the exponent are never 11
    while (exp > maxExp && coeff.toString().length() < digits)
    {
      coeff = coeff.multiply(BigInteger.TEN);
      exp--;
    }
    if (exp > maxExp)
      throw new ArithmeticException("Value " + value + " is out of the range of " + type);
    if (exp < -bias)
    {
      bd = bd.setScale(bias, RoundingMode.HALF_EVEN);
      exp = -bias;
      coeff = bd.unscaledValue().abs();
    }
    int coeffBits = size * 8 - 1 - expBits;
    BigInteger bits = BigInteger.valueOf(exp + bias);
    if (coeff.bitLength() <= coeffBits)
      bits = bits.shiftLeft(coeffBits).or(coeff);
    else // large coefficient: 11, exponent, coefficient without its implicit leading 100
      bits = BigInteger.valueOf(3).shiftLeft(expBits).or(bits).shiftLeft(coeffBits - 2).or(coeff.clearBit(coeffBits));
    if (bd.signum() < 0)
      bits = bits.setBit(size * 8 - 1);
    byte[] raw = bits.toByteArray();
    for (int i = 0; i < size && i < length; i++)
    {
      int src = raw.length - size + i;
      result[offset + i] = src >= 0 ? raw[src] : 0;
    }
  }

  public static String toString(DecFloatType type, byte[] bytes, int offset, int length)
  {
    boolean is16 = type == DecFloatType.DECFLOAT16_BE;
    int bias = is16 ? 398 : 6176, expBits = is16 ? 10 : 14, size = is16 ? 8 : 16, coeffBits = size * 8 - 1 - expBits;
    byte[] raw = new byte[size + 1];
    System.arraycopy(bytes, offset, raw, 1, Math.min(size, length));
    BigInteger bits = new BigInteger(raw);
    boolean negative = bits.testBit(size * 8 - 1);
    BigInteger coeff;
    int exp;
    if (bits.testBit(size * 8 - 2) && bits.testBit(size * 8 - 3))
    {
      exp = bits.shiftRight(coeffBits - 2).intValue() & ((1 << expBits) - 1);
      coeff = bits.and(BigInteger.ONE.shiftLeft(coeffBits - 2).subtract(BigInteger.ONE)).setBit(coeffBits);
    }
    else
    {
      exp = bits.shiftRight(coeffBits).intValue() & ((1 << expBits) - 1);
      coeff = bits.and(BigInteger.ONE.shiftLeft(coeffBits).subtract(BigInteger.ONE));
    }
    BigDecimal bd = new BigDecimal(coeff, bias - exp);
    return (negative ? bd.negate() : bd).toString();
  }
}
