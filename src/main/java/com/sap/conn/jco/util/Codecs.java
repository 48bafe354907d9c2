/*
 * Static codecs for byte data: upper-case hex text, Base64 through the JDK's encoder and MIME
 * decoder, and AES in CBC mode with an IV derived from an HMAC of the plain text. Hex and Base64
 * pass null through as null. The outer class and each nested class have private constructors, so
 * all use goes through static methods.
 */
package com.sap.conn.jco.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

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
      // Each byte becomes two characters, high nibble first: 0x3C becomes "3C" and -1 becomes
      // "FF". The & 0xF after the shift drops the sign bits that a negative byte carries.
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
      // An odd length is refused before anything is decoded. Character.digit accepts both cases,
      // so "3c" decodes like "3C" and gives 0x3C.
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
      // The MIME decoder skips line breaks and other characters outside the alphabet instead of
      // failing, so wrapped text decodes too. Wrong padding still throws IllegalArgumentException.
      return base64 == null ? null : java.util.Base64.getMimeDecoder().decode(base64);
    }
  }

  // AES/CBC with an IV taken from the HMAC of the plain text (ahead of the cipher text): equal values stay equal,
  // equal blocks within a value do not show
  public static final class AES
  {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private AES()
    {
    }

    public static byte[] encrypt(String plain, SecretKey key) throws Exception
    {
      byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(key);
      // A 32-byte HmacSHA256 result is cut to its first 16 bytes, the AES block size that CBC
      // needs as its IV. The same key serves for both the MAC and the cipher.
      byte[] iv = Arrays.copyOf(mac.doFinal(bytes), 16);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
      byte[] sealed = cipher.doFinal(bytes);
      // The output is 16 IV bytes followed by the cipher text. The cipher text is the UTF-8 length
      // rounded up to the next multiple of 16, with a full padding block on exact multiples: 5
      // bytes give 16, and 16 bytes give 32.
      byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
      System.arraycopy(sealed, 0, out, iv.length, sealed.length);
      return out;
    }

    public static String decrypt(byte[] encrypted, SecretKey key) throws Exception
    {
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      // Bytes 0 to 15 are taken as the IV and the rest are decrypted. Input shorter than 16 bytes,
      // or not laid out as encrypt writes it, makes the JDK throw.
      cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encrypted, 0, 16));
      return new String(cipher.doFinal(encrypted, 16, encrypted.length - 16), StandardCharsets.UTF_8);
    }
  }
}
