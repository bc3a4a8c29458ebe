package util.ui;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Helpers for working with Swing from any thread.
 */
public final class SwingAccess {
    private SwingAccess() {
    }

    /**
     * Runs the supplier on the Swing event thread, at once when already on it,
     * and waits for its value.
     * @param supplier the code to run on the event thread
     * @param <T> the type of the value
     * @return the supplier's value
     */
    public static <T> T getConfined(Supplier<T> supplier) {
        if (SwingUtilities.isEventDispatchThread()) {
            return supplier.get();
        }
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(supplier.get()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for the event thread", e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new IllegalStateException(e.getCause());
        }
        return result.get();
    }

    /**
     * Returns the font with the given letter spacing.
     * @param font the font
     * @param tracking the letter spacing, as a fraction of the font size
     * @return the font with that letter spacing
     */
    public static Font fontWithTracking(Font font, double tracking) {
        return font.deriveFont(Map.of(TextAttribute.TRACKING, tracking));
    }
}
