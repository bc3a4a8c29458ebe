/*
 * Runs the clock application against a real ClockState and ClockDisplay, sends key events to the
 * display, and polls the state with waitFor, since ticks and entries arrive on the clock's own
 * threads.
 */
package clock;

import static clock.Views.find;
import static clock.Views.key;
import static clock.Views.packed;
import static clock.Views.type;
import static clock.Views.waitFor;
import static java.awt.event.KeyEvent.KEY_PRESSED;
import static java.awt.event.KeyEvent.KEY_RELEASED;
import static java.awt.event.KeyEvent.VK_CONTROL;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_SHIFT;
import static java.awt.event.KeyEvent.VK_T;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.Test;

import clock.view.ClockDisplay;

class AlarmClockTest {
    private final ClockState state = new ClockState();
    private final ClockDisplay display = ClockDisplay.createViewFor(state);

    @Test
    void ticksOnPastMidnight() throws Exception {
        // 23:59:59 is 86399 seconds; the first tick gives 86400 % 86400 = 0, so the time wraps to
        // 00:00:00.
        AlarmClock.start(state, display, 23 * 3600 + 59 * 60 + 59);
        assertEquals(23_59_59, packed(state::getTime));
        waitFor(1.5, () -> packed(state::getTime) == 0);
    }

    @Test
    void goesOnFromATimeSetWithTheKeys() throws Exception {
        AlarmClock.start(state, display, 10 * 3600);
        key(display, KEY_PRESSED, VK_SHIFT);
        type(display, VK_UP);
        key(display, KEY_RELEASED, VK_SHIFT);
        // Up raises the tens of hours from 1 to 2, making 10:00:00 into 20:00:00; the seconds are
        // dropped since a tick may pass before editing starts.
        waitFor(0.5, () -> packed(state::getTime) / 100 == 20_00);
        int set = packed(state::getTime);
        waitFor(1.5, () -> packed(state::getTime) == set + 1);
    }

    @Test
    void setsTogglesAndRingsTheAlarmWithoutDelayingTheClock() throws Exception {
        AlarmClock.start(state, display, 10 * 3600);
        AtomicInteger blinks = new AtomicInteger();
        display.getComponent(2).addPropertyChangeListener("enabled", event -> blinks.incrementAndGet());
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream systemErr = System.err;
        // Captured so that any warning printed while the alarm rings fails the test.
        System.setErr(new PrintStream(err, true));
        try {
            key(display, KEY_PRESSED, VK_CONTROL);
            // From an alarm of 00:00:00, Up makes the tens of hours 1, five Rights reach the last
            // digit, and two Ups make it 2, so the alarm is 10:00:02, two ticks after the start.
            type(display, VK_UP, VK_RIGHT, VK_RIGHT, VK_RIGHT, VK_RIGHT, VK_RIGHT, VK_UP, VK_UP);
            key(display, KEY_RELEASED, VK_CONTROL);
            waitFor(0.5, state::alarmIndicatorIsOn);
            waitFor(3, () -> blinks.get() > 0);
            Thread.sleep(2000);
        } finally {
            System.setErr(systemErr);
        }
        assertEquals("", err.toString());

        // Pressing and releasing Control with no arrow key gives a toggle entry, which turns the
        // alarm off and clears its remaining ticks.
        type(display, VK_CONTROL);
        waitFor(0.5, () -> !state.alarmIndicatorIsOn());
        Thread.sleep(500);
        // After half a second the count must stay put for the next 1.5 seconds.
        int rung = blinks.get();
        Thread.sleep(1500);
        assertEquals(rung, blinks.get(), "turning the alarm off stops it ringing");
        type(display, VK_CONTROL);
        waitFor(0.5, state::alarmIndicatorIsOn);
    }

    @Test
    void passesTheConcurrencyTest() throws Exception {
        AlarmClock.start(state, display, 10 * 3600);
        type(display, VK_T);
        JProgressBar progress = find(display, JProgressBar.class).get(0);
        waitFor(40, () -> !state.testRunning());
        assertEquals("PASSED: NO ERRORS DETECTED", progress.getString());
        // The label shows the entry count with US digit grouping, for example 12,345.
        assertTrue(find(display, JLabel.class).stream().anyMatch(label -> label.getText().equals(
                String.format(Locale.US, "%,d UserInput events processed by application\n",
                        state.getTestCount()))));

        // A second T ends test mode; the time panel must then be visible.
        type(display, VK_T);
        assertFalse(state.testStarted());
        assertTrue(display.getComponent(0).isVisible());
    }
}
