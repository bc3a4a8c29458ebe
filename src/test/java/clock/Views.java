package clock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import javax.swing.SwingUtilities;

import clock.view.ClockDisplay;
import util.ui.SwingAccess;

/**
 * Test helpers: keys for a clock window, and what it shows.
 */
public final class Views {
    private Views() {
    }

    /** Presses, then releases, each key in turn on the event thread. */
    static void type(ClockDisplay display, int... keys) {
        for (int key : keys) {
            key(display, KeyEvent.KEY_PRESSED, key);
            key(display, KeyEvent.KEY_RELEASED, key);
        }
    }

    /** Sends a key event of a type (pressed or released) on the event thread. */
    static void key(ClockDisplay display, int type, int key) {
        KeyEvent event = new KeyEvent(display, type, 0, 0, key, KeyEvent.CHAR_UNDEFINED);
        SwingAccess.getConfined(() -> {
            if (type == KeyEvent.KEY_PRESSED) {
                display.keyPressed(event);
            } else {
                display.keyReleased(event);
            }
            return null;
        });
    }

    /** Waits until the event thread has run what was queued before. */
    static void flush() {
        SwingAccess.getConfined(() -> null);
    }

    /** Waits up to the given seconds for the condition. */
    static void waitFor(double seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!SwingAccess.getConfined(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /** Packs six digits, such as ClockState::getTime, as HHMMSS. */
    static int packed(IntUnaryOperator digits) {
        int time = 0;
        for (int i = 0; i < 6; i++) {
            time = time * 10 + digits.applyAsInt(i);
        }
        return time;
    }

    /** Every component of a type in the window around a component, in order. */
    static <T> List<T> find(Component component, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(SwingUtilities.getWindowAncestor(component), type, found);
        return found;
    }

    private static <T> void collect(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                collect(child, type, found);
            }
        }
    }

    /**
     * Draws a component at its size.
     * @param component the component
     * @return the drawing
     */
    public static BufferedImage render(Component component) {
        return SwingAccess.getConfined(() -> {
            BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            component.paint(g);
            g.dispose();
            return image;
        });
    }

    /**
     * Counts the brightly lit pixels of a drawing.
     * @param image the drawing
     * @return the number of pixels with a red above 150
     */
    public static int lit(BufferedImage image) {
        int count = 0;
        for (int rgb : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth())) {
            count += isLit(rgb) ? 1 : 0;
        }
        return count;
    }

    /**
     * @param rgb a pixel
     * @return whether its red is above 150
     */
    public static boolean isLit(int rgb) {
        return (rgb >> 16 & 0xFF) > 150;
    }
}
