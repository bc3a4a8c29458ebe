package clock.io;

/**
 * An entry made by the user on the keypad, handed to the clock application.
 * @param choice what the user chose to do
 * @param hours hours of the entered time (0–23)
 * @param minutes minutes of the entered time (0–59)
 * @param seconds seconds of the entered time (0–59)
 */
public record UserInput(Choice choice, int hours, int minutes, int seconds) {
    /**
     * The kinds of entry.
     */
    public enum Choice {
        /** Set the time of day. */
        SET_TIME,
        /** Set the alarm time, which also turns the alarm on. */
        SET_ALARM,
        /** Turn the alarm on or off. */
        TOGGLE_ALARM
    }
}
