package com.sap.conn.jco.rt;

// releases the runtime contexts of ended sessions and of sessions idle longer than jco.session_timeout
final class SessionTimeoutChecker implements AutoJobRunner.AutoJob
{
  private static volatile long timeout = 10 * 60 * 1000L;
  private static volatile long interval = 60 * 1000L;
  private static SessionTimeoutChecker instance;
  private long lastCheck = System.currentTimeMillis();

  private SessionTimeoutChecker()
  {
  }

  static void setTimeout(long millis)
  {
    timeout = millis;
  }

  static void setTimeoutCheckInterval(long millis)
  {
    interval = millis;
  }

  static synchronized void start(JCoRuntime runtime)
  {
    if (instance == null)
    {
      instance = new SessionTimeoutChecker();
      if (!runtime.startAutoJob(instance))
        instance = null;
    }
  }

  // ticks at least every second, so that a changed interval applies soon
  public long getInterval()
  {
    return Math.min(interval, 1000);
  }

  public boolean execute()
  {
    long now = System.currentTimeMillis();
    if (now - lastCheck >= interval)
    {
      lastCheck = now;
      ((DefaultJCoRuntime)JCoRuntimeFactory.getRuntime()).releaseAbandonedContexts(timeout);
    }
    return true;
  }

  @Override
  public String toString()
  {
    return "SessionTimeoutChecker";
  }
}
