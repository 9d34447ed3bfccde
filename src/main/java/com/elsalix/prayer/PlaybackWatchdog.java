package com.elsalix.prayer;

final class PlaybackWatchdog {
    private final long timeout;
    private long position;
    private long lastProgress;
    private boolean observed;

    PlaybackWatchdog(long timeout) {
        if (timeout <= 0) throw new IllegalArgumentException("timeout");
        this.timeout = timeout;
    }

    void reset() { observed = false; }

    // Reports a stall once the position has stayed unchanged for at least the timeout while playing.
    boolean stalled(long position, long now, boolean playing) {
        if (!playing) {
            reset();
            return false;
        }
        // A first sample, a moved position or a clock that went backwards restarts the timer, so a
        // stall is reported only after the timeout passes without movement.
        if (!observed || position != this.position || now < lastProgress) {
            observed = true;
            this.position = position;
            lastProgress = now;
            return false;
        }
        return now - lastProgress >= timeout;
    }
}
