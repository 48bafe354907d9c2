package com.sap.conn.jco.rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoTraceListener;

// runtime contexts per session and their release, the password obfuscator, the JCo trace file
public class RuntimeContextTest
{
  private final DefaultJCoRuntime rt = (DefaultJCoRuntime)JCoRuntimeFactory.getRuntime();

  @Test
  public void contextPerThreadReleasedWhenThreadEnds() throws Exception
  {
    Context mine = rt.getRuntimeContext(null);
    assertSame(mine, rt.getRuntimeContext(null));
    final Context[] other = new Context[1];
    Thread t = new Thread() {
      public void run() { other[0] = rt.getRuntimeContext(null); }
    };
    t.start();
    t.join();
    assertNotSame(mine, other[0]);
    rt.releaseAbandonedContexts(0);
    assertNull(other[0].getSessionReference());
    assertSame(mine, rt.getRuntimeContext(null));
  }

  @Test
  public void idleContextReleasedBySessionTimeout() throws Exception
  {
    Context ctx = rt.getRuntimeContext(null);
    JCo.setProperty("jco.session_timeout", "200ms");
    JCo.setProperty("jco.session_timeout.check_interval", "50ms");
    try
    {
      ctx.lastAccess -= 1000;
      for (int i = 0; i < 50 && ctx.getSessionReference() != null; i++)
        Thread.sleep(100);
      assertNull(ctx.getSessionReference());
      assertNotSame(ctx, rt.getRuntimeContext(null));
    }
    finally
    {
      JCo.setProperty("jco.session_timeout", "10");
      JCo.setProperty("jco.session_timeout.check_interval", "1");
    }
  }

  @Test
  public void obfuscatedPasswordDecoded()
  {
    String hidden = Obfuscator.encode("s3cr3t!");
    assertTrue(hidden.length() >= 48);
    assertEquals("s3cr3t!", Obfuscator.decode(hidden));
    String plain = "a plain password that is longer than forty-eight characters";
    assertEquals(plain, Obfuscator.decode(plain));
  }

  @Test
  public void traceFileAndListener() throws Exception
  {
    File dir = Files.createTempDirectory("jcotrace").toFile();
    final List<String> heard = new ArrayList<String>();
    JCoTraceListener listener = new JCoTraceListener() {
      public void trace(int level, String message) { heard.add(message); }
    };
    JCo.addTraceListener(listener);
    try
    {
      JCo.setTrace(4, dir.getPath());
      JCo.getVersion();
      File[] files = dir.listFiles();
      assertEquals(1, files.length);
      String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
      assertTrue(text.contains("JCo version is"));
      assertTrue(heard.toString().contains("JCo version is"));
      JCo.setTrace(0, dir.getPath());
      long size = files[0].length();
      JCo.getVersion();
      assertEquals(size, files[0].length());
    }
    finally
    {
      JCo.setTrace(0, null);
      JCo.removeTraceListener(listener);
    }
  }
}
