package com.sap.conn.jco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.sap.conn.jco.rt.JCoRuntimeFactory;

// J1: version and runtime properties through the JCo facade, down to the native layer
public class JCoPropertiesTest
{
  @Test
  public void version()
  {
    assertTrue(JCo.getVersion().startsWith("3."));
  }

  @Test
  public void dnsCacheTtlReachesNativeLayer()
  {
    JCo.setProperty("jco.ni.dnscache.ttl", "60");
    assertEquals("60", JCo.getProperty("jco.ni.dnscache.ttl"));
    assertEquals(60, JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().getDNSCacheTTL());
    JCo.setProperty("jco.ni.dnscache.ttl", "75");
    assertEquals("75", JCo.getProperty("jco.ni.dnscache.ttl"));
  }

  @Test
  public void badValuesRefused()
  {
    for (String bad : new String[] { "86401", "-1", "sixty" })
    {
      try
      {
        JCo.setProperty("jco.ni.dnscache.ttl", bad);
        fail("accepted " + bad);
      }
      catch (JCoRuntimeException ex)
      {
        assertEquals(131, ex.getGroup());
        assertEquals("JCO_ERROR_ILLEGAL_ARGUMENT", ex.getKey());
      }
    }
  }
}
