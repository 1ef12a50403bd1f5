package org.calteto.n7500gateway;

/** PTT transmit guard: arm opens a short lease, lease renews it while armed. Thread-safe. */
final class TxGuard {
    static final long LEASE_MS = 1500;
    private boolean armed;
    private long until;

    synchronized void arm(long now) { armed = true; until = now + LEASE_MS; }
    synchronized void lease(long now) { if (armed) until = now + LEASE_MS; }
    synchronized void release() { armed = false; }
    synchronized boolean expired(long now) { return armed && now >= until; }
    synchronized boolean canSend(long now) { return armed && now < until; }
}
