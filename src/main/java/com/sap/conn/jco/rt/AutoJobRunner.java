/*
 * Runs periodic jobs on one daemon thread of the given thread group. Each call to start queues a
 * single run, and after that run the job is queued again unless it asked to stop. The job's
 * interval is read again before each run, so it may change from run to run. Jobs share the one
 * thread, so runs never overlap.
 */
package com.sap.conn.jco.rt;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

// runs the runtime's periodic jobs on one daemon thread
final class AutoJobRunner
{
  interface AutoJob
  {
    // milliseconds until the next run
    long getInterval();

    // one run; false ends the job
    boolean execute();
  }

  private final ScheduledThreadPoolExecutor executor;

  AutoJobRunner(final ThreadGroup group)
  {
    executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
      public Thread newThread(Runnable r)
      {
        Thread t = new Thread(group, r, "JCo AutoJobRunner");
        t.setDaemon(true);
        return t;
      }
    });
  }

  /**
   * Returns false and queues nothing once the executor is shut down. Otherwise one run is queued
   * after the job's current interval, clamped to at least 1 ms, so an interval of 0 or -5 runs
   * after 1 ms.
   */
  boolean start(final AutoJob job)
  {
    if (executor.isShutdown())
      return false;
    executor.schedule(new Runnable() {
      public void run()
      {
        // This starts as true, so a job whose execute throws is traced and still queued again.
        // Only a false return ends the job.
        boolean again = true;
        try
        {
          again = job.execute();
        }
        catch (Throwable t)
        {
          Trace.fireTraceCritical("[JCoAPI] AutoJob " + job + " failed:", t);
        }
        if (again)
          start(job);
      }
    }, Math.max(1, job.getInterval()), TimeUnit.MILLISECONDS);
    return true;
  }
}
