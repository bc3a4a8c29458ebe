package util.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the bounds and fonts of components at a common scale, so that
 * a display can be resized as a whole. Used on the Swing event thread.
 */
public class ScaleState {
    private final Map<Component, Rectangle> bounds = new LinkedHashMap<>();
    private final Map<Component, Font> fonts = new LinkedHashMap<>();
    private double scale = 1;

    /**
     * Records the component's bounds at scale 1 and places it at them
     * times the current scale.
     * @param component the component to scale
     * @param x left edge at scale 1
     * @param y top edge at scale 1
     * @param width width at scale 1
     * @param height height at scale 1
     */
    public void scaleAutomatically(Component component, int x, int y, int width, int height) {
        Rectangle base = new Rectangle(x, y, width, height);
        this.bounds.put(component, base);
        place(component, base);
    }

    /**
     * Records the component's current font as its font at scale 1 and sizes
     * it by the current scale.
     * @param component the component whose font to scale
     */
    public void scaleFontAutomatically(Component component) {
        Font font = component.getFont();
        this.fonts.put(component, font);
        resize(component, font);
    }

    /**
     * Re-places every recorded component and font at the new scale.
     * @param scale the new scale, 1 being the recorded size
     */
    public void setScale(double scale) {
        this.scale = scale;
        this.bounds.forEach(this::place);
        this.fonts.forEach(this::resize);
    }

    private void place(Component component, Rectangle base) {
        component.setBounds(scaled(base.x), scaled(base.y), scaled(base.width), scaled(base.height));
    }

    private void resize(Component component, Font font) {
        component.setFont(font.deriveFont((float) (font.getSize2D() * this.scale)));
    }

    private int scaled(int length) {
        return (int) Math.round(length * this.scale);
    }
}
