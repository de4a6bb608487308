/*
 * Checks CountdownTimer against real elapsed time. A new or reset timer stays paused at its full
 * duration, start and resume count down, pause holds the remaining time, and a timer that has run
 * out reads zero yet counts as paused only after stop. Short sleeps of 30 or 40 ms let time pass,
 * so the assertions compare ranges or held values, never exact times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.engine.core.app.CountdownTimer;
import org.junit.Test;

public class CountdownTimerTest {

    private static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    @Test
    public void aNewOrResetTimerHoldsItsFullDurationUntilResumed() throws InterruptedException {
        CountdownTimer timer = new CountdownTimer(1000L);
        sleep(30L);
        assertEquals(1000L, timer.getRemaining());
        assertTrue(timer.isPaused());
        timer.reset();
        timer.setDuration(5000L);
        assertEquals(5000L, timer.getRemaining());
        timer.resume();
        sleep(30L);
        assertFalse(timer.isPaused());
        // After about 30 ms of running from 5000, the remaining time lies strictly between 1000
        // and 5000, which also shows setDuration replaced the first duration of 1000.
        assertTrue(timer.getRemaining() > 1000L && timer.getRemaining() < 5000L);
    }

    @Test
    public void pauseHoldsTheRemainingTimeAndResumeRunsOn() throws InterruptedException {
        CountdownTimer timer = new CountdownTimer(1000L);
        timer.start();
        sleep(30L);
        timer.pause();
        long held = timer.getRemaining();
        sleep(30L);
        assertEquals(held, timer.getRemaining());
        assertTrue(timer.isPaused());
        timer.resume();
        sleep(30L);
        assertTrue(timer.getRemaining() < held);
    }

    @Test
    public void stopReadsZeroWhileARunOutTimerStillCountsAsRunning() throws InterruptedException {
        CountdownTimer timer = new CountdownTimer(20L);
        timer.start();
        // 40 ms is twice the 20 ms duration, so the timer has run out and getRemaining reads 0,
        // not a negative value.
        sleep(40L);
        assertEquals(0L, timer.getRemaining());
        assertFalse(timer.isPaused());
        timer.start();
        timer.stop();
        assertEquals(0L, timer.getRemaining());
        assertTrue(timer.isPaused());
        timer.setDuration(0L);
        timer.reset();
        assertEquals(0L, timer.getRemaining());
    }
}
