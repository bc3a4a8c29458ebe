package clock;

import java.time.LocalTime;

import clock.io.ClockOutput;
import clock.io.UserInput;
import clock.view.ClockDisplay;
import util.ThreadUtil;

/**
 * The clock application: ticks the time each second, takes the user's
 * entries, and rings the alarm.
 */
public class AlarmClock {
    private static final int SECONDS_PER_DAY = 24 * 60 * 60;
    private static final int ALARM_TICKS = 20;

    private final ClockState state;
    private final ClockOutput output;

    /*
     * Shared by the clock and input threads, guarded by this
     */
    private int time;
    private int alarmTime;
    private boolean alarmOn;
    private int alarmTicksLeft;

    private AlarmClock(ClockState state, ClockOutput output, int time) {
        this.state = state;
        this.output = output;
        this.time = time;
    }

    /**
     * Starts the clock at the current local time in its own window.
     * @param args not used
     */
    public static void main(String[] args) {
        ClockState state = new ClockState();
        start(state, ClockDisplay.createViewFor(state), LocalTime.now().toSecondOfDay());
    }

    /*
     * Starts the clock at a time of day, in seconds since midnight
     */
    static void start(ClockState state, ClockOutput output, int time) {
        AlarmClock clock = new AlarmClock(state, output, time);
        clock.show();
        new Thread(clock::clockMain).start();
        new Thread(clock::inputMain).start();
    }

    /*
     * Ticks are timed from the start, so time spent showing them doesn't slow the clock
     */
    private void clockMain() {
        long start = System.currentTimeMillis();
        for (long ticks = 1; ; ticks++) {
            ThreadUtil.sleepUninterruptibly(start + ticks * 1000 - System.currentTimeMillis());
            if (tick()) {
                this.output.alarm();
            }
        }
    }

    /*
     * Returns whether the alarm rings on this tick
     */
    private synchronized boolean tick() {
        this.time = (this.time + 1) % SECONDS_PER_DAY;
        show();
        if (this.alarmOn && this.time == this.alarmTime) {
            this.alarmTicksLeft = ALARM_TICKS;
        }
        if (this.alarmTicksLeft == 0) {
            return false;
        }
        this.alarmTicksLeft--;
        return true;
    }

    private void inputMain() {
        try {
            while (true) {
                handle(this.state.nextInput());
            }
        } catch (InterruptedException e) {
            // Nothing interrupts this thread; when something does, it stops taking entries
        }
    }

    private synchronized void handle(UserInput input) {
        int seconds = input.hours() * 3600 + input.minutes() * 60 + input.seconds();
        switch (input.choice()) {
            case SET_TIME -> {
                this.time = seconds;
                show();
            }
            case SET_ALARM -> {
                this.alarmTime = seconds;
                setAlarm(true);
            }
            case TOGGLE_ALARM -> setAlarm(!this.alarmOn);
        }
    }

    private void setAlarm(boolean alarmOn) {
        this.alarmOn = alarmOn;
        if (!alarmOn) {
            this.alarmTicksLeft = 0;
        }
        this.output.setAlarmIndicator(alarmOn);
    }

    private void show() {
        this.output.displayTime(this.time / 3600, this.time / 60 % 60, this.time % 60);
    }
}
