// Engine: countdown timer in milliseconds (delays, toasts, pacing) used by screens and sprites.
package game.engine.core.app;

/**
 * A timer counts its remaining time down from its duration to 0, and only while it runs.
 * <ul>
 * <li>start(): rewinds to the full duration and runs.</li>
 * <li>reset(): rewinds and holds: it reads the full (current) duration and does not run;
 *     resume() then runs it from the duration in force at that moment.</li>
 * <li>pause(): holds a running timer at its remaining time; resume() runs it on from there.</li>
 * <li>stop(): holds it at 0.</li>
 * <li>isPaused(): true while it does not run (new, reset, paused or stopped); a timer that ran
 *     down to 0 by itself still counts as running.</li>
 * </ul>
 * A new timer is rewound (reads its duration, does not run). getRemaining() is never above
 * getDuration(), so setDuration(0) silences any timer.
 */
public class CountdownTimer {
    private long duration;
    private boolean running;
    private boolean rewound;
    private long left;
    private long end;

    public CountdownTimer(long durationMs) {
        setDuration(durationMs);
        rewound = true;
    }

    public void start() {
        end = System.currentTimeMillis() + duration;
        running = true;
        rewound = false;
    }

    public void stop() {
        running = false;
        rewound = false;
        left = 0L;
    }

    public void reset() {
        running = false;
        rewound = true;
    }

    public void pause() {
        if (running) {
            left = getRemaining();
            running = false;
        }
    }

    public void resume() {
        if (!running) {
            end = System.currentTimeMillis() + (rewound ? duration : left);
            running = true;
            rewound = false;
        }
    }

    public boolean isPaused() {
        return !running;
    }

    public long getRemaining() {
        long remaining;
        if (running) {
            remaining = end - System.currentTimeMillis();
        } else {
            remaining = rewound ? duration : left;
        }
        if (remaining < 0L) {
            return 0L;
        }
        return remaining > duration ? duration : remaining;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long durationMs) {
        duration = durationMs < 0L ? 0L : durationMs;
    }
}
