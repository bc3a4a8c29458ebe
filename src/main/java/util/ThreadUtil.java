package util;

/**
 * Helpers for threads.
 */
public final class ThreadUtil {
    private ThreadUtil() {
    }

    /**
     * Sleeps for the whole given time, even when interrupted. An interrupt
     * that came meanwhile is kept: the thread is left interrupted afterwards.
     * @param millis time to sleep, in milliseconds
     */
    public static void sleepUninterruptibly(long millis) {
        long end = System.nanoTime() + millis * 1_000_000L;
        boolean interrupted = false;
        for (long left = millis; left > 0; left = (end - System.nanoTime() + 999_999L) / 1_000_000L) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
