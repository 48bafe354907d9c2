package com.sap.conn.jco.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public final class Codecs
{
  private Codecs()
  {
  }

  public static final class Hex
  {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex()
    {
    }

    public static String encode(byte[] bytes)
    {
      if (bytes == null)
        return null;
      char[] out = new char[bytes.length * 2];
      for (int i = 0; i < bytes.length; i++)
      {
        out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
        out[2 * i + 1] = DIGITS[bytes[i] & 0xF];
      }
      return new String(out);
    }

    public static byte[] decode(String hex)
    {
      if (hex == null)
        return null;
      if ((hex.length() & 1) != 0)
        throw new IllegalArgumentException("Hex string of odd length: " + hex);
      byte[] out = new byte[hex.length() / 2];
      for (int i = 0; i < out.length; i++)
      {
        int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
        if (hi < 0 || lo < 0)
          throw new IllegalArgumentException("Not a hex string: " + hex);
        out[i] = (byte)((hi << 4) | lo);
      }
      return out;
    }
  }

  public static final class Base64
  {
    private Base64()
    {
    }

    public static String encode(byte[] bytes)
    {
      return bytes == null ? null : java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String base64)
    {
      return base64 == null ? null : java.util.Base64.getMimeDecoder().decode(base64);
    }
  }

  public static final class AES
  {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AES()
    {
    }

    public static byte[] encrypt(String plain, SecretKey key) throws Exception
    {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      return cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    }

    public static String decrypt(byte[] encrypted, SecretKey key) throws Exception
    {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, key);
      return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }
  }
}
