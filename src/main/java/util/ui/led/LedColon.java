/*
 * Draws a colon element for an LED panel as two lit square dots.
 */
package util.ui.led;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * An LED colon, two dots between digits.
 */
public class LedColon extends LedPanel.Element {
    private static final double SIZE = 0.1;

    @Override
    protected double width() {
        return SIZE;
    }

    @Override
    protected void paint(Graphics2D g, Color lit, Color unlit) {
        g.setColor(lit);
        // Each dot is centred on its y, so the first spans 0.25 to 0.35 of the height.
        g.fill(new Rectangle2D.Double(0, 0.3 - SIZE / 2, SIZE, SIZE));
        g.fill(new Rectangle2D.Double(0, 0.7 - SIZE / 2, SIZE, SIZE));
    }
}
