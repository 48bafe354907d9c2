package com.sap.conn.jco.rt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import com.sap.conn.jco.util.Codecs;

// hides a password in a provider's properties: Base64 of 32 salt bytes, the UTF-8 text XOR a SHA-256 key stream, 4 check bytes
final class Obfuscator
{
  private static final int SALT = 32, CHECK = 4;

  private Obfuscator()
  {
  }

  // the plain text, or the argument itself if it is not an obfuscated string
  static String decode(String obfuscated)
  {
    byte[] in;
    try
    {
      in = Codecs.Base64.decode(obfuscated);
    }
    catch (IllegalArgumentException ex)
    {
      return obfuscated;
    }
    if (in.length < SALT + CHECK)
      return obfuscated;
    byte[] text = xor(Arrays.copyOf(in, SALT), Arrays.copyOfRange(in, SALT, in.length - CHECK));
    byte[] check = Arrays.copyOf(sha256(text), CHECK);
    if (!Arrays.equals(check, Arrays.copyOfRange(in, in.length - CHECK, in.length)))
      return obfuscated;
    return new String(text, StandardCharsets.UTF_8);
  }

  private static byte[] xor(byte[] salt, byte[] data)
  {
    byte[] out = new byte[data.length];
    byte[] block = null;
    for (int i = 0; i < data.length; i++)
    {
      if (i % 32 == 0)
      {
        byte[] seed = Arrays.copyOf(salt, salt.length + 1);
        seed[salt.length] = (byte)(i / 32);
        block = sha256(seed);
      }
      out[i] = (byte)(data[i] ^ block[i % 32]);
    }
    return out;
  }

  private static byte[] sha256(byte[] data)
  {
    try
    {
      return MessageDigest.getInstance("SHA-256").digest(data);
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex);
    }
  }
}
