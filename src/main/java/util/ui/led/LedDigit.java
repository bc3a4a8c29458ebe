package util.ui.led;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;

/**
 * One seven-segment LED digit.
 */
public class LedDigit extends LedPanel.Element {
    private static final double WIDTH = 0.5;
    private static final double THICKNESS = 0.1;
    private static final double GAP = 0.015;

    /*
     * Segments a to g: top, upper right, lower right, bottom, lower left, upper left, middle
     */
    private static final Shape[] SEGMENTS;
    static {
        double left = THICKNESS / 2;
        double right = WIDTH - THICKNESS / 2;
        double top = THICKNESS / 2;
        double bottom = 1 - THICKNESS / 2;
        SEGMENTS = new Shape[] {
                segment(left, top, right, top),
                segment(right, top, right, 0.5),
                segment(right, 0.5, right, bottom),
                segment(left, bottom, right, bottom),
                segment(left, 0.5, left, bottom),
                segment(left, top, left, 0.5),
                segment(left, 0.5, right, 0.5)
        };
    }

    /*
     * Lit segments of each digit, bit i for segment i
     */
    private static final int[] PATTERNS = {
            0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F
    };

    private int digit;

    /**
     * Shows a digit.
     * @param digit the digit, 0 to 9
     */
    public void setDigit(int digit) {
        this.digit = digit;
        repaint();
    }

    @Override
    protected double width() {
        return WIDTH;
    }

    @Override
    protected void paint(Graphics2D g, Color lit, Color unlit) {
        for (int i = 0; i < SEGMENTS.length; i++) {
            g.setColor((PATTERNS[this.digit] >> i & 1) != 0 ? lit : unlit);
            g.fill(SEGMENTS[i]);
        }
    }

    /*
     * A segment along the line from (x0, y0) to (x1, y1), pointed at both ends
     */
    private static Shape segment(double x0, double y0, double x1, double y1) {
        double length = Math.hypot(x1 - x0, y1 - y0);
        double dx = (x1 - x0) / length;
        double dy = (y1 - y0) / length;
        double half = THICKNESS / 2;
        double startX = x0 + dx * GAP;
        double startY = y0 + dy * GAP;
        double endX = x1 - dx * GAP;
        double endY = y1 - dy * GAP;

        Path2D.Double path = new Path2D.Double();
        path.moveTo(startX, startY);
        path.lineTo(startX + (dx - dy) * half, startY + (dy + dx) * half);
        path.lineTo(endX - (dx + dy) * half, endY - (dy - dx) * half);
        path.lineTo(endX, endY);
        path.lineTo(endX - (dx - dy) * half, endY - (dy + dx) * half);
        path.lineTo(startX + (dx + dy) * half, startY + (dy - dx) * half);
        path.closePath();
        return path;
    }
}
