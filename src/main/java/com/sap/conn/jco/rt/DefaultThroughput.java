/*
 * Accumulates call counts, bytes sent and received, and durations. recordCall adds one call, and
 * each getter reads under the same lock, so no reader sees a half-recorded call.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoThroughput;

/**
 * Counts the calls, bytes and times of a destination or a server.
 */
public class DefaultThroughput implements JCoThroughput {
    private long calls;
    private long sent;
    private long received;
    private long totalTime;
    /**
     * Starts at Long.MAX_VALUE so the first recorded time becomes the minimum.
     */
    private long minTime = Long.MAX_VALUE;
    private long maxTime;

    public synchronized void recordCall(long sentBytes, long receivedBytes, long time) {
        calls++;
        sent += sentBytes;
        received += receivedBytes;
        totalTime += time;
        minTime = Math.min(minTime, time);
        // E.g. calls lasting 40 and 15 give min 15, max 40 and total 55.
        maxTime = Math.max(maxTime, time);
    }

    public synchronized long getNumberOfCalls() {
        return calls;
    }

    public synchronized long getSentBytes() {
        return sent;
    }

    public synchronized long getReceivedBytes() {
        return received;
    }

    public synchronized long getTotalTime() {
        return totalTime;
    }

    public synchronized long getMinTime() {
        // Reports 0 before any call instead of Long.MAX_VALUE.
        return calls == 0 ? 0 : minTime;
    }

    public synchronized long getMaxTime() {
        return maxTime;
    }

    @Override
    public String toString() {
        // Each getter locks on its own, so values printed while calls are recorded may come from
        // different moments.
        return "calls " + getNumberOfCalls() + ", sent " + getSentBytes() + " bytes, received " + getReceivedBytes()
            + " bytes, time " + getTotalTime() + " ms (min " + getMinTime() + ", max " + getMaxTime() + ')';
    }
}
