package clock;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import clock.io.UserInput;
import clock.io.UserInput.Choice;

/**
 * The state behind the clock display: the shown time and alarm, the keypad
 * that edits them, the entries handed on to the clock application, and the
 * concurrency test. Times are packed as HHMMSS, e.g. 12:34:56 as 123456.
 * Thread safe.
 */
public class ClockState {
    private static final int NOT_EDITED = -1;
    private static final int LAST_DIGIT = 5;
    private static final int TIME = 0;
    private static final int ALARM = 1;
    private static final int TEST_TIME = 12_34_56;
    private static final int[] POWERS = {100_000, 10_000, 1_000, 100, 10, 1};

    private final List<Runnable> swingListeners = new CopyOnWriteArrayList<>();
    private final Queue<UserInput> inputs = new ArrayDeque<>();

    /*
     * Time and alarm as last set, and their edited copies, indexed by TIME and ALARM
     */
    private final int[] values = new int[2];
    private final int[] editedValues = new int[2];
    private final int[] editedDigits = {NOT_EDITED, NOT_EDITED};
    private boolean alarmChanged;
    private boolean alarmIndicator;

    private boolean testStarted;
    private boolean testRunning;
    private long testCount;

    /**
     * Hands the getter's value to the setter on the Swing event thread, at once
     * and again after each change of the state.
     * @param getter reads a value of the state
     * @param setter shows the value
     * @param <T> the type of the value
     */
    public <T> void addSwingListener(Supplier<T> getter, Consumer<T> setter) {
        Runnable listener = () -> setter.accept(getter.get());
        this.swingListeners.add(listener);
        onSwingThread(listener);
    }

    /**
     * @param digit 0 to 5, from the left
     * @return that digit of the shown time
     */
    public synchronized int getTime(int digit) {
        return digit(shown(TIME), digit);
    }

    /**
     * @param digit 0 to 5, from the left
     * @return that digit of the shown alarm time
     */
    public synchronized int getAlarm(int digit) {
        return digit(shown(ALARM), digit);
    }

    /**
     * Sets the time to show when it isn't being edited.
     * @param time the time as HHMMSS
     */
    public synchronized void setTimeValue(int time) {
        this.values[TIME] = time;
        changed();
    }

    /**
     * @return whether the alarm indicator is on
     */
    public synchronized boolean alarmIndicatorIsOn() {
        return this.alarmIndicator;
    }

    /**
     * Turns the alarm indicator on or off.
     * @param alarmOn whether the indicator is on
     */
    public synchronized void setAlarmStatus(boolean alarmOn) {
        this.alarmIndicator = alarmOn;
        changed();
    }

    /**
     * @return the index of the edited time digit, -1 when none
     */
    public synchronized int currentlyEditedTimeDigit() {
        return this.editedDigits[TIME];
    }

    /**
     * @return the index of the edited alarm digit, -1 when none
     */
    public synchronized int currentlyEditedAlarmDigit() {
        return this.editedDigits[ALARM];
    }

    /**
     * Starts editing the time at its leftmost digit, unless it is already edited.
     */
    public synchronized void setTimePressed() {
        startEdit(TIME);
    }

    /**
     * Ends editing the time and hands the edited time on as a set-time entry.
     */
    public synchronized void setTimeReleased() {
        if (endEdit(TIME)) {
            offer(Choice.SET_TIME, this.editedValues[TIME]);
        }
    }

    /**
     * Starts editing the alarm at its leftmost digit, unless it is already edited.
     */
    public synchronized void setAlarmPressed() {
        if (startEdit(ALARM)) {
            this.alarmChanged = false;
        }
    }

    /**
     * Ends editing the alarm. After an arrow key, the edited alarm is kept and
     * handed on as a set-alarm entry; after none, a toggle-alarm entry is.
     */
    public synchronized void setAlarmReleased() {
        if (endEdit(ALARM)) {
            if (this.alarmChanged) {
                this.values[ALARM] = this.editedValues[ALARM];
                offer(Choice.SET_ALARM, this.values[ALARM]);
            } else {
                offer(Choice.TOGGLE_ALARM, this.values[ALARM]);
            }
        }
    }

    /**
     * Moves the edited digit one step left.
     */
    public synchronized void leftPressed() {
        moveEditedDigit(-1);
    }

