/*
 * Drives a ClockState both through a ClockDisplay's key handlers and by calling its press methods
 * directly, and checks how time and alarm digits are edited and which UserInput values come out of
 * nextInput. Times are compared as HHMMSS integers that Views.packed builds from the state's
 * per-digit getters. Views.key and Views.type run the handlers on the event thread before
 * returning, so each check after them sees the handled keys. An edit starts with a press, moves a
 * cursor with left and right, changes the digit under it with up and down, and yields its result
 * on release.
 */
package clock;

import static clock.Views.key;
import static clock.Views.lit;
import static clock.Views.packed;
import static clock.Views.render;
import static clock.Views.type;
import static java.awt.event.KeyEvent.KEY_PRESSED;
import static java.awt.event.KeyEvent.KEY_RELEASED;
import static java.awt.event.KeyEvent.VK_ALT;
import static java.awt.event.KeyEvent.VK_CONTROL;
import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_SHIFT;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import clock.io.UserInput;
import clock.io.UserInput.Choice;
import clock.view.ClockDisplay;

class ClockStateTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts from a fresh state
     * whose digits read as zero, as the last test relies on.
     */
    private final ClockState state = new ClockState();

    @Test
    void shiftWithArrowsEditsTheTimeWithTheEditedDigitBlinking() throws Exception {
        ClockDisplay display = ClockDisplay.createViewFor(state);
        // The edit that follows starts from these shown digits.
        display.displayTime(10, 20, 30);
        key(display, KEY_PRESSED, VK_SHIFT);
        // The cursor starts on the tens of hours: UP turns 1 into 2, RIGHT moves to the ones, and
        // DOWN wraps 0 round to 3, the largest ones digit once the tens is 2, giving 23:20:30.
        type(display, VK_UP, VK_RIGHT, VK_DOWN);
        // A tick arriving mid-edit must not overwrite the edited digits, as the next check
        // confirms.
        display.displayTime(10, 20, 31);
        assertEquals(23_20_30, packed(state::getTime));

        int least = Integer.MAX_VALUE;
        int most = 0;
        // Samples the lit-pixel count of the first child for 1.2 seconds; a blinking digit makes
        // the count vary, so the least and most seen must differ.
        for (long end = System.currentTimeMillis() + 1200; System.currentTimeMillis() < end; ) {
            int lit = lit(render(display.getComponent(0)));
            least = Math.min(least, lit);
            most = Math.max(most, lit);
        }
        assertTrue(least < most, "the edited digit blinks");

        // Releasing restores the latest ticked time, 10:20:31, and hands out the edited value as a
        // SET_TIME input.
        key(display, KEY_RELEASED, VK_SHIFT);
        assertEquals(10_20_31, packed(state::getTime));
        assertEquals(new UserInput(Choice.SET_TIME, 23, 20, 30), state.nextInput());
    }

    @Test
    void eachKindOfEntryReachesAWaitingThreadInOrder() throws Exception {
        ClockDisplay display = ClockDisplay.createViewFor(state);
        // Takes the first three inputs on another thread, so nextInput must wait for each edit to
        // end and give them out in the order they were made.
        CompletableFuture<List<UserInput>> taken = CompletableFuture.supplyAsync(() -> {
            List<UserInput> inputs = new ArrayList<>();
            try {
                while (inputs.size() < 3) {
                    inputs.add(state.nextInput());
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return inputs;
        });
        display.displayTime(7, 0, 0);
        key(display, KEY_PRESSED, VK_SHIFT);
        // RIGHT then UP turns the 7 of 07:00:00 into 8.
        type(display, VK_RIGHT, VK_UP);
        key(display, KEY_RELEASED, VK_SHIFT);
        key(display, KEY_PRESSED, VK_CONTROL);
        // Two RIGHTs reach the tens of minutes of the alarm, which starts at zero, so UP gives
        // 00:10:00.
        type(display, VK_RIGHT, VK_RIGHT, VK_UP);
        key(display, KEY_RELEASED, VK_CONTROL);
        // A lone ALT carries the current alarm value with the toggle.
        type(display, VK_ALT);

        // The five-second bound turns a missing input into a failure instead of a hang.
        assertEquals(List.of(
                new UserInput(Choice.SET_TIME, 8, 0, 0),
                new UserInput(Choice.SET_ALARM, 0, 10, 0),
                new UserInput(Choice.TOGGLE_ALARM, 0, 10, 0)), taken.get(5, TimeUnit.SECONDS));
        // 10_00 is the packed form of 00:10:00, since packing drops leading zeros.
        assertEquals(10_00, packed(state::getAlarm));
    }

    @Test
    void upAndDownWrapWithinAValidTimeAndLeftAndRightStopAtTheEnds() {
        state.setTimeValue(19_59_59);
        state.setTimePressed();
        // The cursor starts leftmost: raising 1 to 2 clamps the ones of hours from 9 to 3.
        state.upPressed();
        assertEquals(23_59_59, packed(state::getTime), "hours stay below 24");
        state.upPressed();
        assertEquals(3_59_59, packed(state::getTime), "tens of hours wrap after 2");
        // DOWN wraps the tens back from 0 to 2, restoring 23:59:59, before the cursor moves to the
        // ones of hours.
        state.downPressed();
        state.rightPressed();
        state.upPressed();
        assertEquals(20_59_59, packed(state::getTime), "hours wrap after 23");
        state.rightPressed();
        state.upPressed();
        assertEquals(20_09_59, packed(state::getTime), "tens of minutes wrap after 5");
        state.downPressed();
        // From the tens of minutes, five RIGHTs overshoot the last digit; the extra ones leave the
        // cursor on the seconds.
        for (int i = 0; i < 5; i++) {
            state.rightPressed();
        }
        state.upPressed();
        assertEquals(20_59_50, packed(state::getTime), "the rightmost digit wraps after 9");
        // Seven LEFTs likewise stop on the tens of hours, where DOWN turns 2 into 1.
        for (int i = 0; i < 7; i++) {
            state.leftPressed();
        }
        state.downPressed();
        assertEquals(10_59_50, packed(state::getTime), "the leftmost digit");
    }

    @Test
    void aBareAlarmPressTogglesAndArrowsOutsideAnEditDoNothing() throws Exception {
        // No edit is active, so these arrows change nothing.
        state.upPressed();
        state.rightPressed();
        assertEquals(0, packed(state::getTime));
        state.setAlarmPressed();
        state.setAlarmReleased();
        assertEquals(new UserInput(Choice.TOGGLE_ALARM, 0, 0, 0), state.nextInput());

        // RIGHT then UP makes 01:00:00; the second press while the edit is open keeps the cursor
        // and value, so the next UP gives 02:00:00.
        state.setAlarmPressed();
        state.rightPressed();
        state.upPressed();
        state.setAlarmPressed();
        state.upPressed();
        state.setAlarmReleased();
        assertEquals(new UserInput(Choice.SET_ALARM, 2, 0, 0), state.nextInput(),
                "a repeated press keeps the edit going");
        assertEquals(2_00_00, packed(state::getAlarm));
    }
}
