/*
 * Sets the DNS cache TTL property through the JCo facade. It checks that the value reads back as
 * the same string and reaches the RFC runtime instance as the int 60. It then checks that a value
 * too large and a non-number are each refused with group 131 and key JCO_ERROR_ILLEGAL_ARGUMENT.
 */
package com.sap.conn.jco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.sap.conn.jco.rt.JCoRuntimeFactory;

// Version and runtime properties through the JCo facade, down to the native layer
public class JCoPropertiesTest
{
  @Test
  public void versionAndPropertyReachNativeLayer()
  {
    assertTrue(JCo.getVersion().startsWith("3."));
    JCo.setProperty("jco.ni.dnscache.ttl", "60");
    assertEquals("60", JCo.getProperty("jco.ni.dnscache.ttl"));
    // The string property has to arrive at the runtime instance parsed as an int.
    assertEquals(60, JCoRuntimeFactory.getRuntime().getRfcRuntimeInstance().getDNSCacheTTL());
  }

  @Test
  public void badValuesRefused()
  {
    // Each value must throw; after the catch the loop goes on to the next one.
    for (String bad : new String[] { "86401", "sixty" })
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