    /**
     * Moves the edited digit one step right.
     */
    public synchronized void rightPressed() {
        moveEditedDigit(1);
    }

    /**
     * Increases the edited digit by one, wrapping.
     */
    public synchronized void upPressed() {
        changeEditedDigit(1);
    }

    /**
     * Decreases the edited digit by one, wrapping.
     */
    public synchronized void downPressed() {
        changeEditedDigit(-1);
    }

    /**
     * Waits for the next entry from the user. While the concurrency test runs,
     * the entries are set-time entries alternating 00:00:00 and 12:34:56.
     * @return the entry
     * @throws InterruptedException if interrupted while waiting
     */
    public synchronized UserInput nextInput() throws InterruptedException {
        while (!this.testRunning && this.inputs.isEmpty()) {
            wait();
        }
        if (this.testRunning) {
            return input(Choice.SET_TIME, this.testCount++ % 2 == 0 ? 0 : TEST_TIME);
        }
        return this.inputs.remove();
    }

    /**
     * Starts the concurrency test.
     */
    public synchronized void startTest() {
        this.testStarted = true;
        this.testRunning = true;
        this.testCount = 0;
        notifyAll();
    }

    /**
     * @return whether test mode is on, running or showing its result
     */
    public synchronized boolean testStarted() {
        return this.testStarted;
    }

    /**
     * @return whether the concurrency test is handing out entries
     */
    public synchronized boolean testRunning() {
        return this.testRunning;
    }

    /**
     * Stops handing out test entries; test mode stays on.
     */
    public synchronized void terminateTest() {
        this.testRunning = false;
    }

    /**
     * Ends test mode.
     */
    public synchronized void leaveTestMode() {
        this.testStarted = false;
        this.testRunning = false;
    }

    /**
     * @return the number of entries taken since the test started
     */
    public synchronized long getTestCount() {
        return this.testCount;
    }

    /*
     * Editing, on the TIME or ALARM row
     */
    private int shown(int row) {
        return this.editedDigits[row] == NOT_EDITED ? this.values[row] : this.editedValues[row];
    }

    private boolean startEdit(int row) {
        if (this.editedDigits[row] != NOT_EDITED) {
            return false;
        }
        this.editedValues[row] = this.values[row];
        this.editedDigits[row] = 0;
        changed();
        return true;
    }

    private boolean endEdit(int row) {
        if (this.editedDigits[row] == NOT_EDITED) {
            return false;
        }
        this.editedDigits[row] = NOT_EDITED;
        changed();
        return true;
    }

    /*
     * The time is edited when both are, since the arrows act on one row only
     */
    private int editedRow() {
        return this.editedDigits[TIME] != NOT_EDITED ? TIME : ALARM;
    }

    private void moveEditedDigit(int step) {
        int row = editedRow();
        if (this.editedDigits[row] != NOT_EDITED) {
            this.editedDigits[row] = Math.max(0, Math.min(LAST_DIGIT, this.editedDigits[row] + step));
            this.alarmChanged |= row == ALARM;
        }
    }

    private void changeEditedDigit(int step) {
        int row = editedRow();
        int index = this.editedDigits[row];
        if (index == NOT_EDITED) {
            return;
        }
        int value = this.editedValues[row];
        int max = switch (index) {
            case 0 -> 2;
            case 1 -> digit(value, 0) == 2 ? 3 : 9;
            case 2, 4 -> 5;
            default -> 9;
        };
        int old = digit(value, index);
        value += ((old + step + max + 1) % (max + 1) - old) * POWERS[index];
        // Raising the tens of hours to 2 can leave hours above 23
        this.editedValues[row] = Math.min(value / 10_000, 23) * 10_000 + value % 10_000;
        this.alarmChanged |= row == ALARM;
        changed();
    }

    private static int digit(int time, int index) {
        return time / POWERS[index] % 10;
    }

    /*
     * Entries for the application
     */
    private void offer(Choice choice, int time) {
        this.inputs.add(input(choice, time));
        notifyAll();
    }

    private static UserInput input(Choice choice, int time) {
        return new UserInput(choice, time / 10_000, time / 100 % 100, time % 100);
    }

    /*
     * Updates the listeners on the Swing event thread
     */
    private void changed() {
        onSwingThread(() -> this.swingListeners.forEach(Runnable::run));
    }

    private static void onSwingThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }
}
