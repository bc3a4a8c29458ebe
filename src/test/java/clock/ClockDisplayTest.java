/*
 * Calls the display's ClockOutput methods directly, with no clock application running, then
 * flushes pending Swing work and inspects the components: time panel pixels, statistics labels,
 * delay warnings on stderr, indicator blinking and scaling.
 */
package clock;

import static clock.Views.find;
import static clock.Views.flush;
import static clock.Views.render;
import static clock.Views.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import clock.view.ClockDisplay;
import util.ui.led.LedColon;
import util.ui.led.LedDigit;
import util.ui.led.LedPanel;

class ClockDisplayTest {
    private final ClockState state = new ClockState();
    private final ClockDisplay display = ClockDisplay.createViewFor(state);

    @Test
    void showsTheTimeInLedDigits() {
        display.displayTime(12, 34, 56);
        flush();

        LedDigit[] digits = new LedDigit[6];
        // Digits 1 to 6 match 12:34:56, so a freshly built panel with the same tone, padding,
        // shear and colon places must draw the same pixels.
        for (int i = 0; i < digits.length; i++) {
            digits[i] = new LedDigit();
            digits[i].setDigit(i + 1);
        }
        LedPanel expected = new LedPanel(LedPanel.Tone.RED, 0.15, 0.12, digits[0], digits[1],
                new LedColon(), digits[2], digits[3], new LedColon(), digits[4], digits[5]);
        LedPanel timePanel = (LedPanel) display.getComponent(0);
        // Same size, so both renderings have the same dimensions and the ARGB arrays compare pixel
        // for pixel.
        expected.setSize(timePanel.getSize());
        assertArrayEquals(pixels(render(expected)), pixels(render(timePanel)));
    }

    @Test
    void showsStatisticsAfterCallsASecondApart() throws Exception {
        display.displayTime(10, 0, 0);
        display.displayTime(10, 0, 1);
        flush();
        // Two calls in quick succession are too close together for statistics.
        assertTrue(visibleLabels().get(0).startsWith("Statistics currently unavailable"));

        Thread.sleep(1000);
        display.displayTime(10, 0, 2);
        flush();
        List<String> labels = visibleLabels();
        // Labels alternate caption and value, so even indices hold captions and odd ones the
        // measured values.
        assertEquals(List.of("Clock rate:", "Update interval:", "s"),
                List.of(labels.get(0), labels.get(2), labels.get(4)));
        // Two samples give one decimal, padded with dashes
        assertEquals(1.0, Double.parseDouble(labels.get(1).replace("--", "")), 0.15);
        assertEquals(1.0, Double.parseDouble(labels.get(3).replace("--", "")), 0.15);
    }

    @Test
    void warnsOfADisplayTimeDelayedByAnAlarm() throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream systemErr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            display.displayTime(10, 0, 0);
            display.displayTime(10, 0, 1);
            display.alarm();
            // The pause after alarm() makes the next displayTime look held up by the alarm, which
            // the display must report on stderr.
            Thread.sleep(900);
            display.displayTime(10, 0, 2);
        } finally {
            System.setErr(systemErr);
        }
        assertTrue(err.toString().contains("AlarmClock.displayTime() was severely delayed"));
    }

    @Test
    void showsTheAlarmIndicatorAndBlinksItOnAlarm() {
        LedPanel status = (LedPanel) display.getComponent(2);
        // Copy-on-write because the listener may add from the event thread while the test reads.
        List<Object> enabled = new CopyOnWriteArrayList<>();
        status.addPropertyChangeListener("enabled", event -> enabled.add(event.getNewValue()));

        display.setAlarmIndicator(true);
        flush();
        assertTrue(status.isVisible());
        display.alarm();
        flush();
        // Only alarm() is expected to change enabled: off and on twice.
        assertEquals(List.of(false, true, false, true), enabled);
    }

    @Test
    void scalesWithTheWindow() throws Exception {
        JFrame frame = find(display, JFrame.class).get(0);
        frame.setSize(frame.getWidth() * 2, frame.getHeight() * 2);
        waitFor(5, () -> display.getHeight() > 450);

        // The test takes the unscaled display as 300 high; at 600 the scale is 2, so the time
        // panel should be 200 high and component 3's font 40.
        double scale = display.getHeight() / 300.0;
        assertEquals(100 * scale, display.getComponent(0).getHeight(), 1);
        assertEquals(20 * scale, display.getComponent(3).getFont().getSize2D(), 0.1);
    }

    private List<String> visibleLabels() {
        return find(display, JLabel.class).stream()
                .filter(JLabel::isVisible).map(JLabel::getText).toList();
    }

    /**
     * Reads every pixel row by row, with the image width as the row stride.
     */
    private static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }
}
