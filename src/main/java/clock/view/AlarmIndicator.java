package clock.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

import util.ui.led.LedPanel;

/**
 * A single round LED that says the alarm is on.
 */
public class AlarmIndicator extends LedPanel.Element {
    private static final double SIZE = 0.5;

    @Override
    protected double width() {
        return SIZE;
    }

    @Override
    protected void paint(Graphics2D g, Color lit, Color unlit) {
        g.setColor(lit);
        g.fill(new Ellipse2D.Double(0, 0.5 - SIZE / 2, SIZE, SIZE));
    }
}
