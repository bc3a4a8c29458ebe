package clock.io;

/**
 * What the clock application shows to the user: the time, the alarm
 * and the alarm indicator.
 */
public interface ClockOutput {
    /**
     * Displays time of day.
     * @param hours hours elapsed since midnight (0–23)
     * @param minutes minutes elapsed since last hour (0–59)
     * @param seconds seconds elapsed since last minute (0–59)
     */
    void displayTime(int hours, int minutes, int seconds);

    /**
     * Alerts the user to the current alarm.
     */
    void alarm();

    /**
     * Turns the alarm indicator on or off.
     * @param alarmOn <code>true</code> if the indicator is to be turned on,
     *                <code>false</code> if the indicator is to be turned off
     */
    void setAlarmIndicator(boolean alarmOn);
}
