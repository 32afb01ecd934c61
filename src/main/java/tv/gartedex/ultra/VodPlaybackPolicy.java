/*
 * Decides when on-demand playback counts as stalled, from the once-a-second samples of the
 * PlayerActivity watchdog. Nothing is stalled while the player is not trying to play. A buffering
 * spell counts once both it and the time since the position last moved pass a limit, which is
 * longer before the first READY than for a rebuffer. Playback that is not buffering counts once
 * the position has stood still for longer than the frozen limit.
 */
package tv.gartedex.ultra;

final class VodPlaybackPolicy {
    private static final long STARTUP_MS = 45_000L;
    private static final long REBUFFER_MS = 30_000L;
    private static final long FROZEN_MS = 35_000L;

    /**
     * Times are elapsedRealtime milliseconds. A seek moves the position, so a viewer seeking during
     * a long buffering spell restarts the clock. For example, with a rebuffer that began at T and
     * no movement since, the first sample after T + 30 s is stalled.
     */
    static boolean stalled(long now, long bufferingSince, long lastAdvance, boolean played,
                           boolean buffering, boolean playing) {
        if (!playing) return false;
        if (buffering)
            return now - Math.max(bufferingSince, lastAdvance) > (played ? REBUFFER_MS : STARTUP_MS);
        return now - lastAdvance > FROZEN_MS;
    }
}
